/*
 * Checks how JsWindow hands its life cycle, timers and an OpenGLView's events to the script
 * engine, by reading the engine's journal of calls, and checks JsWindow's static helpers for text
 * width, color state lists, image lookup and view order. The first expectation compares the
 * journal's whole text; the last compares only its end.
 */
package com.torlerel.zpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import cn.fensadex.common.Constant;
import cn.fensadex.jscript.JsWindow;
import cn.fensadex.jscript.OpenGLView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EngineWindowTest {
    /**
     * Asks the engine for its journal, the text log of the calls it has received.
     */
    static String journal() {
        return JsWindow.callFunction("journal");
    }

    @Test
    public void theWindowForwardsItsLifeTimersAndViewsToTheEngine() throws Exception {
        ActivityController<JsWindow> controller = Robolectric.buildActivity(JsWindow.class).setup();
        JsWindow window = controller.get();
        // setup creates and resumes the activity; the engine is set up before onCreate reaches the
        // script.
        assertEquals("setupEngine\ncallScript onCreate\ncallScript onResume\n", journal());

        // timers: a one-shot, a repeating one cleared after two runs, and one run at once
        AtomicInteger once = new AtomicInteger(), repeat = new AtomicInteger(), now = new AtomicInteger();
        int a = window.setupTimer(once::incrementAndGet, 100, false);
        int b = window.setupTimer(repeat::incrementAndGet, 50, true);
        // This call answers 1 and runs its callback once, while the other two answer ids above 1.
        assertEquals(1, window.setupTimer(now::incrementAndGet, 5, true));
        assertTrue(a > 1 && b > a);
        // After 110 ms the 100 ms one-shot has run once and the 50 ms timer twice, at 50 and 100;
        // clearing it keeps the count at 2 through the next 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(110));
        window.clearTimer(b);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, once.get());
        assertEquals(2, repeat.get());
        assertEquals(1, now.get());

        float one = JsWindow.measureText("abc", 20);
        assertTrue(one > 0 && Math.abs(JsWindow.measureText("abcabc", 20) - 2 * one) < 0.01);
        // Six colors in: slot 0 is the default, slot 1 the pressed color and slot 3 the selected
        // color, and all zeros give null.
        ColorStateList colors = JsWindow.createColorList(new int[] { 0, 0xffff0000, 0, 0, 0, 0 });
        assertEquals(0xffff0000, colors.getColorForState(new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled }, 0));
        colors = JsWindow.createColorList(new int[] { 0xff00ff00, 0xffff0000, 0, 0, 0, 0 });
        assertEquals(0xff00ff00, colors.getDefaultColor());
        assertEquals(0xffff0000, colors.getColorForState(new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled }, 0));
        colors = JsWindow.createColorList(new int[] { 0xff00ff00, 0, 0, 0xff0000ff, 0, 0 });
        assertEquals(0xff0000ff, colors.getColorForState(new int[] { android.R.attr.state_selected, android.R.attr.state_enabled }, 0));
        assertEquals(0xff00ff00, colors.getColorForState(new int[] { android.R.attr.state_enabled }, 0));
        assertNull(JsWindow.createColorList(new int[6]));

        // Images resolve by resource name or as a file under Updates, where finish.png is 32
        // pixels wide; an http URL gives null.
        Drawable icon = JsWindow.imgGetter.getDrawable("ic_launcher");
        assertTrue(icon.getBounds().width() > 0);
        Files.write(new File(Constant.BASE_FOLDER, "Updates/pic.png").toPath(), Files.readAllBytes(new File("src/main/res/drawable/finish.png").toPath()));
        assertEquals(32, JsWindow.imgGetter.getDrawable("pic.png").getBounds().width());
        assertNull(JsWindow.imgGetter.getDrawable("http://x/pic.png"));

        FrameLayout parent = new FrameLayout(window);
        View first = new View(window), second = new View(window);
        parent.addView(first);
        parent.addView(second);
        JsWindow.sendViewToBack(second);
        assertEquals(second, parent.getChildAt(0));

        // The GL view's calls are made by hand and each lands in the journal as an openglExec
        // line.
        OpenGLView gl = new OpenGLView(window);
        gl.onResume();
        gl.onSurfaceCreated(null, null);
        gl.onSurfaceChanged(null, 320, 200);
        gl.onDrawFrame(null);
        gl.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        gl.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        long t = SystemClock.uptimeMillis();
        gl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
        gl.onPause();
        controller.pause().stop().destroy();
        // Key down and up log codes 5 and 6 with 29, KEYCODE_A; the touch logs 7 with action 0,
        // ACTION_DOWN, at 10,20; the surface size logs 3 320 200; and the GL pause, 2, comes
        // before the activity's onPause.
        assertTrue(journal(), journal().endsWith("openglExec -1\nopenglExec 1\nopenglExec 0 0 0\nopenglExec 3 320 200\nopenglExec 4\n"
                + "openglExec 5 29\nopenglExec 6 29\nopenglExec 7 0 10 20\nopenglExec 2\ncallScript onPause\ncallScript onDestroy\n"));
    }
}
