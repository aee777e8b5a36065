/*
 * Drives the app's update path end to end under Robolectric against a local HTTP server that
 * serves a temporary folder of zips. A check for "core" is expected to download the newer zip, run
 * its update.sql, record the version and the zip's time, and serve its index.html before the
 * built-in pages. Later phases reuse the same running app and stored preferences, so their order
 * matters: a second check finds nothing newer, a repeating check stays queued, and toggling WiFi
 * twice yields only one upgrade request.
 */
package com.torlerel.zpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import cn.fensadex.common.CommonTool;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Entries alternate name and content, so an odd count throws ArrayIndexOutOfBoundsException
     * when reading the content of the last name.
     */
    static void zip(File file, String... entries) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes("utf-8"));
            }
        }
    }

    @Test
    public void aNewerZipIsUnpackedItsSqlRunAndItsPagesServedFirst() throws Exception {
        File www = Files.createTempDirectory("www").toFile();
        zip(new File(www, "core.zip"), "update.sql", "-- version: 20261218\ncreate table news (id integer);\n",
                "index.html", "<p>UPDATED</p>");
        // The expected stored time is the zip's modification time in whole seconds; for example,
        // 1700000000123 ms gives 1700000000.
        long updated = new File(www, "core.zip").lastModified() / 1000;
        zip(new File(www, "repeat.zip"), "repeat.txt", "r");
        // The server runs as a separate process, and the finally block destroys it even when an
        // assertion fails.
        Process server = AppRunner.server("HttpServer", "8080", www.getPath());
        try {
            AppRunner app = AppRunner.start();
            assertEquals("=> void\n", app.run("app/0/update/core/Core"));
            assertEquals("script main: app_download('core', 'update', false)\n", app.run("!wait 1500"));
            // A count of 0 only succeeds if the news table exists, which proves update.sql was
            // executed.
            assertEquals("=> 0\n", app.run("dbi/0/getval/select count(*) from news"));
            SharedPreferences config = CommonTool.getSharedPreferences();
            // The expected value is the number in the version header line at the top of
            // update.sql.
            assertEquals(20261218, config.getInt("version", 0));
            assertEquals(updated, config.getInt("lastime_core", 0));
            assertTrue(app.run("main/0/navigate/app%3A%2F%2Fm%2Findex.html").contains("-> 200 text/html 14 bytes\n<p>UPDATED</p>\n"));

            // nothing newer: the check ends quietly
            app.run("app/0/update/core/Core");
            assertEquals("", app.run("!wait 1000"));

            // a repeating check runs at once and stays queued as repeating
            app.run("app/0/update/repeat/Repeat/1");
            app.run("!wait 1000");
            assertEquals("r", new String(Files.readAllBytes(new File(cn.fensadex.common.Constant.BASE_FOLDER, "Updates/repeat.txt").toPath())));
            // The regex needs status 3 and repeat 1 inside the stored downloads JSON. The first
            // argument shows the actual string when it fails.
            assertTrue(config.getString("downloads", ""), config.getString("downloads", "").matches(".*\"name\": \"repeat\".*\"status\": 3, \"repeat\": 1.*"));

            // WiFi turns on: "critical" is checked once per js_update_time period
            int before = AppRunner.SERVER_LOG.size();
            app.run("!network wifi");
            app.run("!wait 500");
            app.run("!network none");
            // Turning WiFi on a second time within the same period must not post again, so exactly
            // one POST is expected.
            app.run("!network wifi");
            app.run("!wait 500");
            long checks = AppRunner.SERVER_LOG.subList(before, AppRunner.SERVER_LOG.size()).stream()
                    .filter(l -> l.startsWith("POST /upgrade.php")).count();
            assertEquals(1, checks);
        } finally {
            server.destroy();
        }
    }
}
