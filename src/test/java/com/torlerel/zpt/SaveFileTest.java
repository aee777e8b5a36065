/*
 * Checks the fso saveFile bridge against a local HTTP server. A named download lands under
 * Updates, a zip is unpacked into its target folder, a missing URL fails, a nameless image goes to
 * the gallery, and a name already queued is refused.
 */
package com.torlerel.zpt;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaveFileTest {
    @Test
    public void downloadsIntoTheNamedFileAndUnpacksZips() throws Exception {
        File www = Files.createTempDirectory("www").toFile();
        Files.write(new File(www, "hello.txt").toPath(), "hello file".getBytes());
        UpdateTest.zip(new File(www, "pack.zip"), "sub/inner.txt", "inner");
        Files.write(new File(www, "pic.png").toPath(), Files.readAllBytes(new File("src/main/res/drawable/finish.png").toPath()));
        Process server = AppRunner.server("HttpServer", "18081", www.getPath());
        try {
            AppRunner app = AppRunner.start();
            // The URL is passed percent-encoded so its colon and slashes stay inside one path
            // argument of the bridge call.
            String base = "http%3A%2F%2Flocalhost%3A18081%2F";
            assertEquals("=> null\nscript main: fso._result(21,true)\n", app.run("fso/21/saveFile/dl.txt/" + base + "hello.txt"));
            // The name dl.txt is saved relative to Updates, so it is read back as Updates/dl.txt.
            assertEquals("=> hello file\n", app.run("fso/0/readFile/Updates%2Fdl.txt"));
            app.run("fso/0/makeDir/Updates%2Fpk");
            // The zip is unpacked into pk rather than stored, so its entry sub/inner.txt can be
            // read back under pk.
            assertEquals("=> null\nscript main: fso._result(22,true)\n", app.run("fso/22/saveFile/pk%2Fpack.zip/" + base + "pack.zip"));
            assertEquals("=> inner\n", app.run("fso/0/readFile/pk%2Fsub%2Finner.txt"));
            // The server has no file named missing, so callback 23 answers false.
            assertEquals("=> null\nscript main: fso._result(23,false)\n", app.run("fso/23/saveFile/x.txt/" + base + "missing"));
            // with no name an image goes into the gallery
            assertEquals("=> null\nscript main: fso._result(25,true)\n", app.run("fso/25/saveFile//" + base + "pic.png"));
            // The gallery stub records where the image was stored; decoding that file gives the
            // 32-pixel width of the source drawable.
            assertEquals(32, android.graphics.BitmapFactory.decodeFile(AppRunner.Gallery.IMAGES.get(0).getPath()).getWidth());
            // With no name, a download that is not an image answers false.
            assertEquals("=> null\nscript main: fso._result(26,false)\n", app.run("fso/26/saveFile//" + base + "hello.txt"));
            // a name already in the download queue (a repeating update check) is refused at once
            app.run("app/0/update/queued/Queued/1");
            assertEquals("=> null\nscript main: fso._result(24,false)\n", app.run("fso/24/saveFile/queued/" + base + "hello.txt"));
        } finally {
            server.destroy();
        }
    }
}
