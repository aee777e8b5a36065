/*
 * Hosts a JsWebView browser as a fragment, built either from arguments or preloaded by an
 * activity. The name-and-URL constructor stores "name" and "_url" in the arguments, and
 * onCreateView then creates and loads the browser on first use. The activity constructors load the
 * page at once and call the activity's startFragment when the page finishes or a delay passes.
 * Back presses, resume and pause are forwarded to the browser.
 */
package cn.fensadex.utility;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.fensadex.common.BrowserView;
import cn.fensadex.common.CommonTool;
import cn.fensadex.common.PluginManager;
import cn.fensadex.common.WebViewHelper;
import cn.fensadex.jscript.JsController;
import cn.fensadex.jscript.JsWebView;

public class WebFragment extends JsController implements BrowserView.OnFinishListener {
    private BrowserView _browser;
    private BaseActivity _activity;

    public WebFragment() {
    }

    public WebFragment(String name, String url) {
        Bundle args = new Bundle();
        args.putString("name", name);
        // An empty URL is left out, so onCreateView falls back to the homepage.
        if (url != null && url.length() > 0)
            args.putString("_url", url);
        setArguments(args);
    }

    public WebFragment(BaseActivity activity, String url) {
        this(activity, url, 0);
    }

    /**
     * With timeout 0, the page-finish listener is used and a 2000 ms timer acts as fallback;
     * otherwise only the timer fires, after timeout ms. The Handler binds to the calling thread's
     * looper, so this constructor must run on such a thread.
     */
    public WebFragment(BaseActivity activity, String url, int timeout) {
        if (url == null) {
            url = CommonTool.homepage();
        }

        _browser = new JsWebView(activity, "main");
        WebViewHelper.initialize(_browser);
        _browser.loadUrl(url);
        if (timeout == 0) {
            _browser.setOnFinishListener(this);
            timeout = 2000;
        }

        _activity = activity;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onPageFinished(null);
            }
        }, timeout);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Skipped when an activity constructor has already built the browser.
        if (_browser == null) {
            if (savedInstanceState == null) {
                // Uses the arguments from the first constructor when there is no saved state.
                savedInstanceState = getArguments();
            }

            String url = null;
            String name = null;
            if (savedInstanceState != null) {
                name = savedInstanceState.getString("name");
                url = savedInstanceState.getString("_url");
            }
            if (url == null) {
                url = CommonTool.homepage();
            }
            if (name == null) {
                name = "main";
            }

            _browser = new JsWebView(getActivity(), name);
            // "opener" names an object registered with PluginManager, which is cast to
            // BrowserView.
            if (savedInstanceState != null && savedInstanceState.getString("opener") != null)
                _browser.setOpener((BrowserView) PluginManager.shared().objectForKey(savedInstanceState.getString("opener")));
            WebViewHelper.initialize(_browser);
            _browser.loadUrl(url);
        }

        return _browser;
    }

    @Override
    protected boolean onBackPressed() {
        return _browser.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (_browser != null) {
            _browser.onResume();
            _browser.requestFocus(View.FOCUS_DOWN);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (_browser != null) {
            _browser.onPause();
        }
    }

    @Override
    public void setTitle(String title) {
    }

    @Override
    public void onPageFinished(String url) {
        // Clearing _activity makes this one-shot, so the finish listener and the fallback timer
        // together start the fragment only once.
        if (_activity != null) {
            _activity.startFragment(this, true);
            _activity = null;
        }
    }
}
