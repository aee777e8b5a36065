/*
 * Hosts BaseFragment screens in android.R.id.content and keeps their transactions in step with the
 * Activity lifecycle. While paused, fragment transactions are held in _transaction and committed
 * on resume, and a connectivity receiver updates NetworkStatus only while resumed. On KitKat below
 * Lollipop it draws a translucent status bar with a colored View and pads the content by the bar
 * height, which setFullscreen and the first startFragment apply or remove. Back presses go to a
 * shown web video first, then the top fragment, then the back stack, and finally need a second
 * press within two seconds to finish; activity results go to callbacks registered with CommonTool
 * by request code.
 */
package cn.fensadex.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;

/**
 * Fragment支持的Activity基类
 * @see BaseFragment
 */
public abstract class BaseActivity extends Activity implements IShowVideo, FragmentManager.OnBackStackChangedListener {
	//是否禁用透明状态栏效果
	protected boolean disableTranslucent = false;

	//当前激活的Fragment
	protected BaseFragment _activeFragment;
	
	//状态栏色块(>=4.4)，全屏时设置为GONE
	protected View _statusView;
	//内容窗口顶部留白高度
	protected int _contentHeight = 0;

	private long _exitTime = 0;
	//指示Activity是否处于激活状态，就是resume过后pause之前的时间内
	private boolean _actived = true;
	private View _videoView = null;
	private WebChromeClient.CustomViewCallback _viewCallback;
	/**
	 * A transaction begun while paused is kept here and committed in onResume; showFragment
	 * refuses new work while one is pending.
	 */
	private FragmentTransaction _transaction;
	
