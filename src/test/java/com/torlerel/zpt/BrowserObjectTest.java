/*
 * Builds a JsWindow by hand, loads a WebFragment named main, and drives that page's browser object
 * through the bridge: navigation, HTML loading, script evaluation, history, the back-key setting,
 * named browsers and saved images. The WebView is fetched from PluginManager by its name, and
 * Robolectric's shadow counts its goBack calls, so each way of going back is checked by that
 * running count.
 */
package com.torlerel.zpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;

import cn.fensadex.common.Constant;
import cn.fensadex.common.PluginManager;
import cn.fensadex.jscript.JsWebView;
import cn.fensadex.jscript.JsWindow;
import cn.fensadex.utility.WebFragment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowserObjectTest {
    @Test
    public void thePageDrivesItsBrowserAndOpensNamedOnesWithAnOpener() throws Exception {
        AppRunner app = new AppRunner();
        JsWindow window = Robolectric.buildActivity(JsWindow.class).setup().get();
        app.activities.add(window);
        window.startFragment(new WebFragment("main", "app://m/index.html"), false);
        assertTrue(app.run("!wait 1000").contains("finished main: app://m/index.html\n"));
        JsWebView main = (JsWebView) PluginManager.shared().objectForKey("main");
        // Gives the page a history to go back into before the back-key and goBack paths below are
        // tried.
        shadowOf(main).setCanGoBack(true);

        assertTrue(app.run("main/0/navigate/page2.html").startsWith("=> void\npage main: app://m/page2.html -> not served by the app\n"));
        assertTrue(app.run("main/0/loadHtml/%3Cp%3Ehi%3C%2Fp%3E/app%3A%2F%2Fm%2Fdir%2Fx.html")
                .startsWith("=> void\nhtml main: <p>hi</p>\nfinished main: app://m/dir/x.html\n"));
        assertEquals("=> void\nscript main: x=1\n", app.run("main/0/eval/x%3D1"));
        app.run("main/0/goBack");
        app.run("main/0/goForward");
        // The shadow counts only goBack, so goBack followed by goForward leaves the count at 1.
        assertEquals(1, shadowOf(main).getGoBackInvocations());

        // back: "true" goes back in the history, "dialog" asks, a script runs
        app.run("main/0/setGoBack/true");
        app.run("!back");
        assertEquals(2, shadowOf(main).getGoBackInvocations());
        app.run("main/0/setGoBack/dialog");
        app.run("!back");
        // With the dialog setting, back shows an "Exit the app?" prompt instead of going back; the
        // test answers with the neutral button.
        assertTrue(app.run("!dialog").contains("[Exit the app?]"));
        app.run("!dialog neutral");
        app.run("main/0/setGoBack/onBack()");
        assertTrue(app.run("!back").startsWith("script main: onBack()\n"));

        // a named browser opens in a new fragment, relative to the page, with main as its opener
        String opened = app.run("main/0/open/other.html/second");
        assertTrue(opened, opened.contains("page second: app://m/dir/other.html -> not served by the app\n"));
        // The new page gets an injected opener object whose open, close, navigate, goBack and
        // goForward act on main.
        assertTrue(opened, opened.contains("{_KEY:'opener',_fn:'open close navigate goBack goForward'};_jsbridge.apply(opener);"));
        assertTrue(window.findFragment("second") instanceof WebFragment);
        app.bridge("second", "opener/0/goBack");
        // The bridge call from the second page reaches main after the wait, raising the goBack
        // count to 3.
        app.run("!wait 100");
        assertEquals(3, shadowOf(main).getGoBackInvocations());
        app.bridge("second", "opener/0/eval/y%3D2");
        assertTrue(app.take().contains("script main: y=2\n"));
        // opening the same name again reuses it
        assertTrue(app.run("main/0/open/third.html/second").contains("page second: app://m/dir/third.html"));
        assertEquals(2, window.getSupportFragmentManager().getFragments().size());

        assertEquals("=> null\nscript main: main._result(5,true)\n", app.run("main/5/saveImage/shot.png"));
        assertTrue(BitmapFactory.decodeFile(new File(Constant.BASE_FOLDER, "Updates/shot.png").getPath()) != null);
        assertEquals("=> null\nscript main: main._result(6,false)\n", app.run("main/6/saveImage/..%2F..%2Fshot.png"));
        // With no name the image goes to the runner's gallery list, whose first entry must not be
        // empty.
        assertEquals("=> null\nscript main: main._result(7,true)\n", app.run("main/7/saveImage"));
        assertTrue(AppRunner.Gallery.IMAGES.get(0).length() > 0);
    }
}
