/*
 * Runs a real download against a slow local HTTP server and checks the download screen's list: a
 * tap pauses and resumes the task, the resumed request asks for the rest with a Range header so
 * the file ends at full size, and a long press on a finished repeating check downloads it again. A
 * second server process from AppRunner on port 8080 takes that check's request, counted through
 * AppRunner.SERVER_LOG.
 */
package com.torlerel.zpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import cn.fensadex.common.CommonTool;
import cn.fensadex.common.DownloadManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadScreenTest {
    /**
     * Depth-first search for the first ListView under a view, or null when there is none.
     */
    static ListView find(android.view.View v) {
        if (v instanceof ListView)
            return (ListView) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView l = find(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null)
                    return l;
            }
        return null;
    }

    @Test
    public void theListPausesResumesRetriesAndRemovesTasks() throws Exception {
        // a slow file: 100 KB in pieces of 2 KB, 40 ms apart; a range asks for the rest
        java.util.List<String> ranges = new java.util.concurrent.CopyOnWriteArrayList<String>();
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18082), 4);
        slow.createContext("/", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            // "bytes=" is six characters, so the text up to the dash is the start:
            // "bytes=40960-102400" gives 40960 and a 206 reply of 61440 bytes.
            int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.indexOf('-')));
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(range == null ? 200 : 206, 102400 - from);
            // A pause closes the connection mid-write; the catch just ends this reply.
            try (OutputStream os = ex.getResponseBody()) {
                // 50 pieces 40 ms apart take about 2 seconds, which the later 4000 ms wait covers.
                for (int sent = from; sent < 102400; sent += 2048) {
                    os.write(new byte[Math.min(2048, 102400 - sent)]);
                    os.flush();
                    Thread.sleep(40);
                }
            } catch (Exception e) {
            }
        });
        // A thread per request, so a reply still blocked in its sleeps doesn't hold up the resumed
        // request.
        slow.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        slow.start();
        Process server = AppRunner.server("HttpServer", "8080", Files.createTempDirectory("www").toString());
        try {
            AppRunner app = AppRunner.start();
            app.run("fso/0/saveFile/big.bin/http%3A%2F%2Flocalhost%3A18082%2Fbig.bin");
            assertEquals("=> true\n", app.run("app/0/showDownload"));
            String screen = app.run("!activity");
            assertTrue(screen, screen.matches("activity: cn.fensadex.common.DownloadManager\\$DownloadActivity \\[Back\\] \\[Downloads\\] \\[big.bin\\] \\[.*\\]\n"));
            assertEquals("=> true\n", app.run("app/0/isDownloading/big.bin"));

            ListView list = find(app.front().getWindow().getDecorView());
            // A tap on the first row pauses it: the task stays listed but is no longer
            // downloading.
            list.performItemClick(list.getChildAt(0), 0, 0);
            app.run("!wait 300");
            assertEquals("=> false\n", app.run("app/0/isDownloading/big.bin"));
            assertEquals(1, DownloadManager.shared().getCount());
            list.performItemClick(list.getChildAt(0), 0, 0);
            app.run("!wait 200");
            assertEquals("=> true\n", app.run("app/0/isDownloading/big.bin"));
            app.run("!wait 4000");
            assertEquals(102400, new java.io.File(cn.fensadex.common.Constant.BASE_FOLDER, "Updates/big.bin").length());
            // Exactly two requests: the first without a Range header, recorded as "null", and the
            // resumed one from a nonzero offset.
            assertTrue(ranges.toString(), ranges.size() == 2 && ranges.get(1).matches("bytes=[1-9][0-9]*-102400"));
            // A finished task leaves the list.
            assertEquals(0, DownloadManager.shared().getCount());

            // a finished repeating check offers to download again
            app.run("app/0/update/rep/Rep/1");
            app.run("!wait 500");
            app.run("!wait 200");
            // A long press on the finished check asks to download again; answering ok adds one
            // entry to the server log.
            list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
            assertTrue(app.run("!dialog").contains("[Download again?]"));
            int posts = AppRunner.SERVER_LOG.size();
            app.run("!dialog ok");
            app.run("!wait 500");
            assertEquals(posts + 1, AppRunner.SERVER_LOG.size());
            // The task is kept as JSON in the "downloads" shared preference until removed; a
            // second removal answers false.
            assertTrue(CommonTool.getSharedPreferences().getString("downloads", "").contains("\"name\": \"rep\""));
            assertEquals("=> true\n", app.run("app/0/removeDownload/rep"));
            assertEquals("=> false\n", app.run("app/0/removeDownload/rep"));
            assertEquals(0, DownloadManager.shared().getCount());

            app.run("!back");
            // Opened with a page, the screen lists a Settings entry between Back and Downloads.
            assertEquals("=> true\n", app.run("app/0/showDownload/settings.html"));
            assertTrue(app.run("!activity").contains("[Back] [Settings] [Downloads]"));
        } finally {
            slow.stop(0);
            server.destroy();
        }
    }
}
