/*
 * Checks that pictures from the camera and from the picker become new JPEG files under Pictures in
 * the app folder, scaled as the JSON options ask, and that the page hears a relative path, an
 * absolute path or an error through app._result. The runner's "!result" command delivers the
 * activity result: -1 is Activity.RESULT_OK, optionally followed by the picked file's URI.
 */
package com.torlerel.zpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import android.graphics.BitmapFactory;
import cn.fensadex.common.Constant;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    @Test
    public void takenAndPickedPicturesAreCopiedOrScaledIntoPictures() throws Exception {
        AppRunner app = AppRunner.start();
        assertEquals("=> null\n", app.run("app/17/takeImage/%7B%22width%22%3A32%7D"));
        String taken = app.run("!result -1");
        assertTrue(taken, taken.matches("script main: app._result\\(17,\"Pictures/[-0-9a-f]+\\.jpg\"\\)\n"));
        // The answer quotes a path relative to BASE_FOLDER; the text between the quotes locates
        // the scaled file, 32 pixels wide.
        File scaled = new File(Constant.BASE_FOLDER, taken.substring(taken.indexOf('"') + 1, taken.lastIndexOf('"')));
        assertEquals(32, BitmapFactory.decodeFile(scaled.getPath()).getWidth());

        app.run("app/18/pickImage/%7B%22thumbnail%22%3A%7B%22width%22%3A16%7D%7D");
        String picked = app.run("!result -1 file://" + scaled.getPath());
        String path = picked.substring(picked.indexOf('"') + 1, picked.lastIndexOf('"'));
        assertTrue(picked, path.startsWith("Pictures/") && !path.equals(taken));
        assertEquals(32, BitmapFactory.decodeFile(new File(Constant.BASE_FOLDER, path).getPath()).getWidth());
        // The thumbnail is saved beside the picture with the same name and a .png ending, 16
        // pixels wide.
        File thumb = new File(Constant.BASE_FOLDER, path.replace(".jpg", ".png"));
        assertEquals(16, BitmapFactory.decodeFile(thumb.getPath()).getWidth());

        app.run("app/19/takePhoto/%7B%22returnFile%22%3Atrue%7D");
        // returnFile true answers an absolute path, unquoted in the script call.
        assertTrue(app.run("!result -1").matches("script main: app._result\\(19,/.*/zpt/Pictures/.*\\.jpg\\)\n"));

        // without a Pictures folder the copy fails and the page is told so
        java.nio.file.Files.copy(scaled.toPath(), new File(Constant.BASE_FOLDER, "Updates/p.jpg").toPath());
        // Removing Pictures leaves the copy no folder to write to; the error names the generated
        // file.
        app.run("fso/0/removeDir/Pictures/1");
        app.run("app/20/pickImage");
        String failed = app.run("!result -1 file://" + new File(Constant.BASE_FOLDER, "Updates/p.jpg").getPath());
        assertTrue(failed, failed.matches("script main: app._result\\(20,\"cannot write [-0-9a-f]+\\.jpg\"\\)\n"));
    }
}
