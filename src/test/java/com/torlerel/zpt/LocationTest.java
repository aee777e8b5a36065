/*
 * Checks location queries through the app bridge: myPlace answers null at once and its callback
 * arrives only after a GPS fix is injected, then gpsPlace answers at once with that same fix.
 */
package com.torlerel.zpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    @Test
    public void aGpsFixAnswersThenTheCachedFixAnswersAtOnce() throws Exception {
        AppRunner app = AppRunner.start();
        assertEquals("=> null\n", app.run("app/51/myPlace"));
        String fix = app.run("!location 31.2 121.5");
        assertTrue(fix, fix.matches("script main: app._result\\(51,\\{\"provider\":\"gps\",\"longitude\":121.5,\"latitude\":31.2,\"time\":\\d+\\}\\)\n"));
        // The expected output is the earlier fix line with the id changed from 51 to 52, so even
        // the time stamp must match.
        assertEquals("=> null\n" + fix.replace("(51,", "(52,"), app.run("app/52/gpsPlace"));
    }
}
