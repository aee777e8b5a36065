/*
 * Checks the intents the app bridge hands to other apps, read back through the runner's "!intent"
 * line of action, data, type, component and extras, and that audio from a URL or a local file
 * starts and stops.
 */
package com.torlerel.zpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HandOffTest {
    @Test
    public void intentsForOtherAppsAndAudio() throws Exception {
        AppRunner app = AppRunner.start();
        app.run("app/0/openBrowser/http%3A%2F%2Fexample.com");
        assertEquals("intent: action=android.intent.action.VIEW data=http://example.com type=null component=null\n", app.run("!intent"));
        app.run("app/0/makeCall/123");
        assertEquals("intent: action=android.intent.action.DIAL data=tel:123 type=null component=null\n", app.run("!intent"));
        // Numbers in a comma list become a semicolon list in the smsto address: 1,2 gives
        // smsto:1;2.
        app.run("app/0/sendSms/1%2C2/hello");
        assertEquals("intent: action=android.intent.action.SENDTO data=smsto:1;2 type=null component=null sms_body=hello\n",
                app.run("!intent"));
        // Several addresses leave mailto empty and go into EXTRA_EMAIL; a single address goes into
        // the data, and without a body only the subject is added.
        app.run("app/0/sendMail/a%40b.c%2Cd%40e.f/subj/body");
        String mail = app.run("!intent");
        assertTrue(mail, mail.startsWith("intent: action=android.intent.action.SENDTO data=mailto: type=null"));
        assertTrue(mail, mail.contains("android.intent.extra.EMAIL=a@b.c,d@e.f"));
        app.run("app/0/sendMail/a%40b.c/subj");
        assertEquals("intent: action=android.intent.action.SENDTO data=mailto:a@b.c type=null component=null android.intent.extra.SUBJECT=subj\n",
                app.run("!intent"));
        app.run("app/0/shareAuto/txt");
        assertTrue(app.run("!intent").contains("action=android.intent.action.CHOOSER"));
        app.run("app/0/openSetting");
        assertTrue(app.run("!intent").startsWith("intent: action=android.settings.SETTINGS"));
        app.run("app/0/playVideo/http%3A%2F%2Fx%2Fv.mp4");
        assertEquals("intent: action=android.intent.action.VIEW data=http://x/v.mp4 type=video/* component=null\n", app.run("!intent"));
        app.run("fso/0/writeFile/Updates%2Fv.mp4/x");
        // A bare name is looked up under Updates and passed as a file URI; a file that isn't there
        // answers false.
        app.run("app/0/playVideo/v.mp4");
        assertTrue(app.run("!intent").matches("(?s)intent: action=android.intent.action.VIEW data=file:///.*/zpt/Updates/v.mp4 type=video/\\*.*"));
        assertEquals("=> false\n", app.run("app/0/playVideo/missing.mp4"));

        assertEquals("=> true\n", app.run("app/0/playAudio/http%3A%2F%2Flocalhost%2Fa.mp3/1"));
        // A file URL carries the encoded absolute path of the file written above.
        assertEquals("=> true\n", app.run("app/0/playAudio/file%3A%2F%2F" + java.net.URLEncoder.encode(
                new java.io.File(cn.fensadex.common.Constant.BASE_FOLDER, "Updates/v.mp4").getPath(), "utf-8")));
        assertEquals("=> true\n", app.run("app/0/stopVoice"));
    }
}
