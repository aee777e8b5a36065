/*
 * Drives a BaseActivity subclass built by Robolectric, checking how fragments stack and are
 * removed, the three-step back press that exits, fullscreen mode, and a custom video view attached
 * over the content.
 */
package com.torlerel.zpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import cn.fensadex.common.BaseActivity;
import cn.fensadex.common.WebFragment;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlainHostTest {
    /** The plain-Activity host as a program built on this library extends it. */
    public static class Host extends BaseActivity {
    }

    @Test
    public void fragmentsStackScreenAndVideoOnThePlainHost() throws Exception {
        AppRunner app = new AppRunner();
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // The host is added to the runner's activities before any runner command is issued about
        // it.
        app.activities.add(host);
        // The home fragment is built with the host as its first argument; once its page finishes
        // loading it is the host's active fragment.
        WebFragment home = new WebFragment(host, "app://m/index.html");
        assertTrue(app.run("!wait 1000").contains("finished main: app://m/index.html"));
        assertEquals(home, host.activeFragment());

        // This fragment is built with a name instead of a host and shown explicitly, which pushes
        // exactly one back-stack entry.
        WebFragment two = new WebFragment("two", "app://m/index.html");
        host.showFragment(two, "two");
        assertTrue(app.run("!wait 300").contains("finished two: app://m/index.html"));
        assertEquals(two, host.findFragment("two"));
        assertEquals(1, host.getFragmentManager().getBackStackEntryCount());
        // The first back pops the stacked fragment. The second, on an empty stack, still does not
        // finish but shows the exit toast. Only the third back finishes the activity.
        assertEquals("finishing: false\n", app.run("!back"));
        assertEquals(0, host.getFragmentManager().getBackStackEntryCount());
        assertEquals("finishing: false\n", app.run("!back"));
        assertEquals("toast: Press back again to exit\n", app.run("!toast"));
        assertEquals("finishing: true\n", app.run("!back"));

        host.setFullscreen(true);
        assertTrue(host.isFullscreen());
        View video = new View(host);
        AtomicBoolean hidden = new AtomicBoolean();
        // The video view is attached as a child of the content view, and hiding it both runs the
        // callback and detaches the view.
        host.onShowCustomView(video, () -> hidden.set(true));
        assertEquals(host.findViewById(android.R.id.content), video.getParent());
        host.onHideCustomView();
        assertTrue(hidden.get());
        assertNull(video.getParent());
        host.removeFragment(home);
        // The wait lets the removal take effect before the content container is checked for an
        // empty slot.
        app.run("!wait 100");
        assertNull(host.getFragmentManager().findFragmentById(android.R.id.content));
    }
}
