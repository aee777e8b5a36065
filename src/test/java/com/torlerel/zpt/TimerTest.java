/*
 * Adds timers through the app bridge, restarts the app and ticks the scheduler. It then checks
 * that timers whose minute has come post notifications with their title, text and page, and
 * follows what removeTimer answers as timers are removed.
 */
package com.torlerel.zpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    /**
     * Formats the current time plus offset milliseconds to the minute, URL-encoded so the space
     * and colon fit one path argument; 3600000 is one hour ahead and -120000 is two minutes ago.
     */
    static String minute(long offset) throws Exception {
        return URLEncoder.encode(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() + offset)), "utf-8");
    }

    @Test
    public void aTimerSurvivesARestartAndNotifiesAtItsMinute() throws Exception {
        AppRunner app = AppRunner.start();
        String now = minute(0);
        assertTrue(app.run("app/31/addTimer/" + now + "/Drink water/Hydrate").endsWith("app._result(31,true)\n"));
        assertTrue(app.run("app/32/addTimer/" + minute(3600000) + "/Later").endsWith("app._result(32,true)\n"));
        // A time that cannot be parsed answers false.
        assertTrue(app.run("app/33/addTimer/bogus/x").endsWith("app._result(33,false)\n"));
        // minutes already past fire at the next tick, each opening its own page
        assertTrue(app.run("app/37/addTimer/" + minute(-120000) + "/One/Past/a.html").endsWith("app._result(37,true)\n"));
        assertTrue(app.run("app/38/addTimer/" + minute(-120000) + "/Two/Past/b.html").endsWith("app._result(38,true)\n"));
        // The restart shows the timers were kept, and the single tick fires every timer that is
        // due.
        app.run("!restart");
        app.run("!tick");
        String posted = app.run("!notify");
        assertTrue(posted, posted.matches("(?s).*notification: android.title=Hydrate [^\n]*android.text=Drink water .*"));
        assertTrue(posted, posted.matches("(?s).*text=One [^\n]*url=a.html.*") && posted.matches("(?s).*text=Two [^\n]*url=b.html.*"));
        // the fired timer is gone, the other one still stands
        assertTrue(app.run("app/34/removeTimer/" + now).endsWith("app._result(34,true)\n"));
        assertEquals(posted, app.run("!notify"));
        // removeTimer with no time answers true the first time and false on the next call.
        assertTrue(app.run("app/35/removeTimer").endsWith("app._result(35,true)\n"));
        assertTrue(app.run("app/36/removeTimer").endsWith("app._result(36,false)\n"));
    }
}
