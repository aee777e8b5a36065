/*
 * Wires a BrowserView to the app. initialize turns script on and sets the user agent, then
 * installs a WebViewClient that answers each request starting with APP_SCHEME through serve and
 * reports every finished page to the browser's completeNavigate. It also installs a
 * WebChromeClient that forwards full screen custom views to the hosting context when that context
 * implements IShowVideo. serve maps the URL's path either to HTML rendered by Template, with the
 * URL and its query parameters passed as JSON, or to a file stream, preferring a copy under the
 * updates folder over the bundled asset. A null from serve leaves the request to the WebView's own
 * loading.
 */
package cn.fensadex.common;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.fensadex.utility.Template;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Sets up a BrowserView: script on, the app's user agent, app://m/<path> pages served from the
 * updates folder first and then from the assets (a .stm page rendered by Template), the page
 * finish handed to the browser, and full screen video handed to an IShowVideo activity.
 */
public class WebViewHelper {
	public static final String APP_SCHEME = "app://m/";

	@SuppressLint("SetJavaScriptEnabled")
	public static void initialize(final BrowserView browser) {
		WebSettings settings = browser.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setUserAgentString(Constant.USER_AGENT);
		browser.setWebViewClient(new WebViewClient() {
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				return url.startsWith(APP_SCHEME) ? serve(url) : null;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				browser.completeNavigate(url);
			}
		});
		browser.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				if (browser.getContext() instanceof IShowVideo)
					((IShowVideo) browser.getContext()).onShowCustomView(view, callback);
			}

			@Override
			public void onHideCustomView() {
				if (browser.getContext() instanceof IShowVideo)
					((IShowVideo) browser.getContext()).onHideCustomView();
			}
		});
	}

	private static WebResourceResponse serve(String url) {
		Uri uri = Uri.parse(url);
		String path = uri.getPath().substring(1);
		try {
			InputStream data;
			if (path.endsWith(Constant.APP_TEMPLET)) {
				JSONObject json = new JSONObject();
				json.put("SERVER.REQUEST_URI", url);
				for (String name : uri.getQueryParameterNames())
					json.put("GET." + name, uri.getQueryParameter(name));
				// The template name is the path minus the APP_TEMPLET suffix. The JSON holds
				// SERVER.REQUEST_URI plus one GET.<name> key per query parameter, so ?id=3 adds
				// GET.id with the value "3".
				String html = Template.render(path.substring(0, path.length() - Constant.APP_TEMPLET.length()), json.toString());
				if (html == null)
					return null;
				return new WebResourceResponse("text/html", Constant.APP_CHARSET,
						new ByteArrayInputStream(html.getBytes(Constant.APP_CHARSET)));
			}
			File file = new File(Constant.BASE_FOLDER, Constant.APP_DIR_UPDATES + path);
			data = file.isFile() ? new FileInputStream(file) : CommonTool.openAssets(path);
			return new WebResourceResponse(CommonTool.mimeOf(path), Constant.APP_CHARSET, data);
		} catch (Exception e) {
			CommonTool.log(android.util.Log.WARN, "WebViewHelper: " + url + " " + e.getMessage());
			return null;
		}
	}
}
