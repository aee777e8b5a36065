/*
 * Shared observable that holds the current connection class: offline, WiFi or mobile. updateStatus
 * maps a NetworkInfo to one of these classes and notifies observers only when the class changes;
 * the static helpers read the shared value.
 */
package cn.fensadex.common;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Observable;

public class NetworkStatus extends Observable {
	
	public final static int STATUS_OFFLINE = 0;
	public final static int STATUS_WIFI = 1;
	public final static int STATUS_MOBILE = 2;
		
	private static NetworkStatus _observable = new NetworkStatus();
	private int _status = STATUS_OFFLINE;
	
	private NetworkStatus() {}
	
	public static NetworkStatus shared() {
		return _observable;
	}
	
	public static boolean hasNetwork() {
		return _observable._status > STATUS_OFFLINE;
	}
	
	public static boolean hasWiFi() {
		return _observable._status == STATUS_WIFI;
	}
	
	public int getStatus() {
		return _status;
	}

	public void updateStatus(NetworkInfo info) {
		int status;
		if (info == null || !info.isAvailable()) {
			status = STATUS_OFFLINE;
		} else if (info.getType() == ConnectivityManager.TYPE_WIFI 
				|| info.getType() == ConnectivityManager.TYPE_ETHERNET) {
			status = STATUS_WIFI;
		} else {
			status = STATUS_MOBILE;
		}
		if (_status != status) {
			_status = status;
			setChanged();
			notifyObservers();
		}
	}	
}
