package com.torlerel.zpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FetchUrlTest {
    @Test
    public void getPostUploadCacheCleanAndRefusal() throws Exception {
        File www = Files.createTempDirectory("www").toFile();
        Files.write(new File(www, "hello.txt").toPath(), "hello file".getBytes());
        Process server = AppRunner.server("HttpServer", "18080", www.getPath());
        try {
            AppRunner app = AppRunner.start();
            String base = "http%3A%2F%2Flocalhost%3A18080%2F";
            assertTrue(app.run("app/12/fetchUrl/" + base + "hello.txt").endsWith("app._result(12,\"hello file\\n\")\n"));
            assertTrue(app.run("app/13/fetchUrl/" + base + "echo/a%3D1%26b%3D%E4%B8%AD")
                    .endsWith("app._result(13,\"a=1&b=%E4%B8%AD\\n\")\n"));
            // a JSON post, not cached (cache_time 0): the server echoes the form
            assertTrue(app.run("app/14/fetchUrl/" + base + "echo/%7B%22x%22%3A%22y%22%2C%22cache_time%22%3A0%7D")
                    .endsWith("app._result(14,\"x=y\\n\")\n"));
            // the one-day cache: the file changed on the server, the app answers the cached copy
            Files.write(new File(www, "hello.txt").toPath(), "changed".getBytes());
            assertTrue(app.run("app/15/fetchUrl/" + base + "hello.txt").endsWith("app._result(15,\"hello file\\n\")\n"));
            // cleanCache empties Caches/ and keeps the folder: the next fetch asks the server again
            assertEquals("=> true\n", app.run("app/0/cleanCache"));
            assertEquals("=> []\n", app.run("fso/0/listDir/Caches"));
            assertTrue(app.run("app/18/fetchUrl/" + base + "hello.txt").endsWith("app._result(18,\"changed\\n\")\n"));
            // another form body is sent, not answered from the cache; "false" turns the cache off
            assertTrue(app.run("app/19/fetchUrl/" + base + "echo/a%3D2").endsWith("app._result(19,\"a=2\\n\")\n"));
            Files.write(new File(www, "hello.txt").toPath(), "again".getBytes());
            assertTrue(app.run("app/20/fetchUrl/" + base + "hello.txt/false").endsWith("app._result(20,\"again\\n\")\n"));
            // a multipart upload of a file under the app folder
            app.run("fso/0/writeFile/Updates%2Fup.txt/UPLOADED");
            String up = app.run("app/16/fetchUrl/" + base + "echo/%7B%22a%22%3A%221%22%2C%22cache_time%22%3A0%7D/"
                    + "%7B%22f%22%3A%22up.txt%22%7D");
            assertTrue(up, up.contains("name=\\\"a\\\"\\n\\n1\\n"));
            assertTrue(up, up.contains("name=\\\"f\\\"; filename=\\\"up.txt\\\"\\nContent-Type: text/plain\\n\\nUPLOADED\\n"));
            // form pairs go with the files as fields
            up = app.run("app/21/fetchUrl/" + base + "echo/a%3D1/f%3Dup.txt");
            assertTrue(up, up.contains("name=\\\"a\\\"\\n\\n1\\n") && up.contains("filename=\\\"up.txt\\\"") && !up.contains("name=\\\"f\\\"\\n"));
            assertEquals("=> false\n", app.run("app/0/fetchUrl/file%3A%2F%2F%2Fdata%2Fx"));
            assertTrue(app.run("app/17/fetchUrl/" + base + "missing").endsWith("app._result(17,\"Status code: 404\")\n"));
        } finally {
            server.destroy();
        }
    }
}
