/*
 * Host callbacks for showing and hiding a web page's full-screen custom view.
 */
package cn.fensadex.common;

import android.view.View;
import android.webkit.WebChromeClient;

public interface IShowVideo {
	
	public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);
	public void onHideCustomView();
	
}
