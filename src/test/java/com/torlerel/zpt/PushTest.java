/*
 * Starts a push server as a separate process and checks three things. A pushed message is posted
 * as a notification whose tap opens MainActivity. The service subscribed with a 32-hex device id
 * and the package name. After the server is replaced, a new message still arrives.
 */
package com.torlerel.zpt;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Polls every half second, seconds*2 rounds at most, so 10 seconds gives up to 20 rounds. It
     * returns the last notification text even when the wanted text never showed up.
     */
    static String waitFor(AppRunner app, String text, int seconds) throws Exception {
        String posted = "";
        for (int i = 0; i < seconds * 2 && !posted.contains(text); i++) {
            app.run("!wait 500");
            posted = app.run("!notify");
        }
        return posted;
    }

    @Test
    public void aPushedMessageBecomesANotificationThatOpensTheAppAndTheServiceReconnects() throws Exception {
        Process server = AppRunner.server("PushServer", "2016", "com.torlerel.zpt", "Hello from push");
        AppRunner app = AppRunner.start();
        String posted = waitFor(app, "Hello from push", 10);
        assertTrue(posted, posted.matches("(?s)notification: android.title=ZPT .*android.text=Hello from push .*"
                + "tap=android.intent.action.MAIN com.torlerel.zpt.MainActivity.* content=Hello from push.*\n"));
        assertTrue(posted, posted.matches("(?s).* msgid=1 .*") && posted.contains(" crdate="));
        assertTrue(AppRunner.SERVER_LOG.toString(), AppRunner.SERVER_LOG.stream().anyMatch(
                l -> l.matches("<< SUBSCRIBE\\(seq:\\d+\\) \\{\"devid\":\"[0-9a-f]{32}\", \"items\":\\[\\{\"service\":\"com.torlerel.zpt\", \"version\":\"1.0\"\\}\\]\\}")));

        // the connection drops; the service connects again to the server started in its place
        server.destroy();
        // Blocks until the old server has exited before a replacement is started on the same port
        // 2016.
        server.waitFor();
        server = AppRunner.server("PushServer", "2016", "com.torlerel.zpt", "Second message");
        try {
            // The limit here is twice the first one, since the service must reconnect before the
            // message can be delivered.
            assertTrue(waitFor(app, "Second message", 20).contains("android.text=Second message"));
        } finally {
            server.destroy();
        }
    }
}
