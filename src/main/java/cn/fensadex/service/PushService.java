/*
 * Runs the push connection in a background service. onCreate builds a device id, a PushSession
 * using host and port from shared preferences, and the list of apps stored under "app." keys, then
 * runs the session on its own thread. The session calls back into this class on that thread. Those
 * callbacks drive the login order (subscribe, ONLINE when a subscribe fails, subscribe again after
 * a successful ONLINE), post a notification for each received message, and sleep with a growing
 * delay after each connection loss. Bound clients use the stub to register apps, read the device
 * id and network type, and add to per-app counters; registrations and counters are kept in the
 * same preferences.
 */
package cn.fensadex.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Log;

import cn.fensadex.common.CommonTool;
import cn.fensadex.utility.DataCipher;
import cn.fensadex.utility.DeviceInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class PushService extends Service implements PushListener
{
    /**
     * Used only when push_host and push_port are missing from preferences.
     */
    public final String             PUSH_HOST = "push.example"; //socket
    public final int                PUSH_PORT = 2014;

    /**
     * Values kept in _networkType and returned by getNetwork; ethernet counts as WIFI.
     */
    public final int                NETWORK_OFFLINE = 0;
    public final int                NETWORK_WIFI = 1;
    public final int                NETWORK_MOBILE = 2;
    public final int                NETWORK_OTHER = 3;

    private BroadcastReceiver       _networkReceiver;
    private BroadcastReceiver       _screenReceiver;
    private NotificationManager     _manager;
    private Notification            _notification;

    /**
     * Time in milliseconds of the last accepted ONLINE, persisted as push_online; 0 means none,
     * which sends onConnected straight to subscribe.
     */
    private long                    _pushOnline = 0;
    private DeviceInfo              _device = null;
    private int                     _networkType = NETWORK_OFFLINE;
    private SharedPreferences       _config = null;
    private PushSession             _pushSession = null;
    private Thread                  _sessionThread = null;
    /**
     * Icon for each registered package, used as the small icon of its notifications.
     */
    private Map<String, Integer>    _services = new HashMap<String, Integer>(); //key=>service, value=>icon


    /**
     * Any exception leaves the previous value in place; the result is only stored and does not
     * start or stop the session.
     */
    private void checkNetworkAvailable()
    {
        try
        {
            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo info = connMgr.getActiveNetworkInfo();
            // No active network, or one that is not available, counts as offline.
            if (info == null || !info.isAvailable())
                _networkType = NETWORK_OFFLINE;
            else
            {
                switch (info.getType())
                {
                case ConnectivityManager.TYPE_MOBILE:
                    _networkType = NETWORK_MOBILE; break;

                case ConnectivityManager.TYPE_WIFI: case ConnectivityManager.TYPE_ETHERNET:
                    _networkType = NETWORK_WIFI; break;

                default:
                    _networkType = NETWORK_OTHER; break;
                }
            }
        }
        catch (Exception ex)
        { }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        _manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Template only: onNotice copies its defaults and ticker into each new notification.
        _notification = new Notification();
        _notification.defaults = Notification.DEFAULT_SOUND;
        _notification.defaults |= Notification.DEFAULT_VIBRATE;
        _notification.flags = Notification.FLAG_AUTO_CANCEL;
        _notification.tickerText = "Notification";

        checkNetworkAvailable();

        _networkReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
                    checkNetworkAvailable();
            }
        };
        registerReceiver(_networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));


        _config = PreferenceManager.getDefaultSharedPreferences(this);

        _device = new DeviceInfo();
        // An empty stored id is handled like a missing one.
        String devid = _config.getString("deviceId", null);
        if (devid == null || devid.length() < 1)
        {
            // The id is an MD5 of ANDROID_ID, or of a random UUID when that gives null, and it is
            // stored so later starts reuse it.
            devid = DataCipher.md5(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            if (devid == null)
                devid = DataCipher.md5(UUID.randomUUID().toString());
            _config.edit().putString("deviceId", devid).commit();
        }
        else
        {
            // The last online time is restored only for an existing id, so a new id always starts
            // at 0.
            _pushOnline = _config.getLong("push_online", 0);
        }
        _device.setDevid(devid);
        _device.autoInformation();

        // create push session
        String host = _config.getString("push_host", PUSH_HOST);
        // Values come from PushManager.startService, which writes them before binding; otherwise
        // the defaults above apply.
        int port = _config.getInt("push_port", PUSH_PORT);
        _pushSession = new PushSession(host, port);
        _pushSession.setPushListener(this);

        // Restores apps registered in earlier runs, with "app." stripped to get the package. An
        // entry without version is skipped; one with version but no icon reaches the session but
        // not _services.
        Map<String, ?> maps = _config.getAll();
        Iterator<?> itr = maps.entrySet().iterator();
        while (itr.hasNext())
        {
            Map.Entry<String, ?> entry = (Map.Entry<String, ?>) itr.next();
            String key = entry.getKey();
            if (key.startsWith("app."))
            {
                try
                {
                    JSONObject json = new JSONObject(entry.getValue().toString());
                    _pushSession.registService(key.substring(4), json.getString("version"));
                    _services.put(key.substring(4), json.getInt("icon"));
                }
                catch (Exception ex)
                { }
            }
        }

        // create push thread, start it
        _sessionThread = new Thread(_pushSession);
        // Services registered before the handshake completes are all in the first subscribe list,
        // since the list is read only when onConnected runs.
        _sessionThread.start();


        // screen on now
        registerReceiver(_screenReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                CommonTool.log(Log.INFO, "ScreenReceiver");
                // The channel is null mostly while the session thread sleeps in onError after a
                // loss; the interrupt ends that sleep so the next connect starts at once.
                if (!_pushSession.isConnected())
                    _sessionThread.interrupt();
            }
        }, new IntentFilter(Intent.ACTION_SCREEN_ON));
    }

    @Override
    public void onDestroy()
    {
        unregisterReceiver(_networkReceiver);
        unregisterReceiver(_screenReceiver);
        // Only sets the flag and interrupts; the session thread may still be running when this
        // returns.
        _pushSession.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Only binds whose action is this class name get the stub, matching the intent PushManager
        // builds.
        if (getClass().getName().equals(intent.getAction()))
            return stub;
        return null;
    }

    private IPushService.Stub stub = new IPushService.Stub()
    {
        @Override
        public int getNetwork() throws RemoteException
        {
            return _networkType;
        }

        @Override
        public String getDeviceId() throws RemoteException
        {
            return _device.getDevid();
        }

        @Override
        public String getUserid() throws RemoteException
        {
            return null;
        }

        @Override
        public boolean registApp(String appId, String version, int icon)
                throws RemoteException
        {
            // The stored value is a JSON object with version, icon and optional tagN counters.
            String key = "app." + appId;
            String value = _config.getString(key, "");
            // First registration writes version and icon. Later ones replace the version, and the
            // icon only when positive, so icon 0 from PushReceiver keeps the stored one.
            // Unparsable stored JSON returns false before anything is stored or registered.
            if (value.length() < 1)
                value = String.format(Locale.US, "{\"version\":\"%s\", \"icon\":%d}", version, icon);
            else
            {
                try
                {
                    JSONObject json = new JSONObject(value);
                    json.put("version", version);
                    if (icon > 0)
                        json.put("icon", icon);
                    value = json.toString();
                }
                catch (Exception ex)
                { return false; }
            }
            _services.put(appId, icon);
            _config.edit().putString(key, value).commit();

            // Only adds to the session's list; the server sees it at the next subscribe, which
            // follows a connect.
            if (_pushSession != null)
                _pushSession.registService(appId, version);

            return true;
        }

        @Override
        public void reportInfo(String appId, int type, int reserved)
                throws RemoteException
        {
            String key = "app." + appId;
            String value = _config.getString(key, "");
            // Counters are kept only for apps already registered.
            if (value.length() < 1)
                return;

            try
            {
                // Adds reserved to counter tagN; e.g. type 2 with reserved 3 and a stored tag2 of
                // 5 stores 8. The counters stay in preferences and are not sent here.
                String tag = "tag" + type;
                JSONObject json = new JSONObject(value);
                if (json.has(tag))
                    reserved += json.getInt(tag);
                json.put(tag, reserved);
                _config.edit().putString(key, json.toString()).commit();
            }
            catch (Exception ex)
            { }
        }
    };


    /**
     * Backoff delay in milliseconds used by onError; it is 0 only before the first error.
     */
    private int _sleepTime = 0;

    @Override
    public void onConnected()
    {
        // Runs on the session thread once the cookie arrives. If an ONLINE was accepted within the
        // last day, ONLINE is sent again; otherwise, including when none was ever accepted,
        // subscribe is tried first.
        if (System.currentTimeMillis() - _pushOnline < DateUtils.DAY_IN_MILLIS)
            _pushSession.deviceOnline(_device);
        else
            _pushSession.deviceSubscribe(_device.getDevid());
    }

    @Override
    public void onOnlined(boolean result)
    {
        if (result)
        {
            // A successful ONLINE is recorded and always followed by a subscribe.
            _pushOnline = System.currentTimeMillis();
            _config.edit().putLong("push_online", _pushOnline).commit();
            _pushSession.deviceSubscribe(_device.getDevid());
        }
    }

    @Override
    public void onSubscribed(boolean result)
    {
        // A refused subscribe falls back to ONLINE, whose success subscribes again; e.g. first
        // start with _pushOnline 0 gives SUBSCRIBE, FAILED, ONLINE, SUCCESS, SUBSCRIBE.
        if (!result)
            _pushSession.deviceOnline(_device);
    }

    @Override
    public void onReported(boolean result)
    {
    }

    @Override
    public void onNotice(String service, String text, String time, int msgid)
    {
        // Runs on the session thread for each item of a MESSAGE frame; service is the package the
        // message is for.
        if (service == null || _manager == null)
            return;

        CommonTool.log(Log.INFO, "onMessage: " + time);

        // The target app's launch intent carries the message fields as extras.
        Intent intent = getPackageManager().getLaunchIntentForPackage(service);
        if (intent == null)
            return; // the app of this notice is not installed
        intent.putExtra("msgid", msgid);
        intent.putExtra("content", text);
        intent.putExtra("crdate", time);

        long when = System.currentTimeMillis();
        // The small icon comes from _services by package, and the title is this app's own label.
        // Request code msgid keeps different messages' intents apart, and a repeated msgid for the
        // same target updates the earlier extras.
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(_services.get(service))
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(text)
                .setTicker(_notification.tickerText)
                .setDefaults(_notification.defaults)
                .setAutoCancel(true)
                .setWhen(when)
                .setContentIntent(PendingIntent.getActivity(this, msgid, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .getNotification();
        // The id is the post time truncated to int, so each notice gets its own entry instead of
        // replacing the last.
        _manager.notify((int)when, notification);
    }

    @Override
    public void onError(boolean connect_error)
    {
        // The first delay is 60 s after a connect failure and 6 s after any other loss. Each later
        // call doubles it up to 15 minutes, e.g. 6 s, 12 s, 24 s up to 768 s, then 900 s.
        if (_sleepTime == 0)
            _sleepTime = connect_error ? 60000 : 6000;
        else
        {
            _sleepTime <<= 1;
            if (_sleepTime > 900000)
                _sleepTime = 900000;
        }

        try
        {
            CommonTool.log(Log.INFO, "Thread.sleep: "+_sleepTime);
            // Blocks the session thread and so delays its next connect; an interrupt from stop or
            // the screen-on receiver ends it early.
            Thread.sleep(_sleepTime);
        }
        catch (Exception ex)
        { }
    }
}
