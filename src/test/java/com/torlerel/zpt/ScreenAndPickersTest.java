/*
 * Exercises the app bridge's screen calls and pickers: a toast, the status bar hidden and shown
 * through the window's fullscreen flag, orientation requests, and date and time dialogs that
 * answer the script only when confirmed.
 */
package com.torlerel.zpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.pm.ActivityInfo;
import android.view.WindowManager;
import cn.fensadex.common.CommonTool;

@RunWith(RobolectricTestRunner.class)
public class ScreenAndPickersTest {
    @Test
    public void toastStatusOrientationAndPickers() throws Exception {
        AppRunner app = AppRunner.start();
        app.run("app/0/showToast/hi");
        assertEquals("toast: hi\n", app.run("!toast"));
        // showStatus 0 sets FLAG_FULLSCREEN on the window and 1 clears it; only the second call's
        // return value is checked.
        app.run("app/0/showStatus/0");
        assertTrue((CommonTool.appContext().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals("=> true\n", app.run("app/0/showStatus/1"));
        assertEquals(0, CommonTool.appContext().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        app.run("app/0/setOrientation/landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, CommonTool.appContext().getRequestedOrientation());
        // An orientation name that is not recognised falls back to the sensor orientation.
        app.run("app/0/setOrientation/other");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, CommonTool.appContext().getRequestedOrientation());

        app.run("app/15/pickDate/2024-02-03/Pick");
        assertTrue(app.run("!dialog").startsWith("dialog: showing [Pick]"));
        // Confirming the dialog unchanged answers callback 15 with the initial date as a JSON
        // string.
        assertEquals("script main: app._result(15,\"2024-02-03\")\n", app.run("!dialog ok"));
        // 9%3A05 decodes to 9:05, which the confirmed dialog returns as given.
        app.run("app/16/pickTime/9%3A05");
        assertEquals("script main: app._result(16,\"9:05\")\n", app.run("!dialog ok"));
        app.run("app/17/pickTime/9%3A05");
        // Cancelling posts nothing at all, so callback 17 is never answered.
        assertEquals("", app.run("!dialog cancel"));
    }
}
