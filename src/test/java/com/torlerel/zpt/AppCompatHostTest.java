/*
 * Drives a JsWindow activity under Robolectric through AppRunner. It checks that a preloaded
 * WebFragment becomes the active fragment only once its page has finished, and that the toolbar
 * follows setTitle. It checks that showing a named fragment adds one back stack entry which back
 * removes, and that a further back leaves the activity running and shows an exit toast. It then
 * checks the fullscreen and orientation setters, and that a custom video view hides rootView and
 * sits in the content frame until back hides it and calls its callback. Last, it checks that
 * removing the home fragment empties R.id.content.
 */
package com.torlerel.zpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebChromeClient;

import cn.fensadex.jscript.JsWindow;
import cn.fensadex.jscript.R;
import cn.fensadex.utility.BaseActivity;
import cn.fensadex.utility.WebFragment;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppCompatHostTest {
    @Test
    public void fragmentsStackTitleScreenAndVideoOnTheAppCompatHost() throws Exception {
        AppRunner app = new AppRunner();
        JsWindow window = Robolectric.buildActivity(JsWindow.class).setup().get();
        // A new AppRunner starts no activity, so the window becomes activities.get(0): the one
        // that !back reports on and that front() falls back to.
        app.activities.add(window);
        // a preloaded browser fragment shows itself once its page has finished
        WebFragment home = new WebFragment(window, "app://m/index.html");
        assertNull(window.activeFragment());
        // The wait lets pump serve and finish the queued page, and "finished main: ..." is the
        // line that engine prints after onPageFinished.
        assertTrue(app.run("!wait 1000").contains("finished main: app://m/index.html"));
        assertEquals(home, window.activeFragment());
        Toolbar toolbar = (Toolbar) window.findViewById(R.id.toolbar);
        assertEquals("ZPT", toolbar.getTitle());
        window.setTitle("Title");
        assertEquals("Title", toolbar.getTitle());
        assertNotNull(window.findViewById(R.id.content));

        WebFragment two = new WebFragment("two", "app://m/index.html");
        window.showFragment(two, "two");
        assertTrue(app.run("!wait 300").contains("finished two: app://m/index.html"));
        assertEquals(two, window.findFragment("two"));
        assertEquals(1, window.getSupportFragmentManager().getBackStackEntryCount());
        app.run("!back");
        assertEquals(0, window.getSupportFragmentManager().getBackStackEntryCount());
        // With the back stack already empty, the first back leaves the activity running, and the
        // toast read next is the exit hint.
        assertEquals("finishing: false\n", app.run("!back"));
        assertEquals("toast: Press back again to exit\n", app.run("!toast"));

        window.setFullscreen(true);
        assertTrue(window.isFullscreen());
        window.setFullscreen(false);
        assertFalse(window.isFullscreen());
        window.setOrientation(BaseActivity.ORIENTATION_LANDSCAPE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, window.getRequestedOrientation());

        View video = new View(window);
        AtomicBoolean hidden = new AtomicBoolean();
        window.onShowCustomView(video, () -> hidden.set(true));
        assertEquals(View.GONE, window.findViewById(R.id.rootView).getVisibility());
        assertEquals(window.findViewById(android.R.id.content), video.getParent());
        window.onBackPressed();
        assertTrue(hidden.get());
        assertEquals(View.VISIBLE, window.findViewById(R.id.rootView).getVisibility());
        assertNull(video.getParent());

        window.removeFragment(home);
        app.run("!wait 100");
        assertNull(window.getSupportFragmentManager().findFragmentById(R.id.content));
    }
}
