/*
 * Answers a plugin request for the device position with one result. execute stores the callback,
 * and start either subscribes to GPS updates or, when GPS is off, runs a background thread that
 * looks up the serving cell's coordinates and waits ten seconds between lookups. Any last known
 * fix from lastLocation is delivered at once, and onLocationChanged turns the first location it
 * can convert into JSON and clears the callback. The shared _locationProvider field selects the
 * mode: satellite status events switch it between GPS and cell lookup, and stop clears it, which
 * ends the cell thread's loop.
 */
package cn.fensadex.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import cn.fensadex.common.CommonTool;
import cn.fensadex.common.Constant;
import cn.fensadex.common.IAsyncResult;
import cn.fensadex.common.IPluggable;
import cn.fensadex.common.PluginManager;
import cn.fensadex.jscript.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONObject;

public class GpsManager implements LocationListener, GpsStatus.Listener,
	IPluggable
{
    /**
     * Provider name given to cell-based Location objects, and also the mode value that keeps the
     * cell thread looping.
     */
    public static final String LBS_PROVIDER = "lbs";
    
    /**
     * Callback of the pending request; execute sets it, and a successful delivery clears it, so
     * each request gets one result.
     */
    private IAsyncResult _callback;
    /**
     * Volatile because the cell thread reads it on every pass while start, stop and the GPS status
     * listener write it from other threads.
     */
    private volatile String _locationProvider = "";
    private Thread _cellThread;

    // Plugin Section
    public static void install()
    {
        // The two words in the registration string are the same commands that execute accepts.
        PluginManager.shared().addPlugin("myPlace gpsPlace", new GpsManager());
    }

    // To Get Mobile CellID CellProvider
    private Runnable _cellProvider = new Runnable(){
        private int online_interval = 10000;    // millisecond
        // Both codes are overwritten from the network operator string in run before any lookup
        // uses them.
        private int _mcc = 0x01CC;		// default China
        private int _mnc = 0x0000; 		// default China

        @Override
        public void run()
        {
            TelephonyManager teleMgr = (TelephonyManager)CommonTool.getSystemService(Context.TELEPHONY_SERVICE);
            CellLocation cell = teleMgr.getCellLocation();
            String op;
                        
            // With no cell location, or with an operator string of three characters or fewer, the
            // thread ends without any lookup.
            if(cell != null && (op = teleMgr.getNetworkOperator()) != null && op.length() > 3){
            	if(cell instanceof CdmaCellLocation){
            		_mnc = ((CdmaCellLocation)cell).getSystemId();
            	}else{
            		_mnc = Integer.valueOf(op.substring(3));
            	}
            	// The operator string is split after its third character: "12345" gives _mcc 123
            	// and, for a non-CDMA cell, _mnc 45; for CDMA the system id is used instead.
            	_mcc = Integer.valueOf(op.substring(0, 3));
            	
	            while(_locationProvider.equals(LBS_PROVIDER)){
	            	// The cell was read once before the loop, so every pass looks up that same
	            	// cell.
	            	Location loc = lbsLocation(cell);
	            	if(loc != null){
	            		onLocationChanged(loc);
	            	}
	            	
	                try{
	                   Thread.sleep(online_interval);
	                }catch(Exception e){
	                }
	            }
            }
        }
        
        private Location lbsLocation(CellLocation cell)
        {
        	// Tries three sources in turn: coordinates reported by a CDMA base station, then
        	// coordinates cached in shared preferences for this cid and lac, then a network
        	// request whose answer is cached. It returns null when all of them fail.
        	Location loc = new Location(LBS_PROVIDER);
        	
        	loc.setTime(System.currentTimeMillis());
        	
        	int lac, cid;
        	
        	if(cell instanceof CdmaCellLocation){
        		CdmaCellLocation cdma = ((CdmaCellLocation)cell);
        		if(cdma.getBaseStationLatitude() != Integer.MAX_VALUE){
        			// Divides the raw base-station value by 14400.0; for example, 576000 gives
        			// 40.0.
        			loc.setLatitude(cdma.getBaseStationLatitude() / 14400.0);
        			loc.setLongitude(cdma.getBaseStationLongitude() / 14400.0);
        			return loc;
        		}
        		
        		lac = cdma.getNetworkId();
        		cid = cdma.getBaseStationId();
        	}else{
        		lac = ((GsmCellLocation)cell).getLac();
        		cid = ((GsmCellLocation)cell).getCid();
        	}
        	
        	int i, pos;
        	SharedPreferences config = CommonTool.getSharedPreferences();
        	// For example, cid 1234 and lac 56 give the key "cid=1234&lac=56".
        	String key = "cid=" + cid + "&lac=" + lac;
        	String value = config.getString(key, null);
        	
        	if(value != null){
        		pos = value.indexOf('&');
        		if(pos > 0){
        			// Skips the 4-character "lat=" and the 5-character "&lng="; for
        			// "lat=39.9&lng=116.4" the '&' is at 8, so latitude is "39.9" and longitude is
        			// "116.4".
        			loc.setLatitude(Double.parseDouble(value.substring( 4, pos)));
        			loc.setLongitude(Double.parseDouble(value.substring(pos + 5)));
        			return loc;
        		}
        	}
        	
	    	try{
	    		URL url = new URL("http://www.google.com/glm/mmap");
		    	byte[] buffer = new byte[55];
		    	
		    	for(i = 0; i < 55; i++){
		    		buffer[i] = 0;
		    	}
		    	buffer[ 1] = 14;
		    	buffer[16] = 27;
		    	
		    	if(cid > 65536){
		    		buffer[28] = 5;
		    	}
		    	else{
		    		buffer[28] = 3;
		    	}
		    	
				// Each 4-byte field is written high byte first, so 0x01020304 becomes the bytes 1,
				// 2, 3, 4.
				buffer[17] = (byte)((_mnc >> 24) & 0xFF);
				buffer[18] = (byte)((_mnc >> 16) & 0xFF);
				buffer[19] = (byte)((_mnc >>  8) & 0xFF);
				buffer[20] = (byte)((_mnc >>  0) & 0xFF);
		    	
		    	buffer[21] = (byte)((_mcc >> 24) & 0xFF);
				buffer[22] = (byte)((_mcc >> 16) & 0xFF);
				buffer[23] = (byte)((_mcc >>  8) & 0xFF);
				buffer[24] = (byte)((_mcc >>  0) & 0xFF);
				
				buffer[31] = (byte)((cid >> 24) & 0xFF);
				buffer[32] = (byte)((cid >> 16) & 0xFF);
				buffer[33] = (byte)((cid >>  8) & 0xFF);
				buffer[34] = (byte)((cid >>  0) & 0xFF);
		    	
				buffer[35] = (byte)((lac >> 24) & 0xFF);
				buffer[36] = (byte)((lac >> 16) & 0xFF);
				buffer[37] = (byte)((lac >>  8) & 0xFF);
				buffer[38] = (byte)((lac >>  0) & 0xFF);
				
				// Copies the mnc and mcc bytes written above, so those assignments must run first.
				buffer[39] = buffer[17];
				buffer[40] = buffer[18];
				buffer[41] = buffer[19];
				buffer[42] = buffer[20];
		    	
				buffer[43] = buffer[21];
				buffer[44] = buffer[22];
				buffer[45] = buffer[23];
				buffer[46] = buffer[24];
		    	
		    	buffer[47] = (byte)0xFF;
		    	buffer[48] = (byte)0xFF;
		    	buffer[49] = (byte)0xFF;
		    	buffer[50] = (byte)0xFF;
		    	
		    	HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				
				conn.setConnectTimeout(10000);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				
				conn.setRequestProperty("Host", url.getHost());
				
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				// The declared length matches the fixed 55-byte body.
				conn.setRequestProperty("Content-Length", "" + buffer.length);
				conn.setRequestProperty("Content-Type", "application/binary");
				
				// The body is written and its stream closed before getResponseCode sends the
				// request and waits for the reply.
				DataOutputStream outStream = new DataOutputStream( conn.getOutputStream() );
				outStream.write(buffer);
				outStream.close();
				
				// Only a 200 reply with this exact content type is parsed; any other reply throws
				// into the catch below. A missing content type raises a NullPointerException,
				// which is caught as well.
				if(conn.getResponseCode() == HttpURLConnection.HTTP_OK && conn.getContentType().equals("application/binary")){
					DataInputStream dis = new DataInputStream(conn.getInputStream());
					// The first three bytes are skipped, and the int after them must be zero for
					// the reply to be used.
					dis.readShort();
					dis.readByte();
					
					if(dis.readInt() != 0){
						throw new Exception();
					}
					// Both ints are divided by one million, so 39904200 gives 39.9042.
					loc.setLatitude(dis.readInt() / 1000000.0);
	    			loc.setLongitude(dis.readInt() / 1000000.0);
	    			value = "lat=" + loc.getLatitude() + "&lng=" + loc.getLongitude();
					// Stores the result in the format that both this method and lastLocation
					// parse, so later lookups for the same cell need no network request.
					config.edit().putString(key, value).commit();
				}else{
					throw new Exception(conn.getContentType());
				}
				
	    	}catch(Exception e){
		       	// Every failure, network or parsing, gives null, and run then skips the callback
		       	// for that pass.
		       	loc = null;
	       }
	       
	       return loc;
        }
    };

    //开始定位
    public void start()
    {
        LocationManager manager = (LocationManager)CommonTool.getSystemService(Context.LOCATION_SERVICE);
        
        // Checks only whether GPS is enabled; fixes are requested every 3000 ms with no minimum
        // distance.
        if(manager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
        	_locationProvider = LocationManager.GPS_PROVIDER;
        	manager.addGpsStatusListener(this);
        	manager.requestLocationUpdates(_locationProvider, 3000, 0, this);
        }else{
        	CommonTool.showToast(R.string.str_opengps);
        	
        	// The cell mode relies on the loop condition in the runnable, so the provider must be
        	// set before the thread starts.
        	_locationProvider = LBS_PROVIDER;
        	startCellThread();
        }
        
        // A usable last known fix answers the request at once, so the callback may get a cached
        // position before any live one.
        Location loc = lastLocation(manager);
        if(loc != null){
        	onLocationChanged(loc);
        }
    }

    private synchronized void startCellThread()
    {
        // Synchronized so that start and the satellite listener cannot both launch a thread; a new
        // thread is made only when none exists or the last one has ended.
        if(_cellThread == null || !_cellThread.isAlive()){
            _cellThread = new Thread(_cellProvider);
            _cellThread.start();
        }
    }

    //停止定位
    public void stop()
    {
        try{
            // Clearing the provider first makes the cell thread leave its loop after its current
            // sleep.
            _locationProvider = "";
            LocationManager manager = (LocationManager)CommonTool.getSystemService(Context.LOCATION_SERVICE);
            manager.removeUpdates(this);
            manager.removeGpsStatusListener(this);
        }catch(Exception e){}
    }

    /**
     * Returns a GPS fix taken within the last minute. When both GPS and network fixes are missing
     * or older than that, it tries the cell: CDMA base-station coordinates, or a GSM location
     * stored by an earlier network lookup, without making a request. Failing that, it takes the
     * newer of the two fixes that are at most eleven minutes old.
     */
    public Location lastLocation(LocationManager manager)
    {
    	if(manager == null){
    		return null;
    	}
        
        // For example, with the clock at 1,000,000 ms the cutoff is 940,000 ms.
        long stamp = System.currentTimeMillis() - 60 * 1000; // 初始化为1分钟
        Location gpsLoc = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        
        //如果gps定位信息不存在
        if(gpsLoc == null || gpsLoc.getTime() < stamp){
        	Location netLoc = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        	
        	if(netLoc == null || netLoc.getTime() < stamp){
	        	TelephonyManager teleMgr = (TelephonyManager)CommonTool.getSystemService(Context.TELEPHONY_SERVICE);
	        	CellLocation cell = teleMgr.getCellLocation();
	        	
	        	if(cell != null){
	        		Location loc = new Location(LBS_PROVIDER);
	        		
	            	loc.setTime(System.currentTimeMillis());
	            	
	            	if(cell instanceof CdmaCellLocation && ((CdmaCellLocation)cell).getBaseStationLatitude() != Integer.MAX_VALUE){
	            		CdmaCellLocation cdma = (CdmaCellLocation)cell;
	            		loc.setLatitude(cdma.getBaseStationLatitude() / 14400.0);
	        			loc.setLongitude(cdma.getBaseStationLongitude() / 14400.0);
	            		return loc;
	            	}else if(cell instanceof GsmCellLocation){
	            		int lac = ((GsmCellLocation)cell).getLac();
	            		int cid = ((GsmCellLocation)cell).getCid();
	            		
	            		SharedPreferences config = CommonTool.getSharedPreferences();
		        		String key = "cid=" + cid + "&lac=" + lac;
		        		String value = config.getString(key, null);
		        		
		        		if(value != null){
		        			int pos = value.indexOf('&');
		        			loc.setLatitude(Double.parseDouble(value.substring( 4, pos)));
		        			loc.setLongitude(Double.parseDouble(value.substring(pos + 5)));
		        			return loc;
		        		}
	            	}
	        	}
	        	
        		// The cutoff now lies eleven minutes back in total: 940,000 ms becomes 340,000 ms
        		// in the example above.
        		stamp -= 10 * 60 * 1000; // 再放宽10分钟
        		
        		if(gpsLoc != null && gpsLoc.getTime() < stamp){
        			gpsLoc = null;
        		}
        		if(netLoc != null && netLoc.getTime() < stamp){
        			netLoc = null;
        		}
        		
        		// Prefers the newer fix; when both have the same time, the network fix is
        		// returned.
        		if(gpsLoc == null){
        			return netLoc;
        		}else if(netLoc == null || gpsLoc.getTime() > netLoc.getTime()){
        			return gpsLoc;
        		}else{
        			return netLoc;
        		}
        	}
        }
        
        return gpsLoc;
    }

    @Override
	public void onLocationChanged(Location location)
	{
    	// Locations that arrive with no request pending are ignored, though GPS updates keep
    	// coming until stop.
    	if(_callback != null){
    		try{
    			JSONObject loc = new JSONObject();
    			
    			loc.put("provider", location.getProvider());
    			loc.put("longitude", location.getLongitude());
    			loc.put("latitude", location.getLatitude());
    			loc.put("time", location.getTime());
    			
    			_callback.onResult(0, loc);
        		// Cleared only after a successful call, so later fixes do nothing until execute
        		// sets a new callback.
        		_callback = null;
    		}
    		catch (Exception e)
    		{
    			// On a JSON error the callback gets an error code and is kept, so the next
    			// location can still answer it.
    			_callback.onResult(Constant.ERROR_EXCEPTION, e.getMessage());
    		}
    	}
	}

    //下面是LocationListener 事件
    @Override
    public void onProviderDisabled(String provider){}

    @Override
    public void onProviderEnabled(String provider){}

    @Override
    public void onStatusChanged(String locationProvider, int state, Bundle extras){}

    //下面是GpsStatus.Listener 事件
    @Override
    public void onGpsStatusChanged(int event)
    {
        // Only satellite status reports are handled; every other GPS event is ignored.
        switch(event){
                //周期性报告卫星状态
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
            	LocationManager manager = (LocationManager)CommonTool.getSystemService(Context.LOCATION_SERVICE);
                GpsStatus status = manager.getGpsStatus(null); //取当前状态
                Iterable<GpsSatellite> iters = status.getSatellites();

                // Counts every satellite in the status list, used or not, since the iterator is
                // only stepped.
                int k = 0;
                Iterator<GpsSatellite> iterator = iters.iterator();
                while(iterator.hasNext()){
                	iterator.next();
                    k++;
                }
                // No visible satellites falls back to cell lookup; a lookup thread starts unless
                // one still runs.
                if(k < 1){
                	_locationProvider = LBS_PROVIDER;
            		startCellThread();
                }else if(k > 1){
                	// Two or more satellites switch back to GPS, which also ends the cell thread's
                	// loop; exactly one satellite leaves the mode unchanged.
                	_locationProvider = LocationManager.GPS_PROVIDER;
                }
                break;
        }
    }
    
	@Override
	public void execute(String[] cmds, IAsyncResult callback)
	{
		// Any other command is ignored; a repeated request replaces the pending callback before
		// start runs again.
		if(cmds[0].equals("myPlace") || cmds[0].equals("gpsPlace")){
			_callback = callback;
			start();
		}
	}
}
