/*
 * Checks under Robolectric that the app's video view passes URLs straight through and resolves a
 * bare file name under the Updates folder. It does this by reading the state that ShadowVideoView
 * records instead of playing. It also checks the camera fragment: one start and one stop answer
 * its callback with a new .mp4 under Pictures. A second fragment dismissed with back answers
 * false. Surfaces are not created by Robolectric, so the test calls the SurfaceHolder callbacks
 * itself with each view's fake holder.
 */
package com.torlerel.zpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import cn.fensadex.common.Constant;
import cn.fensadex.jscript.JsVideoView;
import cn.fensadex.jscript.JsWindow;
import cn.fensadex.utility.VideoFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * The fragment's view is either the SurfaceView itself or a group whose first child is one.
     * Any other layout throws ClassCastException.
     */
    static SurfaceView surface(android.view.View v) {
        if (v instanceof SurfaceView)
            return (SurfaceView) v;
        return (SurfaceView) ((android.view.ViewGroup) v).getChildAt(0);
    }

    @Test
    public void theVideoViewPlaysUrlsAndFilesAndTheCameraRecordsIntoPictures() throws Exception {
        AppRunner app = AppRunner.start();
        JsWindow window = Robolectric.buildActivity(JsWindow.class).setup().get();
        // The window is added to the runner's activity list; the later !back is expected to reach
        // the fragment shown in it.
        app.activities.add(window);

        JsVideoView video = new JsVideoView(window);
        video.setURI("http://localhost/v.mp4");
        video.start();
        assertEquals("http://localhost/v.mp4", shadowOf(video).getVideoURIString());
        // START and STOP come from the shadow's recorded state, which confirms that the calls
        // reached VideoView.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        video.stopPlayback();
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
        // A one-byte file is enough here; only the path that the bare name resolves to is
        // asserted.
        Files.write(new File(Constant.BASE_FOLDER, "Updates/v.mp4").toPath(), new byte[] { 1 });
        video.setURI("v.mp4");
        assertEquals(new File(Constant.BASE_FOLDER, "Updates/v.mp4").getPath(), shadowOf(video).getVideoPath());
        // the camera: preview, record, stop answers the file; back answers false
        List<Object> answers = new CopyOnWriteArrayList<Object>();
        VideoFragment camera = new VideoFragment();
        camera.setCallback((code, result) -> answers.add(result));
        window.startFragment(camera, false);
        // Gives the fragment time to be attached, so getView below is read after its layout
        // exists.
        app.run("!wait 200");
        SurfaceView view = surface(camera.getView());
        SurfaceHolder cameraHolder = shadowOf(view).getFakeSurfaceHolder();
        camera.surfaceCreated(cameraHolder);
        // Robolectric creates no real surface, so the callback methods are driven directly with a
        // 320x470 size.
        camera.surfaceChanged(cameraHolder, 0, 320, 470);
        ImageView button = (ImageView) ((android.view.ViewGroup) camera.getView()).getChildAt(1);
        button.performClick();
        // The first click starts recording and the second stops it, so exactly one answer is
        // expected.
        button.performClick();
        assertEquals(1, answers.size());
        String path = (String) answers.get(0);
        assertTrue(path, path.matches(".*/zpt/Pictures/[-0-9a-f]+\\.mp4"));
        assertTrue(new File(path).length() > 0);

        VideoFragment again = new VideoFragment();
        again.setCallback((code, result) -> answers.add(result));
        // Only the surface is created for this fragment and no recording is started. The back
        // answer therefore lands at index 1, after the earlier path.
        window.showFragment(again, "again");
        app.run("!wait 200");
        again.surfaceCreated(shadowOf(surface(again.getView())).getFakeSurfaceHolder());
        app.run("!back");
        assertEquals(false, answers.get(1));
    }
}
