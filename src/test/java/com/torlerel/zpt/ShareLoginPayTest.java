/*
 * Runs the bridge's shareWith, loginWith and payWith calls against named plugins. Email and
 * message shares fire a send intent and answer true. The WeChat plugins answer failure because
 * WeChat is not installed. Unknown plugins and short calls give error text or void rather than
 * throwing.
 */
package com.torlerel.zpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareLoginPayTest {
    @Test
    public void sharesAnswerTheirResultAndWechatAnswersNotInstalled() throws Exception {
        AppRunner app = AppRunner.start();
        // The call itself returns null; the result comes later as a script callback carrying the
        // same id, 19.
        assertEquals("=> null\nscript main: app._result(19,true)\n", app.run("app/19/shareWith/SendEmail/hello"));
        assertEquals("intent: action=android.intent.action.SEND data=null type=plain/text component=null android.intent.extra.TEXT=hello\n",
                app.run("!intent"));
        app.run("fso/0/writeFile/Updates%2Fa.png/x"); // an updated file is attached from Updates/
        // The argument is URL-encoded JSON, {"text":"t","image":"a.png"}, so the share carries an
        // image type and the file's path under Updates.
        assertEquals("=> null\nscript main: app._result(20,true)\n",
                app.run("app/20/shareWith/SendMessage/%7B%22text%22%3A%22t%22%2C%22image%22%3A%22a.png%22%7D"));
        String shared = app.run("!intent");
        assertTrue(shared, shared.contains("type=image/*") && shared.contains("/Updates/a.png"));
        // A session share answers false and shows the not-installed toast; a timeline share also
        // answers false, and no toast is checked for it.
        assertEquals("=> null\nscript main: app._result(21,false)\n", app.run("app/21/shareWith/WechatSession/hello"));
        assertEquals("toast: WeChat is not installed\n", app.run("!toast"));
        assertEquals("=> null\nscript main: app._result(22,false)\n", app.run("app/22/shareWith/WechatTimeline/hello"));
        // An unknown plugin name answers error text naming the function and the plugin instead of
        // a boolean.
        assertEquals("=> null\nscript main: app._result(23,\"shareWith: Nope not found\")\n", app.run("app/23/shareWith/Nope/hello"));
        // allPlugins returns the plugin names as quoted JSON strings, so each of the five must
        // appear with its quotes.
        String all = app.run("app/0/allPlugins");
        for (String name : new String[] { "SendEmail", "SendMessage", "WechatSession", "WechatTimeline", "WechatPay" })
            assertTrue(all, all.contains("\"" + name + "\""));

        assertEquals("=> null\nscript main: app._result(24,\"WeChat is not installed\")\n", app.run("app/24/loginWith/WechatSession"));
        // The order decides which error comes back. A full order with appid wxzpt and a partnerid
        // reaches the not-installed check. An order for appid other with no partnerid reports the
        // merchant as unset. An empty order reports the missing prepay id.
        assertEquals("=> null\nscript main: app._result(25,\"WeChat is not installed\")\n",
                app.run("app/25/payWith/WechatPay/%7B%22prepayid%22%3A%221%22%2C%22appid%22%3A%22wxzpt%22%2C%22partnerid%22%3A%22zpt%22%7D"));
        assertEquals("=> null\nscript main: app._result(26,\"The WeChat merchant is not set\")\n",
                app.run("app/26/payWith/WechatPay/%7B%22prepayid%22%3A%221%22%2C%22appid%22%3A%22other%22%7D"));
        assertEquals("=> null\nscript main: app._result(27,\"The order has no prepay id\")\n", app.run("app/27/payWith/WechatPay/%7B%7D"));
        assertEquals("=> null\nscript main: app._result(28,\"loginWith: Nope not found\")\n", app.run("app/28/loginWith/Nope"));
        assertEquals("=> null\nscript main: app._result(29,\"payWith: Nope not found\")\n", app.run("app/29/payWith/Nope/%7B%7D"));

        // harmless mistakes: too few arguments or an unknown function
        assertEquals("=> void\n", app.run("app/0/md5"));
        assertEquals("=> void\n", app.run("app/0/nosuchfunc"));
        // When a callback id is given, the void from a call with too few arguments is sent back as
        // the string void.
        assertEquals("=> null\nscript main: app._result(30,\"void\")\n", app.run("app/30/setValue/onlyone"));
    }
}
