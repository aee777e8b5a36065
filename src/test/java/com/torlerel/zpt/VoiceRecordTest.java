/*
 * Drives the voice-record dialog through the runner's commands, one request number per script
 * call. Holding the record button is expected to animate the volume image, and releasing it shows
 * ok. Play swaps in the stop icon, and ok answers the request with a new .aac path under Pictures.
 * A second recording is cancelled with back, and a third gets a different file name. Finally the
 * codec is used directly to check that reset allows another recording with a fresh output file.
 */
package com.torlerel.zpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import cn.fensadex.common.Constant;
import cn.fensadex.common.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecordTest {
    @Test
    public void recordPlayAndSendThenCancelThenRecordAgain() throws Exception {
        AppRunner app = AppRunner.start();
        app.run("app/41/startRecord");
        assertEquals("dialog: showing\n", app.run("!dialog"));
        app.run("!touch record down");
        // The button is held for 1200 ms before the volume image is expected to show its wave_4
        // frame.
        app.run("!wait 1200");
        ImageView volume = (ImageView) app.view("volume");
        assertEquals(R.drawable.wave_4, shadowOf(volume.getDrawable()).getCreatedFromResId());
        app.run("!touch record up");
        assertEquals(View.VISIBLE, app.view("ok").getVisibility());
        app.run("!click play");
        assertEquals(R.drawable.ic_media_stop, shadowOf(((ImageView) app.view("play")).getDrawable()).getCreatedFromResId());
        String first = app.run("!click ok");
        assertTrue(first, first.matches("script main: app._result\\(41,\"Pictures/[-0-9a-f]+\\.aac\"\\)\n"));
        // The path lies between the first and last quote; for example,
        // app._result(41,"Pictures/ab-12.aac") gives Pictures/ab-12.aac.
        String path = first.substring(first.indexOf('"') + 1, first.lastIndexOf('"'));
        // More than 1024 bytes shows that real audio was written, not just an empty file.
        assertTrue(new File(Constant.BASE_FOLDER, path).length() > 1024);

        app.run("app/42/startRecord");
        app.run("!touch record down");
        app.run("!touch record up");
        // The lookbehind splits after each newline and keeps it, so [0] is the first output line
        // with its newline; later lines from back are ignored.
        assertEquals("script main: app._result(42,\"canceled\")\n", app.run("!back").split("(?<=\n)")[0]);

        app.run("app/43/startRecord");
        app.run("!touch record down");
        app.run("!touch record up");
        String second = app.run("!click ok");
        String path2 = second.substring(second.indexOf('"') + 1, second.lastIndexOf('"'));
        assertNotEquals(path, path2);
        assertTrue(new File(Constant.BASE_FOLDER, path2).length() > 1024);
        // stopRecord returns null to the caller and is expected to answer request 44 with the same
        // file that request 43 just received.
        assertEquals("=> null\nscript main: app._result(44,\"" + path2 + "\")\n", app.run("app/44/stopRecord"));

        // a reset codec records again, under a new name
        cn.fensadex.common.AndroidCodec codec = new cn.fensadex.common.AndroidCodec();
        assertTrue(codec.startRecord());
        codec.stopRecord();
        String one = codec.getOutputFile();
        codec.reset();
        assertTrue(codec.startRecord());
        // The output file stays null between startRecord and stopRecord, even though a file was
        // named before the reset.
        assertEquals(null, codec.getOutputFile()); // not stopped yet
        codec.stopRecord();
        assertTrue(codec.getOutputFile() != null && !codec.getOutputFile().equals(one));
    }
}
