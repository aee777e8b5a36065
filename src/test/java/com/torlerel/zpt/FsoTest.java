/*
 * Checks the fso bridge object's file operations on paths relative to the app folder, then that a
 * path climbing out with ../ gets null or false from read, write and delete and leaves a temporary
 * file elsewhere in place.
 */
package com.torlerel.zpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FsoTest {
    @Test
    public void filesInsideTheAppFolder() throws Exception {
        AppRunner app = AppRunner.start();
        assertEquals("=> true\n", app.run("fso/0/makeDir/a/a%2Fb"));
        assertEquals("=> true\n", app.run("fso/0/writeFile/a%2Fx.txt/hello"));
        // With base64 the text is decoded before writing, so a plain read gives hello; reading
        // x.txt as base64 gives its encoding plus a line break.
        assertEquals("=> true\n", app.run("fso/0/writeFile/a%2Fy.bin/aGVsbG8%3D/base64"));
        assertEquals("=> hello\n", app.run("fso/0/readFile/a%2Fy.bin"));
        assertEquals("=> aGVsbG8=\n\n", app.run("fso/0/readFile/a%2Fx.txt/base64"));
        assertEquals("=> [\"x.txt\"]\n", app.run("fso/0/listDir/a/suffix%3D.txt"));
        assertEquals("=> [\"a/y.bin\"]\n", app.run("fso/0/listDir/a/%7B%22prefix%22%3A%22y%22%2C%22style%22%3A1%7D"));
        // y.bin contains a b yet is left out, so the pattern must match the whole name; only the
        // folder b does.
        assertEquals("=> [\"b\"]\n", app.run("fso/0/listDir/a/regex%3D%5Ba-c%5D"));
        // size 5 is the length of hello.
        assertTrue(app.run("fso/0/fileInfo/a%2Fx.txt").matches("=> \\{stamp: \\d+, size: 5, type: \"file\"\\}\n"));
        assertEquals("=> true\n", app.run("fso/0/isFile/a%2Fx.txt"));
        assertEquals("=> true\n", app.run("fso/0/isDir/a"));
        assertEquals("=> false\n", app.run("fso/0/isExist/nope"));
        // touch creates an empty file with the given stamp.
        assertEquals("=> true\n", app.run("fso/0/touch/a%2Fz.txt/1000000"));
        assertEquals("=> {stamp: 1000000, size: 0, type: \"file\"}\n", app.run("fso/0/fileInfo/a%2Fz.txt"));
        assertEquals("=> true\n", app.run("fso/0/copyFile/a%2Fx.txt/a%2Fb%2Fc.txt"));
        assertEquals("=> true\n", app.run("fso/0/moveFile/a%2Fb%2Fc.txt/a%2Fd.txt"));
        assertEquals("=> hello\n", app.run("fso/0/readFile/a%2Fd.txt"));
        assertEquals("=> true\n", app.run("fso/0/deleteFile/a%2Fd.txt"));
        assertEquals("=> false\n", app.run("fso/0/isExist/a%2Fd.txt"));
        assertEquals("=> true\n", app.run("fso/0/clearDir/a"));
        assertEquals("=> []\n", app.run("fso/0/listDir/a"));
        assertEquals("=> true\n", app.run("fso/0/removeDir/a"));
        assertEquals("=> false\n", app.run("fso/0/isExist/a"));

        File outside = Files.createTempFile("outside", ".txt").toFile();
        // Ten ../ steps and then the temp file's absolute path, with its slashes encoded.
        String up = "..%2F..%2F..%2F..%2F..%2F..%2F..%2F..%2F..%2F.." + outside.getPath().replace("/", "%2F");
        assertEquals("=> null\n", app.run("fso/0/readFile/" + up));
        assertEquals("=> false\n", app.run("fso/0/writeFile/" + up + "/x"));
        assertEquals("=> false\n", app.run("fso/0/deleteFile/" + up));
        assertTrue(outside.isFile());
    }
}
