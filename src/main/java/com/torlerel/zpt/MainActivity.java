package com.torlerel.zpt;

import android.os.Bundle;

import cn.fensadex.common.WebActivity;
import cn.fensadex.plugins.WechatPay;
import cn.fensadex.plugins.WechatSession;
import cn.fensadex.plugins.WechatTimeline;

/**
 * The payment and sharing plugins are installed after the base web activity has been set up.
 */
public class MainActivity extends WebActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WechatPay.install();
        WechatSession.install();
        WechatTimeline.install();
    }
}
