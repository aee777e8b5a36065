/*
 * Singleton broadcast receiver that keeps one-off notification timers, stores them as JSON in
 * shared preferences, and on every minute tick posts notifications for those that are due.
 * startCrontab must run first: it registers for ACTION_TIME_TICK, keeps the context and
 * preferences that sendNotify and saveConfig need, and reloads the saved list. Scripts reach
 * addTimer and removeTimer through execute; both edit the in-memory list and then write it back
 * through saveConfig. Times are whole minutes since the epoch, so comparisons ignore seconds.
 */
package cn.fensadex.utility;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.text.format.Time;
import android.util.Log;

import cn.fensadex.common.CommonTool;
import cn.fensadex.common.Constant;
import cn.fensadex.common.IAsyncResult;
import cn.fensadex.common.IPluggable;
import cn.fensadex.jscript.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimerManager extends BroadcastReceiver implements IPluggable
{
	/**
	 * Preference key under which the timer list is stored as a JSON array string.
	 */
	private static final String TIMER_CONFIG = "timed";

	private static TimerManager _manager = new TimerManager();
	
	public static TimerManager shared() {
		return _manager;
	}
	
	/**
	 * time is minutes since the epoch; url is optional and may be null.
	 */
	private class CrontabInfo {
		public int time;
		public String text;
		public String title;
		public String url;
	}

	private ArrayList<CrontabInfo> _crontab = new ArrayList<CrontabInfo>();
	private Context _context = null;
	/**
	 * Replaced by the localized crontab string in startCrontab; used when a timer has no title.
	 */
	private String _defaultTitle = "Notice";
	private SharedPreferences _config = null;

	public static void install() {
	}

	public void startCrontab(Context context) {
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		context.registerReceiver(this, filter);
		_context = context;
		// The preferences file is named after the package and shared with anything else using that
		// name.
		_config = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		_defaultTitle = "" + context.getResources().getText(R.string.str_crontab);
		String savedConfig = _config.getString(TIMER_CONFIG, null);
		if ((savedConfig == null) || (savedConfig.length() < 1))
			return;
		try {
			// If parsing fails partway, the entries read before the failure stay in the list.
			JSONArray all = new JSONArray(savedConfig);
			for (int i=0; i<all.length(); ++i) {
				JSONObject dict = all.getJSONObject(i);
				CrontabInfo item = new CrontabInfo();
				item.time = dict.getInt("time");
				item.text = dict.getString("text");
				item.title = dict.getString("title");
				item.url = dict.optString("url", null);
				_crontab.add(item);
			}
		}
		catch (Exception e) {
		}
	}

	public void saveConfig() {
		if (_config == null)
			return;
		// An empty list removes the key, so the next startCrontab returns early.
		if (_crontab.size() < 1) {
			_config.edit().remove(TIMER_CONFIG).commit();
			return;
		}
		JSONArray all = new JSONArray();
		for (CrontabInfo item : _crontab) {
			JSONObject dict = new JSONObject();
			try {
				dict.put("time", item.time);
				dict.put("text", item.text);
				dict.put("title", item.title);
				// JSONObject.put with a null value removes the key, so a timer without url is
				// saved without one and reloads as null through optString.
				dict.put("url", item.url);
				all.put(dict);
			}
			catch (Exception e) {
			}
		}
		_config.edit().putString(TIMER_CONFIG, all.toString()).commit();
	}

	@SuppressLint("SimpleDateFormat")
	private int parseTime(String timer) {
		int minutes = -1;
		try {
			if (timer.indexOf('T') > 0) {
				// 2012-04-23T18:25:43.511Z
				Time time = new Time();
				time.parse3339(timer);
				minutes = (int)(time.toMillis(true) / 60000);
			}
			else {
				// 2012-04-23 18:25
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				Date date = format.parse(timer);
				minutes = (int)(date.getTime() / 60000);
			}
		}
		catch (Exception e) {
		}
		return minutes;
	}

	public boolean addTimer(String timer, String text, String title, String url) {
		int minutes = parseTime(timer);
		// Rejects unparseable times, and also times before the epoch, which give negative minutes.
		if (minutes < 0)
			return false;
		CrontabInfo item = new CrontabInfo();
		item.time = minutes;
		item.text = text;
		if ((title == null) || (title.length() < 1))
			title = _defaultTitle;
		item.title = title;
		item.url = url;
		_crontab.add(item);
		saveConfig();
		return true;
	}

	/**
	 * A null or empty timer clears every entry; otherwise every entry at the same minute is
	 * removed. Returns true for any parseable time even if nothing matched, and false when the
	 * list is empty or the time cannot be parsed.
	 */
	public boolean removeTimer(String timer) {
		try {
			boolean changed = false;
			if (_crontab.size() < 1)
				return false;
			else if ((timer == null) || timer.equals("")) {
				_crontab = new ArrayList<CrontabInfo>();
				changed = true;
			}
			else {
				int minutes = parseTime(timer);
				if (minutes < 0)
					return false;
				int i = _crontab.size();
				// Walking backwards means removing index i-1 never shifts entries that are still
				// to be checked.
				for (; i>0; --i) {
					CrontabInfo item = _crontab.get(i-1);
					if (item.time == minutes) {
						_crontab.remove(i-1);
						changed = true;
					}
				}
			}
			if (changed)
				saveConfig();
			return true;
		}
		catch (Exception e) {
		}
		return false;
	}

	private boolean isServiceRunning(Context context){
		boolean isRunning = false;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> rinfos = am.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo rsi:rinfos) {
			if ("cn.fensadex.service.PushService".equals(rsi.service.getClassName())) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

	/**
	 * requestCode serves as both the PendingIntent request code and the notification id, so a
	 * later notification with the same code replaces an earlier one and FLAG_UPDATE_CURRENT
	 * refreshes its intent extras.
	 */
	private void sendNotify(CrontabInfo item, int requestCode) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(_context);
		int defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK;

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// With a url, the launch intent carries name "notice" and the url; without one,
		// RESET_TASK_IF_NEEDED is added instead.
		if ((item.url != null) && (item.url.length() > 0)) {
			intent.putExtra("name", "notice");
			intent.putExtra("url", item.url);
		}
		else {
			flags |= Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
		}
		intent.setFlags(flags);
		PendingIntent contentIntent = PendingIntent.getActivity(_context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		int resId = CommonTool.drawableByName("ic_launcher");
		builder.setAutoCancel(true).setSmallIcon(resId).setContentTitle(item.title)
			.setContentText(item.text).setDefaults(defaults).setContentIntent(contentIntent);
		CommonTool.log(Log.INFO, "TimerManager.sendNotify: " + item.text);
		NotificationManager mNotificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(requestCode, builder.build());
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
			boolean changed = false;
			// Anything at or before the current minute is due, so timers missed while no ticks
			// arrived fire on the next tick.
			int minutes = (int)(System.currentTimeMillis() / 60000);
			int i = _crontab.size();
			for (; i>0; --i) {
				CrontabInfo item = _crontab.get(i-1);
				if (item.time <= minutes) {
					_crontab.remove(i-1);
					// The list index doubles as the notification id; e.g. two due entries at
					// indices 1 and 0 post ids 1 and 0.
					sendNotify(item, i-1);
					changed = true;
				}
			}
			if (changed)
				saveConfig();
			if (this.isServiceRunning(context))
				return;
		}
	}

	@Override
	public void execute(String[] params, IAsyncResult callback) {
		// "void" is returned with ERROR_REQUEST when the request is malformed or unknown.
		Object result = "void";
		int code = 0;
		if (params[0].equals("addTimer")) {
			// addTimer needs a time and text in params[1] and params[2]; title and url are
			// optional.
			if (params.length <= 2) {
				code = Constant.ERROR_REQUEST;
			} else {
				String title = null, url = null;
				if (params.length > 3)
					title = params[3];
				if (params.length > 4)
					url = params[4];
				result = addTimer(params[1], params[2], title, url);
			}
		}
		else if (params[0].equals("removeTimer")) {
			if (params.length > 1)
				result = removeTimer(params[1]);
			else
				result = removeTimer(null);
		}
		else {
			code = Constant.ERROR_REQUEST;
		}
		callback.onResult(code, result);
	}
}
