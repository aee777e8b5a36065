/*
 * Checks the Template engine for .stm pages. One page is rendered through the main web view
 * together with its query string. The render helper writes a template into Updates and renders it
 * straight from JSON data to test variables, filters, arithmetic, conditions, loops, captured
 * blocks and includes.
 */
package com.torlerel.zpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.fensadex.common.Constant;
import cn.fensadex.utility.Template;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TemplateTest {
    /**
     * Writes the template as Updates/t.stm and renders it by the bare name t; a null result from
     * render is passed through.
     */
    static String render(String template, String json) throws Exception {
        Files.write(new File(Constant.BASE_FOLDER, "Updates/t.stm").toPath(), template.getBytes("utf-8"));
        String page = Template.render("t", json);
        return page == null ? null : page.substring(0, page.length() - 1); // less the line end read with it
    }

    @Test
    public void aStmPageIsRenderedWithItsQueryAndTheLanguageRulesHold() throws Exception {
        AppRunner app = AppRunner.start();
        Files.write(new File(Constant.BASE_FOLDER, "Updates/list.stm").toPath(), ("<h1>{GET.x|uppercase}</h1>"
                + "<tpl:navigate total=\"5\" size=\"3\"><a href=\"{prior}\">prev</a>[{page}]<a href=\"{next}\">next</a></tpl:navigate></p>")
                .getBytes("utf-8"));
        // The query string gives page=2 and x=ab. The navigate block links to pages 1 and 3 and
        // keeps x=ab in both links.
        String page = app.run("main/0/navigate/app%3A%2F%2Fm%2Flist.stm%3Fpage%3D2%26x%3Dab");
        // 113 is the length of the rendered body, 112 characters plus its line end, so any change
        // to the markup changes this count.
        assertTrue(page, page.contains("-> 200 text/html 113 bytes\n<h1>AB</h1><a href=\"app://m/list.stm?page=1&x=ab\">prev</a>[2]"
                + "<a href=\"app://m/list.stm?page=3&x=ab\">next</a></p>\n"));

        // variables, filters and operators
        String data = "{\"a\":2,\"b\":3,\"v\":\"hello\",\"e\":\"\",\"u\":{\"n\":\"deep\"}}";
        // Filters apply left to right: hello becomes hel, then HEL. {a*b-1} is 2*3-1=5.
        assertEquals("2 deep HEL 5 5", render("{a} {u.n} {v|left,3|uppercase} {a+b} {a*b-1}", data));
        // date2int turns 2024-01-05 into 20240105, and the if compares a with an unquoted value of
        // 2.
        assertEquals("3 yes 20240105", render("{a+1} <tpl:if name=\"a\" value=2>yes</tpl:if> {d|date2int}", "{\"a\":2,\"d\":\"2024-01-05\"}"));
        // With no size given, next takes page=1 from SERVER.REQUEST_URI and gives page=2, keeping
        // the other query part %41 exactly as written.
        assertEquals("<a href=\"l.stm?q=%41&page=2\">n</a>", render("<tpl:navigate total=\"3\"><a href=\"{next}\">n</a></tpl:navigate>",
                "{\"SERVER.REQUEST_URI\":\"l.stm?q=%41&page=1\"}"));
        // emptyif puts in the quoted text only when the value is empty.
        assertEquals("none|hello", render("{e|emptyif,'none'}|{v|emptyif,'none'}", data));
        // trimwidth keeps text that fits the width; otherwise it cuts the text so the kept part
        // plus three dots fills the width. Width 4 gives h..., and width 5 on abcdefgh gives
        // ab....
        assertEquals("hello|h...", render("{v|trimwidth,8}|{v|trimwidth,4}", "{\"v\":\"hello\"}"));
        assertEquals("abcdefgh|ab...", render("{v|trimwidth,8}|{v|trimwidth,5}", "{\"v\":\"abcdefgh\"}"));
        // the text may end right after a tag or with an open brace
        assertEquals("<p>2</p>", render("<p>{a}</p>", data));
        // An unclosed brace at the end is left as plain text.
        assertEquals("2 {x", render("{a} {x", data));
        // conditions, with spaces before the tag ends
        assertEquals("yes", render("<tpl:if name=\"v\" opcode=\"contain\" value=\"'ell'\" >yes<tpl:else />no</tpl:if>", data));
        assertEquals("no", render("<tpl:if name=\"v\" opcode=\"contain\" value=\"'xyz'\">yes<tpl:else/>no</tpl:if>", data));
        // The elseif is tried after the if fails: a is not 1, and b=3 is more than 2, so the
        // result is B.
        assertEquals("B", render("<tpl:if name=\"a\" value=\"1\">A<tpl:elseif name=\"b\" opcode=\"more\" value=\"2\"/>B<tpl:else/>C</tpl:if>", data));
        assertEquals("empty", render("<tpl:unless name=\"e\">empty</tpl:unless>", data));
        assertEquals("2", render("<tpl:var name=\"a\" />", data));
        // loops over arrays and objects, ROWID, SELF and an attribute-less if
        String rows = "{\"flag\":0,\"list\":[\"x\",\"y\"],\"people\":{\"p1\":{\"name\":\"A\"},\"p2\":{\"name\":\"B\"}}}";
        // flag 0 makes the first if false. An if with no attributes renders its body, so each loop
        // pass prints ROWID, counting from 1, and then VALUE.
        assertEquals("1x2y", render("<tpl:if name=\"flag\">F</tpl:if><tpl:loop name=\"list\"><tpl:if>{ROWID}</tpl:if>{VALUE}</tpl:loop>", rows));
        // Looping over an object gives each member's value as SELF, in the order written here, p1
        // then p2.
        assertEquals("1:A;2:B;", render("<tpl:loop name=\"people\">{ROWID}:{SELF.name};</tpl:loop>", rows));
        // a captured block and an include
        Files.write(new File(Constant.BASE_FOLDER, "Updates/part.stm").toPath(), "[{cap}]".getBytes());
        // The captured block sets cap to X2, which the included part.stm prints. The included text
        // adds its own line end, so one is left after render strips the last character.
        assertEquals("[X2]\n", render("<tpl:var name=\"cap\">X{a}</tpl:var><tpl:include name=\"'part'\"/>", data));
    }
}
