/*
 * Serves a core.zip whose page differs from the built-in one, makes the update request name
 * another project, and checks that the download is still reported while the home page stays the
 * built-in one.
 */
package com.torlerel.zpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateRefusedTest {
    @Test
    public void anUpdateForAnotherProjectIsRefused() throws Exception {
        File www = Files.createTempDirectory("www").toFile();
        // UpdateTest.zip writes a zip with one named entry. Here that entry is an index.html that
        // would show OTHER if the update were applied.
        UpdateTest.zip(new File(www, "core.zip"), "index.html", "<p>OTHER</p>");
        // the extra post makes the server answer for another project
        RuntimeEnvironment.getApplication().getSharedPreferences("com.torlerel.zpt", Context.MODE_PRIVATE).edit()
                .putString("js_update_post", "project=other").commit();
        Process server = AppRunner.server("HttpServer", "8080", www.getPath());
        try {
            AppRunner app = AppRunner.start();
            app.run("app/0/update/core/Core");
            // The hook still reports the core update, with true as its third argument.
            assertEquals("script main: app_download('core', 'update', true)\n", app.run("!wait 1500"));
            // The home page still has the built-in ZPT heading, so the refused package did not
            // replace it.
            assertTrue(app.run("main/0/navigate/app%3A%2F%2Fm%2Findex.html").contains("<h1>ZPT</h1>"));
        } finally {
            server.destroy();
        }
    }
}
