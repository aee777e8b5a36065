/*
 * Hands all rendering and input to the native engine through JsWindow.openglExec, acting as its
 * own GL renderer and touch listener. Each lifecycle, surface, frame, key and touch event becomes
 * a COMMAND_* code followed by integer arguments. Renderer callbacks run on the GL thread, while
 * lifecycle, key and touch calls come from the UI thread, so the native side receives commands
 * from both.
 */
package cn.fensadex.jscript;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OpenGLView extends GLSurfaceView implements GLSurfaceView.Renderer, View.OnTouchListener {
	/**
	 * Codes shared with the native side; the arguments after each are, for example, width and
	 * height for CREATE and RESIZE, the key code for key events, and action, x and y for TOUCH.
	 */
	public static final int COMMAND_DESTROY       = -1;
	public static final int COMMAND_CREATE        = 0;
	public static final int COMMAND_RESUME        = 1;
	public static final int COMMAND_PAUSE         = 2;
	public static final int COMMAND_RESIZE        = 3;
	public static final int COMMAND_REDRAW        = 4;
	public static final int COMMAND_KEYDOWN       = 5;
	public static final int COMMAND_KEYUP         = 6;
	public static final int COMMAND_TOUCH         = 7;
	public OpenGLView(Context context) {
		super(context);
		// The native side receives COMMAND_DESTROY before this view's COMMAND_CREATE.
		JsWindow.openglExec(COMMAND_DESTROY);
		// Requests an OpenGL ES 2.0 context; GLSurfaceView requires this before setRenderer.
		setEGLContextClientVersion(2);
		setRenderer(this);
		setOnTouchListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		JsWindow.openglExec(COMMAND_RESUME);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		JsWindow.openglExec(COMMAND_PAUSE);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		JsWindow.openglExec(COMMAND_KEYDOWN, keyCode);
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		JsWindow.openglExec(COMMAND_KEYUP, keyCode);
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Not a framework callback; the owner must call it to send COMMAND_DESTROY.
	 */
	public void onDestroy() {
		JsWindow.openglExec(COMMAND_DESTROY);
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only down, move and up are forwarded and consumed; other actions, such as secondary
		// pointers or cancel, return false. The unmasked action is passed on, and coordinates are
		// truncated to whole pixels.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			JsWindow.openglExec(COMMAND_TOUCH, event.getAction(), (int)event.getX(), (int)event.getY());
			return true;
		}
		return false;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Sends the view's current size; onSurfaceChanged follows with the surface's actual size.
		JsWindow.openglExec(COMMAND_CREATE, getWidth(), getHeight());
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		JsWindow.openglExec(COMMAND_RESIZE, width, height);
	}

	public void onDrawFrame(GL10 gl) {
		// GLSurfaceView renders continuously by default, so this sends COMMAND_REDRAW every frame.
		JsWindow.openglExec(COMMAND_REDRAW);
	}
}
