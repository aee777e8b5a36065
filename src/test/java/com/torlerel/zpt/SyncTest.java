/*
 * Runs SqliteSynchro against a stub sync server process. Local notes rows with negative ids go up
 * and come back with server ids and stamps, news rows come down, and pictures travel both ways.
 * Changing the member makes the rows download again. The dbi bridge creates and queries the
 * database, and the listener collects the error codes, which must all be 0.
 */
package com.torlerel.zpt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.fensadex.common.CommonTool;
import cn.fensadex.common.Constant;
import cn.fensadex.common.DbiObject;
import cn.fensadex.utility.SqliteSynchro;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Runs the query, then fetches its rows as a JSON array string through the dbi bridge. The SQL
     * is URL-encoded so its spaces and symbols fit in one path argument.
     */
    static String rows(AppRunner app, String sql) throws Exception {
        app.run("dbi/0/query/" + URLEncoder.encode(sql, "utf-8"));
        return app.run("dbi/0/fetchAll");
    }

    /**
     * Polls up to 50 times at 100 ms, about five seconds, for the file to appear. It then waits
     * 300 ms more so the work that follows the file has time to land.
     */
    static void waitFor(AppRunner app, File file) throws Exception {
        for (int i = 0; i < 50 && !file.isFile(); i++)
            app.run("!wait 100");
        app.run("!wait 300");
    }

    @Test
    public void rowsGoUpAndComeDownNewRowsGetServerIdsAndPicturesTravel() throws Exception {
        File server = Files.createTempDirectory("sync").toFile();
        // The server starts with two news rows, one with a null title, which must arrive locally
        // with the null kept.
        Files.write(new File(server, "tables.json").toPath(), "{\"news\":[{\"id\":1,\"title\":\"Hello\"},{\"id\":2,\"title\":null}]}".getBytes());
        byte[] picture = Files.readAllBytes(new File("src/main/res/drawable/finish.png").toPath());
        Files.write(new File(server, "pic.png").toPath(), picture);
        Process stub = AppRunner.server("SyncServer", "18083", server.getPath());
        try {
            AppRunner app = AppRunner.start();
            app.run("!network wifi");
            // synchro_info is keyed by member and kindof. notes gets one local row with id -1, and
            // news gets one stale row whose title the download must replace.
            app.run("dbi/0/execute/" + URLEncoder.encode("create table synchro_info (member integer, kindof text, lastime integer, primary key (member, kindof));\n"
                    + "create table notes (id integer primary key, text text, updated integer);\n"
                    + "create table news (id integer primary key, title text, updated integer);\n"
                    + "insert into notes values (-1, 'mine', 0);\ninsert into news values (1, 'old', 0);", "utf-8"));
            // notes is configured as type update, which goes both up and down here; news is
            // download only.
            SqliteSynchro sync = new SqliteSynchro(DbiObject.shared().getHandle(), new JSONObject("{\"server\":\"localhost:18083\",\"tables\":["
                    + "{\"table\":\"notes\",\"type\":\"update\"},{\"table\":\"news\",\"type\":\"download\"}]}"), CommonTool.appContext());
            List<Integer> errcodes = new CopyOnWriteArrayList<Integer>();
            sync.setListener(errcodes::add);
            // Setting the member starts the first sync in the background; it ends with pic.png
            // copied into Pictures, so the wait is on that file.
            assertTrue(sync.setMember(7, "cookie"));
            waitFor(app, new File(Constant.BASE_FOLDER, "Pictures/pic.png"));
            assertEquals("[0]", errcodes.toString());
            // The local row -1 came back as 1001 with stamp 3. The news rows got stamps 1 and 2,
            // and Hello replaced old.
            assertEquals("=> [{\"id\":1001,\"text\":\"mine\",\"updated\":3}]\n", rows(app, "select * from notes"));
            assertEquals("=> [{\"id\":1,\"title\":\"Hello\",\"updated\":1},{\"id\":2,\"title\":null,\"updated\":2}]\n", rows(app, "select * from news"));
            assertArrayEquals(picture, Files.readAllBytes(new File(Constant.BASE_FOLDER, "Pictures/pic.png").toPath()));

            // a changed row goes up and is stamped; a picture goes up
            app.run("dbi/0/execute/" + URLEncoder.encode("update notes set text = 'edited', updated = 0 where id = 1001", "utf-8"));
            sync.startTables("notes");
            app.run("!wait 1000");
            assertEquals("=> [{\"id\":1001,\"text\":\"edited\",\"updated\":4}]\n", rows(app, "select * from notes"));
            Files.write(new File(Constant.BASE_FOLDER, "Pictures/up.png").toPath(), picture);
            // OnResource uploads the local picture; the stub stores it in its own folder, so the
            // wait is on the server's copy.
            sync.OnResource("Pictures/up.png", SqliteSynchro.RESOURCE_IMAGE);
            waitFor(app, new File(server, "up.png"));
            assertArrayEquals(picture, Files.readAllBytes(new File(server, "up.png").toPath()));
            assertEquals("[0, 0]", errcodes.toString());

            // another user without stamps gets every row again
            app.run("dbi/0/execute/delete from news");
            assertTrue(sync.setMember(8, "cookie"));
            app.run("!wait 1000");
            // A count of 2 shows that both server rows were fetched again into the emptied table
            // under member 8.
            assertEquals("=> 2\n", app.run("dbi/0/getval/select count(*) from news"));
        } finally {
            stub.destroy();
        }
    }
}
