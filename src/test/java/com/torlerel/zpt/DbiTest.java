/*
 * Exercises the dbi bridge object on the app's default database, zpt: statements, multi-line
 * scripts, cursor reads, JSON-driven insert, replace, update and delete, explicit transactions,
 * error text, and name checks on open. The cursor is shared state: query sets it, moveNext and
 * fetchRow advance it, and the getters read the current row, so these calls depend on their order.
 */
package com.torlerel.zpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DbiTest {
    @Test
    public void theAppDatabaseAnswersStatementsQueriesAndJsonEdits() throws Exception {
        AppRunner app = AppRunner.start();
        assertEquals("=> zpt\n", app.run("dbi/0/dbname"));
        assertEquals("=> true\n", app.run("dbi/0/exists/zpt"));
        // execute answers the rows changed: 0 for the table creation, 1 for a single insert.
        assertEquals("=> 0\n", app.run("dbi/0/execute/create table t (id integer primary key, name text, v real)"));
        assertEquals("=> 1\n", app.run("dbi/0/execute/insert into t (name, v) values ('a', 1.5)/1"));
        // several statements, each ending a line, run in one transaction
        assertEquals("=> 2\n", app.run("dbi/0/execute/insert into t (name, v) values ('b', 2);%0Ainsert into t (name, v) values ('c', 3);"));
        // The bad second line fails the script with -1 and undoes its first insert, so the count
        // stays at a, b and c: 3.
        assertEquals("=> -1\n", app.run("dbi/0/execute/insert into t (name) values ('d');%0Abogus;"));
        assertEquals("=> 3\n", app.run("dbi/0/getval/select count(*) from t"));

        // The trailing 2 and 1 make the first row read id 2, and after id 3 fetchRow finds no more
        // rows.
        assertEquals("=> true\n", app.run("dbi/0/query/select * from t order by id/2/1"));
        assertEquals("=> 3\n", app.run("dbi/0/fields"));
        assertEquals("=> true\n", app.run("dbi/0/moveNext"));
        assertEquals("=> 2\n", app.run("dbi/0/getInt/0"));
        assertEquals("=> b\n", app.run("dbi/0/getString/1"));
        // Reals are written with four decimals: 2 reads as 2.0000, in getRow as well.
        assertEquals("=> 2.0000\n", app.run("dbi/0/getDouble/2"));
        assertEquals("=> name\n", app.run("dbi/0/getName/1"));
        assertEquals("=> [\"id\",\"name\",\"v\"]\n", app.run("dbi/0/getNames"));
        assertEquals("=> {\"id\":2,\"name\":\"b\",\"v\":2.0000}\n", app.run("dbi/0/getRow"));
        assertEquals("=> {\"id\":3,\"name\":\"c\",\"v\":3.0000}\n", app.run("dbi/0/fetchRow"));
        assertEquals("=> null\n", app.run("dbi/0/fetchRow"));

        // insert answers the new row id: 4 after ids 1 to 3.
        assertEquals("=> 4\n", app.run("dbi/0/insert/t/%7B%22name%22%3A%22d%22%2C%22v%22%3A4%7D"));
        app.run("dbi/0/replace/t/%7B%22id%22%3A1%2C%22name%22%3A%22A%22%2C%22v%22%3A9%7D");
        // update sets v to 5 where name is b and delete drops c, one row each, leaving ids 1, 2
        // and 4.
        assertEquals("=> 1\n", app.run("dbi/0/update/t/%7B%22v%22%3A5%7D/%7B%22name%22%3A%22b%22%7D"));
        assertEquals("=> 1\n", app.run("dbi/0/delete/t/%7B%22name%22%3A%22c%22%7D"));
        app.run("dbi/0/query/select * from t");
        assertEquals("=> [{\"id\":1,\"name\":\"A\",\"v\":9.0000},{\"id\":2,\"name\":\"b\",\"v\":5.0000},{\"id\":4,\"name\":\"d\",\"v\":4.0000}]\n",
                app.run("dbi/0/fetchAll"));

        app.run("dbi/0/begin");
        app.run("dbi/0/execute/insert into t (name) values ('x')");
        app.run("dbi/0/rollback");
        assertEquals("=> 0\n", app.run("dbi/0/getval/select count(*) from t where name='x'"));
        app.run("dbi/0/begin");
        app.run("dbi/0/execute/insert into t (name) values ('y')");
        app.run("dbi/0/commit");
        assertEquals("=> 1\n", app.run("dbi/0/getval/select count(*) from t where name='y'"));

        assertEquals("=> -1\n", app.run("dbi/0/execute/bogus sql"));
        assertTrue(app.run("dbi/0/lastError").contains("syntax error"));
        // A name with ../ is refused with its own error text and an absent name fails too; either
        // way zpt stays open.
        assertEquals("=> false\n", app.run("dbi/0/open/..%2F..%2Fevil/1"));
        assertEquals("=> invalid database name\n", app.run("dbi/0/lastError"));
        assertEquals("=> false\n", app.run("dbi/0/open/absent"));
        assertEquals("=> zpt\n", app.run("dbi/0/dbname"));

        // a JSON null is stored as NULL; a long integer and a real keep their value in any locale
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        assertEquals("=> 1700000000000\n", app.run("dbi/0/insert/t/%7B%22id%22%3A1700000000000%2C%22name%22%3Anull%2C%22v%22%3A0.5%7D"));
        // y got id 5, since the rolled-back x left the largest id at 4, so id > 5 selects only the
        // new row.
        app.run("dbi/0/query/select * from t where id > 5");
        assertEquals("=> [{\"id\":1700000000000,\"name\":null,\"v\":0.5000}]\n", app.run("dbi/0/fetchAll"));
        assertEquals("=> true\n", app.run("dbi/0/close"));
        assertEquals("=> true\n", app.run("dbi/0/open/zpt"));
        // Reopening keeps all five rows: A, b, d, y and the one just inserted.
        assertEquals("=> 5\n", app.run("dbi/0/getval/select count(*) from t"));
    }
}
