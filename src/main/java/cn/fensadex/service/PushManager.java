/*
 * Holds one process-wide object that passes the app's push settings to PushService and binds to
 * it. registApp and setHost only store values. startService writes host and port to the default
 * shared preferences for PushService to read, binds to the service found by its class-name action,
 * and sends the app id, version and icon over the binder once connected. It also sets a repeating
 * alarm that wakes PushReceiver. The proxy from getService is null until the connection callback
 * runs, and again after a disconnect.
 */
package cn.fensadex.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;

public class PushManager
{
    /**
     * Created lazily by instance() with no locking.
     */
    private static PushManager      _manager = null;
    /**
     * Fallback endpoint that startService copies into preferences unless setHost replaced it
     * first.
     */
    private String                  _pushHost = "push.example";
    private int                     _pushPort = 2016;
    private String                  _appId = null;
    private String                  _version = null;

    private IPushService            _pushService = null;
    /**
     * Non-null from a successful startService until stopService; startService uses it as its
     * already-bound check.
     */
    private ServiceConnection       _connection = null;


    private PushManager()
    {
    }

    public static PushManager instance()
    {
        if (_manager == null)
            _manager = new PushManager();
        return _manager;
    }

    /**
     * Only stores the values; they reach the service in onServiceConnected, so they must be set
     * before startService binds.
     */
    public void registApp(String appid, String version)
    {
        _appId = appid;
        _version = version;
    }

    /**
     * Takes effect only before startService, which copies the values to preferences; PushService
     * reads them once in its onCreate.
     */
    public void setHost(String host, int port)
    {
        _pushHost = host;
        _pushPort = port;
    }

    public IPushService getService()
    {
        return _pushService;
    }

    public static boolean IsAirModeOn(Context ctx)
    {
        // Missing setting defaults to 0, so it counts as off.
        int mode = Settings.System.getInt(ctx.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        return(mode==1);
    }

    private void initialAlarm(Context ctx)
    {
        Intent intent = new Intent(ctx, PushReceiver.class);
        // Same intent and request code 0 give the same PendingIntent, so each startService
        // replaces the earlier alarm instead of adding one.
        PendingIntent sender = PendingIntent.getBroadcast(ctx, 0, intent, 0);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // First firing is now, then about every fifteen minutes, waking the device; each firing
        // makes PushReceiver call startService again.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), AlarmManager.INTERVAL_FIFTEEN_MINUTES, sender);
    }

    //
    // icon: notification icon(only int value)
    //
    public void startService(final Context ctx, final int icon)
    {
        // Already bound, so a second call, including one from the alarm, does nothing.
        if (_connection != null)
            return;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editor.putString("push_host", _pushHost).putInt("push_port", _pushPort).commit();

        // The action is PushService's class name, which PushService.onBind also requires before it
        // returns its binder.
        Intent intent = new Intent(PushService.class.getName());
        ResolveInfo info = ctx.getPackageManager().resolveService(intent, 0);
        // When the service is not declared or is disabled, nothing is bound and no alarm is set.
        if (info == null || info.serviceInfo.enabled == false )
            return;

        _connection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // Runs on the main thread after binding; a failing registApp is swallowed, leaving
                // only the proxy set.
                _pushService = IPushService.Stub.asInterface(service);
                try
                { _pushService.registApp(_appId, _version, icon); }
                catch (Exception ex)
                { }
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                _pushService = null;
            }
        };
        // BIND_AUTO_CREATE starts PushService if needed, so its onCreate reads the preferences
        // written above.
        ctx.bindService(intent, _connection, Context.BIND_AUTO_CREATE);
        initialAlarm(ctx);
    }

    //
    // will stop service
    //
    public void stopService(Context ctx)
    {
        if (_connection == null)
            return;
        // The alarm from startService stays set, so PushReceiver can bind again later.
        ctx.unbindService(_connection);
        _connection = null;
    }
}
