/*
 * Checks the bridge's ways of answering: a result returned at once, a null return followed by a
 * script call to app._result carrying the callback id, and error text for an unknown object or a
 * path with no method.
 */
package com.torlerel.zpt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    @Test
    public void answersAtOnceThroughTheCallbackOrNotFound() throws Exception {
        AppRunner app = AppRunner.start();
        assertEquals("=> 900150983cd24fb0d6963f7d28e17f72\n", app.run("app/0/md5/abc"));
        assertEquals("=> null\nscript main: app._result(11,\"YWJj\")\n", app.run("app/11/base64/abc"));
        assertEquals("=> nosuch not found\n", app.run("nosuch/0/x"));
        assertEquals("=> procotol error\n", app.run("app/0"));
    }
}
