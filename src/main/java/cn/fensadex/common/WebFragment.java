/*
 * Fragment that hosts a JsWebView and is built in one of two ways. With a name and url the browser
 * is created lazily in onCreateView from the fragment arguments, falling back to the homepage and
 * the name "main". With an activity the browser is created and starts loading right away, and the
 * fragment then asks that activity to show it once the page finishes or the delay runs out,
 * whichever comes first.
 */
package cn.fensadex.common;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.fensadex.jscript.JsWebView;

@SuppressWarnings("deprecation")
public class WebFragment extends BaseFragment 
					implements BrowserView.OnFinishListener{
	private BrowserView	 _browser;
	private BaseActivity _activity;
	/*
	 * constructor
	 */
	public WebFragment(){
		
	}
	/*
	 * constructor
	 */
	public WebFragment(String name, String url){
		Bundle args = new Bundle();
		args.putString("name", name);
		if (url != null && url.length() > 0)
		{
			// Stored under "_url" only when non-empty, so onCreateView falls back to the homepage
			// otherwise.
			args.putString("_url", url);
		}
		setArguments(args);		
	}
	public WebFragment(BaseActivity activity, String url){
		this(activity, url, 0);
	}
	/**
	 * A delayed value of 0 means: show when the page finishes, with a 2000 ms fallback; any other
	 * value relies only on the timer.
	 */
	public WebFragment(BaseActivity activity, String url, int delayed){
		if (url == null) {
			url = CommonTool.homepage();
		}
		_browser = new JsWebView(activity, "main");
	    WebViewHelper.initialize(_browser);
	    _browser.loadUrl(url);
	    if (delayed == 0){
	    	_browser.setOnFinishListener(this);	    	
	    	delayed = 2000;
	    }
		_activity = activity;
		// A Handler built this way posts to the looper of the constructing thread.
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable(){
			@Override
			public void run() {
				onPageFinished(null);
			}	    		
	    }, delayed);
	    
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Set only for fragments built without an activity; the eager constructors already own a
		// loaded browser, which is returned as is.
		if (_browser == null){
			// Saved state is read first, then the constructor arguments.
			if (savedInstanceState == null) savedInstanceState = getArguments();  	
			String name = null;
			String url = null;
			if (savedInstanceState != null) {
				name = savedInstanceState.getString("name");
				url = savedInstanceState.getString("_url");
			}  	
			if (url == null) url = CommonTool.homepage();  		
			if (name == null) name = "main";		
		    _browser = new JsWebView(getActivity(), name);
		    WebViewHelper.initialize(_browser);	
		    _browser.loadUrl(url);
		}
	    return _browser;
	}
	@Override 
	protected boolean onBackPressed(){
        return _browser.onBackPressed();	
    }
	public void onResume() {
		super.onResume();
		if (_browser != null)
		{
			_browser.onResume();
			_browser.requestFocus(View.FOCUS_DOWN);
		}
	}
	@Override 
	public void onPause() {
		super.onPause();
		if (_browser != null) _browser.onPause();
	}
	public void setTitle(String title) {}
	@Override
	public void onPageFinished(String url) {
		// Clearing _activity after the first call makes sure the fragment is started only once,
		// even when both the page-finish callback and the timer fire.
		if (_activity != null){
			_activity.startFragment(this, true);
			_activity = null;
		}
	}
}
