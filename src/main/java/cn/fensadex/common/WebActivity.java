/*
 * Single-activity host for the app's main JsWebView, which loads the homepage inside a root frame
 * that stays invisible until the first page finishes and then fades in after one second. While the
 * activity is resumed, a connectivity receiver forwards each network change to NetworkStatus. The
 * back key goes first to the browser, and otherwise needs a second press within two seconds to
 * exit. Results of started activities are matched to stored callbacks by request code and
 * converted per request type.
 */
package cn.fensadex.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import cn.fensadex.jscript.JsWebView;

public class WebActivity extends Activity implements 
						Animation.AnimationListener,
						BrowserView.OnFinishListener {
    /**
     * Time of the last unhandled back press, used for the two-second exit window.
     */
    private long	_exitTime = 0;
    
    private BrowserView _browser;
	/**
	 * Registered in onResume and unregistered in onPause, so network changes are only tracked
	 * while the activity is in the foreground.
	 */
	private BroadcastReceiver _networkReceiver = new BroadcastReceiver(){   
		@Override   
		public void onReceive(Context context, Intent intent) {   
			try{
			// 读取当前的网络状态信息，NetworkInfo下具体可用信息可以通过SET/GET方法查看
				ConnectivityManager connectMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);    
				NetworkInfo info = connectMgr.getActiveNetworkInfo();             
				// getActiveNetworkInfo may return null when no network is up; that value is passed
				// on as is.
				NetworkStatus.shared().updateStatus(info);
		}catch(Exception e){}
		}
	};
	/** 
	* Called when the activity is first created.  
	*/  
	@Override 
	protected void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);  
		// Set before the browser is built.
		CommonTool.setAppContext(this);
		
		FrameLayout root = new FrameLayout(this);
		// Kept hidden so the page is not shown while it loads; onPageFinished makes it visible.
		root.setVisibility(View.INVISIBLE);
	    _browser = new JsWebView(this, "main");
	    root.addView(_browser, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, 
				FrameLayout.LayoutParams.MATCH_PARENT));	    
	    WebViewHelper.initialize(_browser);
	    // Registering this activity as the finish listener is what triggers the fade-in.
	    _browser.setOnFinishListener(this);
	    _browser.loadUrl(CommonTool.homepage());
	    setContentView(root);
	}
	@Override
	public void onResume() {
		super.onResume();
		// 注册广播接收器
		registerReceiver(_networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		_browser.onResume();
		_browser.requestFocus(View.FOCUS_DOWN);
	}
	@Override
	public void onPause(){
		super.onPause();
		// Balances the registration in onResume.
		unregisterReceiver(_networkReceiver);
		_browser.onPause();
	}
	@Override
	public void onBackPressed(){
		try{
	    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
	        // getCurrentFocus() can be null, and the resulting exception is swallowed so back
	        // handling still goes on.
	        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0); 
		}catch(Exception e){}
        if (_browser.onBackPressed() == false)
        {
	    	long now = System.currentTimeMillis();
	    	// The first press shows a hint and starts the window; a second press within 2000 ms
	    	// finishes the activity, and a later one restarts the window.
	    	if (now - _exitTime > 2000) {
	    		CommonTool.showToast(R.string.str_exiting);   		
	    		_exitTime = now;
	    	}else{
	    		finish(); 
	    	}
        }
	}
	
        
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results produce no callback at all.
		IAsyncResult callback = CommonTool.findRequest(requestCode);
		if (callback != null && resultCode == Activity.RESULT_OK){
			int status = 0;
			if (requestCode == Constant.REQ_SELECT_FILE)
	        {
	        	Uri url = data.getData();
	        	if (url.getScheme().equals("content"))
	        	{
	        		callback.onResult(status, CommonTool.getRealPath(url, null));
	        	}else{
	        		callback.onResult(status, url.getPath());
	        	}
	        }else if (requestCode == Constant.REQ_PICK_IMAGE)
	        {
	        	callback.onResult(status, data.getData());	        	
	        }else if (requestCode == Constant.REQ_SCAN_QRCODE)
	        {
	        	callback.onResult(status, data.getStringExtra("result"));
	        }else if (requestCode == Constant.REQ_TAKE_IMAGE)
	        {
	        	// Capture requests only report success; the result value is null.
	        	callback.onResult(status, null);
			}else if (requestCode == Constant.REQ_TAKE_VIDEO)
	        {
	        	callback.onResult(status, null);
			}else{
				callback.onResult(status, data);		
			}
		}
    }

	@Override
	public void onAnimationStart(Animation animation) {
		// Leaves fullscreen as soon as the fade-in begins.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);// 取消全屏设置  
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Drops the window background once the page is fully shown.
		getWindow().setBackgroundDrawable(null);		
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	/*
	 * OnFinishListener, notify page load finished
	 * fades the browser in
	 */
	@Override
	public void onPageFinished(String url) {
		// Each finished page posts its own fade-in, started one second later together with making
		// the root frame visible.
		Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fadeIn.setAnimationListener(this);
		_browser.postDelayed(new Runnable(){
			@Override
			public void run() {
				_browser.startAnimation(fadeIn);
				((FrameLayout)_browser.getParent()).setVisibility(View.VISIBLE);
			}	    		
	    }, 1000);
	}   
    
}
