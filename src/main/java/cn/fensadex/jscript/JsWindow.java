/*
 * Hosts a native script engine inside an activity: it loads the native libraries, sets up the
 * engine in onCreate, and forwards each lifecycle callback to a script handler of the same name
 * through callScript. It also gives scripts static helpers: an HTML image loader, text measurement
 * on a shared Paint, and building color state lists. A timer registry keys pending runnables by id
 * on one static Handler, so setupTimer returns ids that clearTimer can cancel.
 */
package cn.fensadex.jscript;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html.ImageGetter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import cn.fensadex.common.CommonTool;
import cn.fensadex.utility.BaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class JsWindow extends BaseActivity {
	/**
	 * Indexes into the array passed to createColorList.
	 */
	private static final int STATE_NORMAL   = 0;
	private static final int STATE_PRESSED  = 1;
	private static final int STATE_DISABLED = 2;
	private static final int STATE_SELECTED = 3;
	private static final int STATE_FOCUSED  = 4;
	private static final int STATE_CHECKED  = 5;
	/**
	 * Bound to the Looper of the thread that loads this class; every timer is posted through it.
	 */
	private static Handler _handler = new Handler();
	public static Paint paint = new Paint();
	/**
	 * Resolves image sources for Html. A source with "://" after its first character yields null.
	 * A name without a dot is looked up as a drawable resource, e.g. "icon". A dotted name, e.g.
	 * "img/a.png", is read as a file, or from assets when no such file exists. Failures return
	 * null.
	 */
	public static ImageGetter imgGetter = new ImageGetter() {
		public Drawable getDrawable(String source) {
			Drawable drawable = null;
			if (source.indexOf("://")<=0) {
				if (source.indexOf('.')<0) {
					int resid = CommonTool.drawableByName(source);
					// Zero means no drawable has that name.
					if (resid != 0) {
						drawable = CommonTool.appContext().getResources().getDrawable(resid);
						if (drawable != null) {
							drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
						}
					}
				}
				else {
					File file = CommonTool.fileByName(source, false);
					try {
						InputStream is;
						if (!file.isFile())
							is = CommonTool.appContext().getAssets().open(source);
						else
							is = new FileInputStream(file);
						Bitmap bitmap = BitmapFactory.decodeStream(is, null, null);
						is.close();
						drawable = new BitmapDrawable(CommonTool.appContext().getResources(), bitmap);
						// Bounds are required for Html to lay the image out at its pixel size.
						drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
					}
					catch (Exception e) {}
				}
			}
			return drawable;
		}
	};
	public static native boolean eval(String string);
	public static native String callFunction(String method, Object... args);
	public static native Object callScript(int level, String method, Class<?> cls, Object target, Object... args);
	public static native void openglExec(int command, int... argv);
	public static native void release(int context);
	public static native void setupEngine();
	/**
	 * Loads the native libraries of the script engine
	 */
	static {
		System.loadLibrary("jsc");
		System.loadLibrary("app");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The engine must be set up before the first callScript.
		setupEngine();
		callScript(0, "onCreate", null, null);
	}

	/**
	 * Pre-incremented before use, so the first timer id is 2 and the id 1 returned for immediate
	 * runs never names a registered timer.
	 */
	private static int _currentTimerId = 1;
	private static SparseArray<MainRunnable> _allTimers = new SparseArray<MainRunnable>();
	
	/**
	 * Registers itself in _allTimers on construction. After each run, a repeating timer reposts
	 * itself with the same interval, and a one-shot timer removes its own entry.
	 */
	private static class MainRunnable implements Runnable {
		private Runnable _runnable;
		private int _timerId;
		private int _interval;
		public MainRunnable(Runnable runnable, int interval) {
			_timerId = ++_currentTimerId;
			_runnable = runnable;
			_interval = interval;
			_allTimers.put(_timerId, this);
		}
		
		public int getId() {
			return _timerId;
		}
		
		public void run() {
			_runnable.run();
			if (_interval>0)
				_handler.postDelayed(this, _interval);
			else
				_allTimers.remove(_timerId);
		}
	}
	
	public int setupTimer(Runnable runnable, int interval, boolean isInterval) {
		// Intervals below 18 ms are not scheduled: the runnable goes through runOnUiThread once,
		// is not registered, and returns id 1. A repeating 10 ms timer therefore runs only once.
		if (interval < 18) {
			runOnUiThread(runnable);
			return 1;
		}
		else {
			// A one-shot timer is stored with interval 0, which tells run() to unregister it
			// instead of reposting.
			MainRunnable mr = new MainRunnable(runnable, isInterval ? interval : 0);
			_handler.postDelayed(mr, interval);
			return mr.getId();
		}
	}
	
	/**
	 * Unknown ids, including 1, are ignored. Removing the callback cancels the pending post, which
	 * also stops a repeating timer.
	 */
	public void clearTimer(int timerId) {
		MainRunnable r = _allTimers.get(timerId);
		if (r!=null) {
			_allTimers.remove(r.getId());
			_handler.removeCallbacks(r);
		}
	}
	
	public static void initialize() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The script's onDestroy runs after the activity's own teardown.
		callScript(0, "onDestroy", null, null);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		callScript(0, "onResume", null, null);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		callScript(0, "onPause", null, null);
	}

	/**
	 * Re-adding at index 0 draws the child first, beneath its siblings. A detached view is left as
	 * is.
	 */
	public static void sendViewToBack(final View child) {
		final ViewGroup parent = (ViewGroup) child.getParent();
		if (parent != null) {
			parent.removeView(child);
			parent.addView(child, 0);
		}
	}
	
	public static float measureText(String text, float size) {
		// The static Paint is shared, so setting its size and measuring must not interleave across
		// threads.
		synchronized(paint) {
			paint.setTextSize(size);
			return paint.measureText(text);
		}
	}

	/**
	 * argv holds one color per STATE_* index, with 0 meaning unset, and the result is null when
	 * all are 0. The loop runs backwards so the normal color, whose empty state set matches
	 * anything, comes last. For example {red, blue} gives states [{pressed, enabled}, {}] with
	 * colors [blue, red].
	 */
	public static ColorStateList createColorList(int[] argv) {
		int n = 0, i = 0, j = 0;
		for (i=0; i<argv.length; i++)
			if (argv[i]!=0) n++;
		if (n<1)
			return null;
		int[][] states = new int[n][];
		int[] colors = new int[n];
		// the normal color comes last: its empty state set matches every state
		for (i=argv.length-1; i>=0; i--)
			if (argv[i]!=0) {
				if (i == STATE_NORMAL) states[j] = new int[]{};
				else if (i == STATE_PRESSED) states[j] = new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled};
				else if (i == STATE_DISABLED) states[j] = new int[]{-android.R.attr.state_enabled};
				else if (i == STATE_SELECTED) states[j] = new int[]{android.R.attr.state_selected, android.R.attr.state_enabled, };
				else if (i == STATE_FOCUSED) states[j] = new int[]{android.R.attr.state_focused, android.R.attr.state_enabled, };
				else if (i == STATE_CHECKED) states[j] = new int[]{android.R.attr.state_checked};
				colors[j] = argv[i];
				j++;
			}
		return new ColorStateList(states, colors);
	}
}
