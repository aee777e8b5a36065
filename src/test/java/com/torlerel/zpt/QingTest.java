/*
 * Serves a zip package from a temporary folder over a local HTTP server and takes a sub-app
 * through the qing bridge: absent, downloaded and installed, listed, its database visible to dbi,
 * given a launcher shortcut, started, then uninstalled.
 */
package com.torlerel.zpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QingTest {
    @Test
    public void installListStartIconAndUninstallASubApp() throws Exception {
        File www = Files.createTempDirectory("www").toFile();
        // The package holds a page, a database file and a real PNG icon copied from the app's
        // drawables; the other two entries hold only their own names as bytes.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(www, "demo.zip")))) {
            for (String name : new String[] { "index.html", "demo.db", "icon48.png" }) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.equals("icon48.png") ? Files.readAllBytes(new File("src/main/res/drawable/ic_launcher.png").toPath()) : name.getBytes());
            }
        }
        // The server serves www on port 8080 and is destroyed in finally, so it never outlives the
        // test.
        Process server = AppRunner.server("HttpServer", "8080", www.getPath());
        try {
            AppRunner app = AppRunner.start();
            assertEquals("=> false\n", app.run("qing/0/hasInstalled/demo"));
            // Install answers callback 61 with true at once; the download finishes later and calls
            // the page's app_download hook, which the wait picks up.
            assertTrue(app.run("qing/61/install/demo/Demo").endsWith("qing._result(61,true)\n"));
            assertEquals("script main: app_download('demo', 'install', false)\n", app.run("!wait 1500"));
            assertEquals("=> true\n", app.run("qing/0/hasInstalled/demo"));
            assertEquals("=> true\n", app.run("qing/0/isQing/demo"));
            assertEquals("=> false\n", app.run("qing/0/isQing/other"));
            assertEquals("=> [\"demo\"]\n", app.run("qing/0/listInstalled"));
            // Installing also makes the package's database known to dbi under the same name.
            assertEquals("=> true\n", app.run("dbi/0/exists/demo"));
            assertEquals("=> true\n", app.run("qing/0/createIcon/demo/Demo App"));
            // The shortcut request is recorded as an intent whose extras carry the app name and
            // the label passed to createIcon.
            String icon = app.run("!intent");
            assertTrue(icon, icon.startsWith("intent: action=com.android.launcher.action.INSTALL_SHORTCUT"));
            assertTrue(icon, icon.contains("Bundle[{appname=demo}]") && icon.contains("android.intent.extra.shortcut.NAME=Demo App"));
            assertTrue(app.run("qing/0/start/demo").matches("(?s)=> true\npage main: file:///.*/zpt/demo/index.html.*"));
            assertEquals("=> true\n", app.run("qing/0/uninstall/demo"));
            // Once uninstalled, start answers false and opens no page.
            assertEquals("=> false\n", app.run("qing/0/start/demo"));
            assertEquals("=> []\n", app.run("qing/0/listInstalled"));
        } finally {
            server.destroy();
        }
    }
}
