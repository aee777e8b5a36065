package com.torlerel.zpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import cn.fensadex.common.PluginManager;
import cn.fensadex.jscript.JsWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void homePageIsServedFinishedAndFadedInThenBackTwiceExits() throws Exception {
        AppRunner app = AppRunner.start();
        // take collects the start-up output as one string without sending a command.
        String started = app.take();
        assertTrue(started, started.contains("page main: app://m/index.html -> 200 text/html"));
        assertTrue(started, started.contains("function app_onload()"));
        assertTrue(started, started.contains("finished main: app://m/index.html"));
        assertTrue(started, started.contains("_jsbridge.apply(main);"));
        // The onload call is wrapped in try/catch, so a page that lacks app_onload or throws from
        // it does not break the injected script.
        assertTrue(started, started.contains(";try{app_onload();}catch(e){}"));
        JsWebView main = (JsWebView) PluginManager.shared().objectForKey("main");
        // The web view's container, not the view itself, is checked for being visible once
        // start-up has run.
        assertEquals(View.VISIBLE, ((View) main.getParent()).getVisibility());

        assertEquals("finishing: false\n", app.run("!back"));
        assertEquals("toast: Press back again to exit\n", app.run("!toast"));
        assertEquals("finishing: true\n", app.run("!back"));
    }
}