	private BroadcastReceiver _networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Any exception, such as a missing service, is swallowed so a broadcast cannot
				// crash the activity.
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkStatus.shared().updateStatus(connMgr.getActiveNetworkInfo());
			}
			catch(Exception ex) {
				
			}
		}
	};
	
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registered first so helpers used during setup, such as showToast, already have this
		// Activity.
		CommonTool.setAppContext(this);
		// Runs before the window flags are chosen, so a subclass can set disableTranslucent here.
		customSetup();
		//4.4设备使用透明状态栏，并用色块填充状态栏区域
		int flags = 0;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			flags = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
		}
		else if(!disableTranslucent && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
			_statusView = new View(this);
			Resources res = getResources();
			DisplayMetrics metrics = res.getDisplayMetrics();
			int resId = res.getIdentifier("status_bar_height", "dimen", "android");
			// Falls back to 25 dp when the platform dimension is missing, e.g. 50 px at density
			// 2.0.
			if (resId == 0) _contentHeight = (int) (25 * metrics.density);
			else _contentHeight = res.getDimensionPixelSize(resId);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, _contentHeight);
			TypedValue typedValue = new TypedValue();
			_statusView.setBackgroundColor(typedValue.data);
			((ViewGroup)getWindow().getDecorView()).addView(_statusView, params);
			// A window already fullscreen keeps the color block hidden; its height stays in
			// _contentHeight so setFullscreen(false) can restore it.
			if((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
				_statusView.setVisibility(View.GONE);
			}
		}
		//FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS是负数，不能用大于0判断
		if(flags != 0) getWindow().addFlags(flags);
		// Registered before super.onCreate so back-stack changes from restored fragments are also
		// seen.
		getFragmentManager().addOnBackStackChangedListener(this);
		super.onCreate(savedInstanceState);
	}
	protected void customSetup() {
		
	}
	//设置状态条的色块颜色
	public void setStatusColor(int color) {
		if(_statusView != null) this._statusView.setBackgroundColor(color);
	}
	//进入或退出全屏模式
	public void setFullscreen(boolean fullscreen) {
		if(fullscreen) {
			// _contentHeight is nonzero only on the KitKat translucent path, so elsewhere only the
			// window flag changes.
			if(_contentHeight > 0) {
				this._statusView.setVisibility(View.GONE);
				//隐藏状态栏色块后再删除padding
				View view = findViewById(android.R.id.content);
				//未设置ID的View会返回NULL
				if(view != null) {
					view.setPadding(0, 0, 0, 0);
				}
			}
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else {
			if(_contentHeight > 0) {
				this._statusView.setVisibility(View.VISIBLE);
				View view = findViewById(android.R.id.content);
				if(view != null) {
					view.setPadding(0, _contentHeight, 0, 0);
				}
			}
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	//指示当前是否全屏模式
	public boolean isFullscreen() {
		return (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	//显示或交换内容Fragment，本方法会考虑Activity的状态，并是否已经有了Fragment
	public void startFragment(BaseFragment fragment, boolean fadeIn) {
		if(_activeFragment == null) {
			//第一次设置主界面
			if(fragment._orientation == BaseFragment.ORIENTATION_DEFAULT) fragment._orientation = BaseFragment.ORIENTATION_PORTRAIT;
			if(_contentHeight > 0) {
				View view = findViewById(android.R.id.content);
				if(view != null) view.setPadding(0, _contentHeight, 0, 0);
			}
		}
		else {
			if(fragment._orientation == BaseFragment.ORIENTATION_DEFAULT) fragment._orientation = _activeFragment._orientation;
			//退回到栈底，并删除全部（更换Fragment只保留一个）
			if(_actived) getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		
		//未提交的事务继续使用，到onResume一并提交
		FragmentTransaction transaction = _transaction != null ? _transaction : getFragmentManager().beginTransaction();
		if(fadeIn) transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
		int delayed = 0;
		if(_activeFragment == null) {
			transaction.replace(android.R.id.content, fragment);
			// Only the first screen replaces the content; the window background is cleared 600 ms
			// later when fading, otherwise 300 ms later.
			delayed = (fadeIn ? 600 : 300);
		}
		else {
			transaction.add(android.R.id.content, fragment);
		}
		
		//Activity未激活时延迟到onResume提交
		if(_actived) transaction.commit();
		else _transaction = transaction;
		
		// Set even when the commit is deferred, so activeFragment already returns the new screen
		// while paused.
		_activeFragment = fragment;
		//延迟移除窗口背景
		if(delayed > 0) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					getWindow().setBackgroundDrawable(null);
				}
			}, delayed);
		}
	}


	//指示当前激活Fragment，没有则为null
	public BaseFragment activeFragment() {
		return _activeFragment;
	}
	
	//根据UID查询Fragment返回
	public BaseFragment findFragment(String uid) {
		if(uid == null || uid.length() < 1) return null;
		Fragment temp = getFragmentManager().findFragmentByTag(uid);
		// No match, or a match that is not a BaseFragment, yields null.
		return (!(temp instanceof BaseFragment) ? null : (BaseFragment)temp);
	}
	
	//删除指定的Fragment对象
	public void removeFragment(BaseFragment fragment) {
		if(fragment != null) {
			FragmentTransaction transaction = _transaction != null ? _transaction : getFragmentManager().beginTransaction();
			transaction.remove(fragment);
			if(_actived) transaction.commit();
			else _transaction = transaction;
		}
	}
	
	//显示另外一个Fragment，如果未占据那么就填充，否则Push模式重新显示
	public void showFragment(BaseFragment fragment, String uid) {
		// The call is silently dropped while a deferred transaction waits for onResume.
		if(fragment == null || _transaction != null) return;
		if(_activeFragment == null) {
			//第一次设置主界面
			startFragment(fragment, true);
		}
		else {
			//后续的压在最上面并加入回退栈
			if(fragment._orientation == BaseFragment.ORIENTATION_DEFAULT) fragment._orientation = _activeFragment._orientation;
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			_activeFragment = fragment;
			// The uid serves as both tag and back-stack name, which is how findFragment locates it
			// later.
			transaction.add(android.R.id.content, fragment, uid).addToBackStack(uid);
			//Activity未激活时延迟到onResume提交
			if(_actived) transaction.commit();
			else _transaction = transaction;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		_actived = true;
		// Deferred work is committed only once resumed, since committing after the state was saved
		// throws IllegalStateException.
		if(_transaction != null) {
			_transaction.commit();
			_transaction = null;
		}
		registerReceiver(_networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		_actived = false;
		// Wrapped because unregistering a receiver that is not registered throws.
		try { unregisterReceiver(_networkReceiver); } catch (Exception ex) { }
	}
	
	//拦截后退事件，两次后退才退出
	@Override
	public void onBackPressed() {
		if(_viewCallback != null) {
			this.onHideCustomView();
		}
		else {
			try {
				InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard; with no focused view getCurrentFocus is null and the
				// exception is ignored.
				inputMgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			} catch (Exception e) {
			}
			BaseFragment current = (BaseFragment)getFragmentManager().findFragmentById(android.R.id.content);
			// The content fragment is cast to BaseFragment, so every fragment placed there must be
			// one; returning true from its onBackPressed consumes the press.
			if(current != null && current.onBackPressed()) return;
			if(getFragmentManager().getBackStackEntryCount() > 0) {
				super.onBackPressed();
			}
			else {
				long stamp = System.currentTimeMillis();
				// The first press shows a toast and stamps the time; another within 2000 ms
				// finishes, e.g. presses at 0 and 1500 ms exit, while 0 and 2500 ms show the toast
				// twice.
				if(stamp - _exitTime > 2000) {
					CommonTool.showToast(R.string.str_exiting);
					_exitTime = stamp;
				}
				else finish();
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			if(getFragmentManager().getBackStackEntryCount() > 0) {
				onBackPressed();
			}
			// The home button is consumed even when there is nothing to pop.
			return true;
		}
		return (_activeFragment == null) ? false : _activeFragment.onOptionsItemSelected(item);
	}
	
	@Override
	public void onConfigurationChanged(Configuration config) {
		 super.onConfigurationChanged(config);
	}
	
	//接收异步回调消息
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		IAsyncResult callback = CommonTool.findRequest(requestCode);
		// Only RESULT_OK reaches the callback; canceled or failed requests are not reported.
		if (callback != null && resultCode == RESULT_OK) {
			// For REQ_SELECT_FILE a content URI is resolved to a file path, otherwise the URI's own
			// path is returned.
			if (requestCode == Constant.REQ_SELECT_FILE) {
				Uri uri = data.getData();
				if (uri.getScheme().equals("content")) {
					callback.onResult(0, CommonTool.getRealPath(uri, null));
				}
				else {
					callback.onResult(0, uri.getPath());
				}
			}
			else if(requestCode == Constant.REQ_PICK_IMAGE) {
				callback.onResult(0, data.getData());
			}
			else if(requestCode == Constant.REQ_SCAN_QRCODE) {
				callback.onResult(0, data.getStringExtra("result"));
			}
			else if(requestCode == Constant.REQ_TAKE_IMAGE) {
				// Capture requests report success with no data.
				callback.onResult(0, null);
			}
			else if(requestCode == Constant.REQ_TAKE_VIDEO) {
				callback.onResult(0, null);
			}
			else {
				// Other request codes get the whole result Intent.
				callback.onResult(0, data);
			}
		}
	}
	
	//Fragment在后台栈堆变化后调用，即退出一个就会回调
	@Override
	public void onBackStackChanged() {
		Fragment fragment = getFragmentManager().findFragmentById(android.R.id.content);
		//重新显示的Fragment需要手动调用onResume
		if(fragment != null && fragment != this._activeFragment) {
			fragment.onResume();
			_activeFragment = (BaseFragment)fragment;
		}
		
	}
	
	//显示视频浮层
	public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
		ViewGroup parent = (ViewGroup)findViewById(android.R.id.content);
		// A video view already shown is hidden through its callback and removed before the new one
		// is added.
		if(_viewCallback != null) {
			_viewCallback.onCustomViewHidden();
			_viewCallback = null;
			parent.removeView(_videoView);
		}
		_videoView = view;
		_viewCallback = callback;
		parent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The first child of the content stays hidden while the video fills the screen;
		// onHideCustomView shows it again.
		parent.getChildAt(0).setVisibility(View.GONE);
		
		int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().addFlags(flags);
	}
	@Override
	public void onHideCustomView() {
		if(_viewCallback != null) {
			_viewCallback.onCustomViewHidden();
			_viewCallback = null;
			
			ViewGroup parent = (ViewGroup)findViewById(android.R.id.content);
			parent.getChildAt(0).setVisibility(View.VISIBLE);
			parent.removeView(_videoView);
			_videoView = null;
			
			int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			// Clears fullscreen and keep-screen-on together, matching the flags set in
			// onShowCustomView.
			getWindow().clearFlags(flags);
		}
	}
}
