/*
 * Drives the app bridge object through AppRunner commands shaped object/callback
 * id/method/arguments and compares each "=> result" line: stored string values with their
 * defaults, a stored counter, and the network type that follows the runner's "!network" setting.
 */
package com.torlerel.zpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppValuesTest {
    @Test
    public void storedValuesAndNetworkState() throws Exception {
        AppRunner app = AppRunner.start();
        assertEquals("=> true\n", app.run("app/0/setValue/k/v1"));
        assertEquals("=> v1\n", app.run("app/0/getValue/k/def"));
        assertEquals("=> def\n", app.run("app/0/getValue/other/def"));
        assertEquals("=> null\n", app.run("app/0/getValue/other"));
        // intValue adds its argument to the stored number and answers the total: the first call
        // gives 5, then 5 + 2 gives 7, and with no argument it reads 7 back.
        assertEquals("=> 5\n", app.run("app/0/intValue/n/5"));
        assertEquals("=> 7\n", app.run("app/0/intValue/n/2"));
        assertEquals("=> 7\n", app.run("app/0/intValue/n"));

        app.run("!network wifi");
        assertEquals("=> 1\n", app.run("app/0/networkType"));
        app.run("!network mobile");
        assertEquals("=> 2\n", app.run("app/0/networkType"));
        app.run("!network none");
        assertEquals("=> 0\n", app.run("app/0/networkType"));
    }
}
