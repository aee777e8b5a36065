/*
 * Starts the app's main web screen and, on creation, installs the plugins and starts the timer
 * crontab. It then sets up push: it registers the app ID and version, applies an optional saved
 * host and port from shared preferences, and finally starts the push service with the launcher
 * icon.
 */
package com.torlerel.zpt;

import android.content.SharedPreferences;
import android.os.Bundle;

import cn.fensadex.common.AudioRecorder;
import cn.fensadex.common.CommonTool;
import cn.fensadex.common.Constant;
import cn.fensadex.common.PluginManager;
import cn.fensadex.common.TimerManager;
import cn.fensadex.common.WebActivity;
import cn.fensadex.plugins.WechatPay;
import cn.fensadex.plugins.WechatSession;
import cn.fensadex.plugins.WechatTimeline;
import cn.fensadex.service.PushManager;
import cn.fensadex.utility.GpsManager;
import cn.fensadex.utility.QingManager;

public class MainActivity extends WebActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WechatPay.install();
        WechatSession.install();
        WechatTimeline.install();
        TimerManager.install();
        TimerManager.shared().startCrontab(this);
        AudioRecorder.install();
        GpsManager.install();
        PluginManager.shared().addPlugin(null, new QingManager());

        PushManager push = PushManager.instance();
        push.registApp(Constant.APP_ID, Constant.VERSION);
        SharedPreferences config = CommonTool.getSharedPreferences();
        // Host and port are saved as strings, and the port is read only when a host exists; it
        // defaults to 2016 when missing.
        if (config.contains("push_host"))
            push.setHost(config.getString("push_host", null), Integer.parseInt(config.getString("push_port", "2016")));
        push.startService(this, CommonTool.drawableByName("ic_launcher"));
    }
}
