/*
 * Schedules one-off local notifications by wall-clock minute and keeps them in the app's
 * SharedPreferences as a JSON array. After install() registers the singleton as a plugin,
 * startCrontab() must run once with a Context: it starts the per-minute ACTION_TIME_TICK callback,
 * sets the preferences handle and reloads saved entries. addTimer and removeTimer, reached
 * directly or through execute(), change the in-memory list and rewrite the stored copy. Each tick,
 * onReceive fires and drops every entry whose minute has come, then saves again.
 */
package cn.fensadex.common;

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
import android.text.format.Time;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimerManager extends BroadcastReceiver implements IPluggable{
	/**
	 * Set only by install(); shared() returns null until then.
	 */
	private static TimerManager _manager = null; 
	/**
	 * Pending entries in insertion order; time holds minutes since the Unix epoch.
	 */
	private ArrayList<CrontabInfo> _crontab = new ArrayList<CrontabInfo>();
	private final static String TIMER_CONFIG = "timed";

	private Context _context = null;
	private String _defaultTitle = "Notice";
	private SharedPreferences _config = null;
	/*
	 * Constructor
	 */
	public TimerManager(){
	}
	/**
	 * Returns the instance made by install(), or null if install() has not run.
	 */
	public static TimerManager shared()
	{
		return _manager;
	}
	public static void install() {
		_manager = new TimerManager();
		// The key names both commands that execute() dispatches on.
		PluginManager.shared().addPlugin("addTimer removeTimer", _manager);
	}
	public void startCrontab(Context context){
		// 注册广播接收器
			IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		 	// The system sends ACTION_TIME_TICK once a minute; this registration is what drives
		 	// onReceive.
		 	context.registerReceiver(this, filter);	
		 	
		 	_context = context;
		 	// Until this assignment saveConfig() does nothing, so timers added before
		 	// startCrontab() are not stored.
		 	_config = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		 	_defaultTitle = "" + context.getResources().getText(R.string.str_crontab);
		 	String s = _config.getString(TIMER_CONFIG, null);
		 	// Entries loaded here are appended to whatever _crontab already holds.
		 	if (s != null && s.length() >= 1)
		 	{
		 		try{
			 		JSONArray array = new JSONArray(s);
			 		for(int i=0; i<array.length(); ++i){
			 			JSONObject dict = array.getJSONObject(i);
			 			CrontabInfo obj = new CrontabInfo();
			 			obj.time = dict.getInt("time");
			 			obj.text = dict.getString("text");
			 			obj.title = dict.getString("title");
			 			// saveConfig() writes a null url, which JSONObject.put treats as removing
			 			// the key, so optString falls back to null here.
			 			obj.url = dict.optString("url", null);
			 			_crontab.add(obj);
			 		}
		 		}catch(Exception e){} 
		 	}
	}
	public void saveConfig(){
		if (_config != null)
		{
			// An empty list deletes the key rather than storing "[]"; commit() writes
			// synchronously.
			if (_crontab.size() < 1){
				_config.edit().remove(TIMER_CONFIG).commit();
			}else{
				JSONArray array = new JSONArray();
				for(CrontabInfo info : _crontab){
					JSONObject obj = new JSONObject();
					try {
						obj.put("time", info.time);
						obj.put("text", info.text);
						obj.put("title", info.title);
						obj.put("url", info.url);
						array.put(obj);
					} catch (Exception e) {}
				}
				_config.edit().putString(TIMER_CONFIG, array.toString()).commit();
			}		
		}
	}
	@SuppressLint("SimpleDateFormat") 
	private int parseTime(String time){
		int minute = -1;
		try{
			if (time.indexOf('T') > 0)
			{
				Time t = new Time();	
				t.parse3339(time);
				long times = t.toMillis(true);
				minute = (int) (times / (60*1000));
			}else{
				SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm"); 
				Date date = formatter.parse(time);
				long times =  date.getTime();
				minute = (int) (times / (60*1000));				
			}
		}catch(Exception e){}
		return minute;		
	}
	public boolean addTimer(String time, String text, String title, String url){
		int minute = parseTime(time);
		// An unparsable time is rejected without changing the list.
		if (minute < 0) return false;
		CrontabInfo info = new CrontabInfo();
		info.time = minute;
		info.text = text;
		// The title falls back to the localized default loaded in startCrontab(), or "Notice"
		// before that call.
		if (title == null || title.length() < 1) title = _defaultTitle;
		info.title = title;
		info.url = url;
		_crontab.add(info);
		saveConfig();		
		return true;
	}
/*********************************************************
 * remove timer, time like: "yyyy-MM-dd HH:mm"
 * if nil remove all
 * 
 **********************************************************/
	public boolean removeTimer(String time){
		// Returns false when the list is empty or the time cannot be parsed; otherwise true, even
		// when no entry matched.
		boolean isSaved = false;
		try{
			if (_crontab.size() < 1) return false;
			if (time == null || time.equals(""))
			{
				// A null or empty time clears every pending timer.
				_crontab = new ArrayList<CrontabInfo>();
				isSaved = true;
			}else{
				int minute = parseTime(time);
				if (minute < 0) return false;		
				int i = _crontab.size();
				// Walking from the end means remove(i) never shifts an index that has not yet been
				// visited.
				while(i-- > 0){
					CrontabInfo info = _crontab.get(i);	
					if (info.time == minute)
					{
						_crontab.remove(i);
						isSaved = true;
					}
				}
			}			
			if (isSaved) saveConfig();
			return true;
		}catch(Exception e){}
		return false;
	}
	private boolean isServiceRunning(Context context) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if ("cn.fensadex.service.PushService".equals(service.service.getClassName()))
	            return true;
	    }
	    return false;
	}
	/**
	 * The id is used both as the PendingIntent request code and as the notification id, so a later
	 * notification with the same id replaces this one.
	 */
	private void sendNotify(CrontabInfo info, int id){
		Notification.Builder builder = new Notification.Builder(_context);
		int defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;

		defaults |= Notification.DEFAULT_LIGHTS;
		
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK;
		Intent iNotify = new Intent(Intent.ACTION_MAIN);
		iNotify.addCategory(Intent.CATEGORY_LAUNCHER);
		// With a url, the launcher intent carries name="notice" and the url as extras; without one
		// it only brings the existing task forward.
		if (info.url != null && info.url.length() > 0)
		{
			iNotify.putExtra("name", "notice");
			iNotify.putExtra("url", info.url);
		}else{
			flags |= Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
		}
		iNotify.setFlags(flags);
		PendingIntent pendingIntent = PendingIntent.getActivity(_context, id, iNotify, PendingIntent.FLAG_UPDATE_CURRENT);
		int icon = CommonTool.drawableByName("ic_launcher");
		builder.setAutoCancel(true)
				.setSmallIcon(icon)
				.setContentTitle(info.title)
				.setContentText(info.text)
				.setDefaults(defaults)		
				.setContentIntent(pendingIntent)
				;
		CommonTool.log(Log.INFO, "TimerManager.sendNotify: " + info.text);
		NotificationManager manager = (NotificationManager)_context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(id, builder.getNotification());
	}
	@Override  
	 public void onReceive(Context context, Intent intent) {
		 if (intent.getAction().equals(Intent.ACTION_TIME_TICK))
		 {
			 // Same minute scale as parseTime, so an entry for minute 27,000,000 fires on the
			 // first tick at or after that minute, including overdue entries.
			 int minute = (int)(System.currentTimeMillis() / (60*1000));
			 boolean isSaved = false;
			 int i = _crontab.size();
			 while(i-- > 0){
				 CrontabInfo info = _crontab.get(i);
				 if (info.time <= minute){
					 _crontab.remove(i);
					 // The id passed is the entry's index before it was removed.
					 sendNotify(info, i);
					 isSaved = true;
				 }
			 }
			 if (isSaved){
				 saveConfig();
			 }	
			 if (!isServiceRunning(context)) {  
			 }  	
		 }
	 }	
	// implementation of IPluggable
	 @Override
	public void execute(String [] args, IAsyncResult callback){
		int nStatus = 0;
		Object result = "void";
		// args[0] is the command; addTimer needs time and text in args[1..2], and title and url in
		// args[3..4] are optional.
		if (args[0].equals("addTimer"))
		{	
			if (args.length > 2){
				String title = args.length > 3 ? args[3] : null;
				String url = args.length > 4 ? args[4] : null;
				result = this.addTimer(args[1], args[2], title, url);
			}else{
				// Too few arguments yields ERROR_REQUEST with the result left as "void".
				nStatus = Constant.ERROR_REQUEST;
			}
		}else if (args[0].equals("removeTimer"))
		{
			if (args.length > 1){
				result = this.removeTimer(args[1]);
			}else{
				// With no time argument, removeTimer clears every timer.
				result = this.removeTimer(null);
			}
		}else{
			nStatus = Constant.ERROR_REQUEST;
		}
		callback.onResult(nStatus, result);
	} 
	private class CrontabInfo{
		public int time;
		public String text;
		public String title;		
		public String url;
	}
}
