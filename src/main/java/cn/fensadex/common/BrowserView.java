/*
 * Provides a WebView that lets page JavaScript call named native objects through a "_jself" bridge
 * and returns their results, either at once or later through a script callback. Calls arrive as
 * "jself:/object/callid/function/args..." strings; execScript looks the object up in
 * PluginManager, decodes the arguments and runs it with a JsCallback. JsCallback turns results
 * into JSON or text. Each view registers itself in PluginManager under its name, and a view opened
 * from another keeps it as opener, so scripts can reach the opening view. completeNavigate injects
 * the object scripts after a page loads and fires a one-shot finish listener.
 */
package cn.fensadex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Array;
import java.net.URLDecoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrowserView extends WebView
{
	/**
	 * Last value the page passed to setResult on the bridge.
	 */
	public String _jsResult = null;
	
	public interface OnFinishListener {
		public void onPageFinished(String url);
	}
	
	private String _baseUrl = "";
	private BrowserView _opener = null;
	private OnFinishListener _finishListener = null;
	protected String _name = "";
	protected String _actionGoback = null;
	
	
	public BrowserView(Context context) {
		this(context, null);
	}
	
	public BrowserView(Context context, String name) {
		super(context, null);
		
		// A view with no name is registered as "main"; a second unnamed view uses the same key.
		_name = (name == null) ? "main" : name;
		
		addJavascriptInterface(new JscriptBridge(), "_jself");
		PluginManager.shared().addPlugin(_name, this);
	}
	
	private class JscriptBridge
	{
		@JavascriptInterface
		public String bridge(String url) {
			// Strips the 7-character "jself:/" prefix; any other string yields null to the page.
			if (!url.startsWith("jself:/"))
				return null;
			else
				return execScript(url.substring(7));
		}
		
		@JavascriptInterface
		public void setResult(String v) {
			_jsResult = v;
		}
	}
	
	/**
	 * When _callid is 0, the result is kept and returned to the page by execScript. Otherwise it
	 * is delivered by running a script.
	 */
	private class JsCallback implements IAsyncResult
	{
		private String _result = null;
		private String _name = "app";
		private final int _callid;
		
		public JsCallback(String name, int callid) {
			_name = name;
			_callid = callid;
		}
		
		public String getResult() {
			return _result;
		}
		
		/**
		 * Uses reflection, so primitive arrays work too; each element becomes its toString text or
		 * JSON null. Returns null on failure.
		 */
		private JSONArray toArray(Object array) {
			try {
				JSONArray jarr = new JSONArray();
			
				int len = Array.getLength(array);
				
				for (int i = 0; i < len; i++) {
					Object item = Array.get(array, i);
					jarr.put(item == null ? JSONObject.NULL : item.toString());
				}
				
				return jarr;
			}
			catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		
		/**
		 * Converts nested lists recursively and IJsonable items through toJSON. A null return
		 * becomes "null" in onResult.
		 */
		private JSONArray toArray(List<?> list) {
			try {
				JSONArray jarr = new JSONArray();
				
				for (Object obj: list) {
					if (obj instanceof String)
						jarr.put(obj);
					else if (obj instanceof IJsonable)
						jarr.put(((IJsonable)obj).toJSON());
					else if (obj instanceof List<?>)
						jarr.put(toArray((List<?>)obj));
					else
						jarr.put(obj == null ? JSONObject.NULL : obj.toString());
				}
				
				return jarr;
			}
			catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		public void onResult(int errorCode, Object result) {
			// Stored for getResult only if execute calls onResult before it returns; a later call
			// leaves execScript already returned with null.
			if (_callid == 0) {
				if (result == null) {
					_result = "null";
				}
				else if (result instanceof String) {
					_result = (String)result;
				}
				else if (result instanceof IJsonable) {
					_result = ((IJsonable)result).toJSON().toString();
				}
				else if (result instanceof List<?>) {
					JSONArray array = toArray((List<?>)result);
					if (array == null)
						_result = "null";
					else
						_result = array.toString();
				}
				else if (result.getClass().isArray()) {
					JSONArray array = toArray(result);
					if (array == null)
						_result = "null";
					else
						_result = array.toString();
				}
				else {
					_result = result.toString();
				}
				
				CommonTool.log(Log.INFO, "JsObject.onResult: " + _result);
			}
			else {
				StringBuilder sb = new StringBuilder(256);
				
				sb.append(_name);
				
				// A positive id gives "app._result(5,...)"; a negative id has no dot, e.g.
				// "app_result(-1,...)". The second form is a plain function name.
				if (_callid > 0)
					sb.append('.');
				
				sb.append("_result(").append(_callid).append(',');
				
				if (result == null) {
					sb.append("null");
				}
				else if (result instanceof String) {
					// Strings are quoted for script use; other values go in as JSON or plain text.
					sb.append(CommonTool.quote((String)result));
				}
				else if (result instanceof IJsonable) {
					sb.append(((IJsonable)result).toJSON().toString());
				}
				else if (result instanceof List<?>) {
					JSONArray array = toArray((List<?>)result);
					if (array == null)
						sb.append("null");
					else
						sb.append(array.toString());
				}
				else if (result.getClass().isArray()) {
					JSONArray array = toArray(result);
					if (array == null)
						sb.append("null");
					else
						sb.append(array.toString());
				}
				else {
					sb.append(result.toString());
				}
				
				sb.append(')');
				
				CommonTool.log(Log.INFO, "JsObject.onResult: " + sb.toString());
				
				runJscript(sb.toString());
				_result = null;
			}
		}
	}
	
	
	/**
	 * Records url as the base for absoluteUrl, then loads the plugin object scripts. An "opener"
	 * object is added only for views with an opener. Then app_onload runs, and any error from it
	 * is swallowed.
	 */
	public void completeNavigate(String url) {
		_baseUrl = url;
		StringBuilder sb = new StringBuilder(1024);
		
		sb.append(PluginManager.shared().allObjectScripts());
		
		if (_opener != null)
			sb.append("var opener = {_KEY:'opener',_fn:'open close navigate goBack goForward'};_jsbridge.apply(opener);");
		
		CommonTool.log(Log.INFO, sb.toString());
		
		sb.append(";try{app_onload();}catch(e){}");
		
		loadUrl(sb.toString());
		
		// The listener fires once and is then cleared.
		if (_finishListener != null) {
			_finishListener.onPageFinished(url);
			_finishListener = null;
		}
	}
	
	public void setOnFinishListener(OnFinishListener finishListener) {
		_finishListener = finishListener;
	}
	
	public String getName() {
		return _name;
	}
	
	/**
	 * Posted to the view's message queue so it can be called from bridge or background threads.
	 */
	public void runJscript(final String jscript) {
		post(new Runnable() {
			@Override
			public void run() {
				loadUrl("javascript:" + jscript);
			}
		});
	}
	
	public BrowserView getOpener() {
		return _opener;
	}

	public void setOpener(BrowserView opener) {
		_opener = opener;
	}
	
	public String absoluteUrl(String url) {
		if (url == null || url.length() < 1) {
			url = _baseUrl;
		}
		else if (url.indexOf("://") > 0) {
			return url;
		}
		else {
			int i;
			if (url.charAt(0) == '/') {
				i = _baseUrl.indexOf('/', 8);
				if (i < 8) return _baseUrl + url;
			}
			else {
				i = _baseUrl.lastIndexOf('/') + 1;
				if (i < 8) return _baseUrl  + '/' + url;
			}
			url = _baseUrl.substring(0, i) + url;
		}
		
		return url;
	}
	
	public void navigate(String url, boolean isUiThread) {
		CommonTool.log(Log.INFO, "BrowserView.navigate: " + url);
		
		// Only URLs with no scheme and no javascript: prefix are resolved.
		if (url.indexOf("://") < 0 && !url.startsWith("javascript:")) {
			url = absoluteUrl(url);
		}
		
		if (isUiThread) {
			loadUrl(url);
		}
		else {
			final String gourl = url;
			
			post(new Runnable() {
				@Override
				public void run() {
					loadUrl(gourl);
				}
			});
		}
	}
	
	/**
	 * Expects "object/callid/function/args..."; e.g. "app/0/getVersion" calls app with param
	 * ["getVersion"]. Arguments are URL-decoded into param[1..]. Any failure returns the exception
	 * message to the page instead of a result.
	 */
	public String execScript(String url) {
		String message;
		
		// A limit of -1 keeps trailing empty segments, so an empty last argument still counts.
		String[] part = url.split("/", -1);
		
		try {
			if (part.length < 3) throw new Exception("procotol error");
			
			String func = part[2];
			String obj = part[0];
			if (obj.length() < 1 || func.length() < 1) throw new Exception("procotol error");
			
			int callid = Integer.parseInt(part[1]);
			IScriptable jobj;
			
			// "opener" reaches the plugin registered under the opening view's name; "win" uses
			// this view itself.
			if (obj.equals("opener")) {
				if (_opener == null)
					throw new Exception("opener is null");
				jobj = PluginManager.shared().objectForKey(_opener._name);
			}
			else if (obj.equals("win")) {
				jobj = (IScriptable)this;
			}
			else {
				jobj = PluginManager.shared().objectForKey(obj);
			}
			
			CommonTool.log(Log.INFO, "BrowserView.execScript: " + obj + "." + part[2]);
			
			if (jobj == null)
				throw new Exception(obj + " not found");
			
			String[] param = new String[part.length - 2];
			
			param[0] = part[2];
			
			for (int i = 3; i < part.length; i++) {
				param[i - 2] = URLDecoder.decode(part[i], "utf-8");
				CommonTool.log(Log.INFO, "BrowserView.param: " + param[i - 2]);
			}
			
			// Handled here without a callback: with one argument, it is resolved to an absolute
			// URL for the download screen.
			if (obj.equals("app") && func.equals("showDownload")) {
				if (param.length == 2) {
					param[1] = absoluteUrl(param[1]);
					DownloadManager.shared().presentActivity(param[1], this);
				}
				else {
					DownloadManager.shared().presentActivity((Activity)getContext());
				}
				return "true";
			}
			
			JsCallback callback = new JsCallback(obj, callid);
			
			jobj.execute(param, callback);
			
			return callback.getResult();
		}
		catch (Exception e) {
			e.printStackTrace();
			message = e.getMessage();
		}
		
		return message;
	}
	
	/**
	 * A null _actionGoback leaves the press unhandled. "true" steps back through history,
	 * returning false if there is none; "dialog" asks before finishing the activity. Any other
	 * value is run as script. The three last cases report it handled.
	 */
	public boolean onBackPressed() {
		boolean result = false;
		
		if (_actionGoback != null) {
			if (_actionGoback.equals("true")) {
				if (!canGoBack()) return false;
				goBack();
			}
			else if (_actionGoback.equals("dialog")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				
				builder.setTitle(Constant.APP_TITLE);
				builder.setMessage(R.string.str_exitapp)
				.setCancelable(true)
				.setPositiveButton(android.R.string.ok, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((Activity)getContext()).finish();
						}
					}
				)
				.setNeutralButton(android.R.string.cancel, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}
				)
				.create().show();
			}
			else {
				runJscript(_actionGoback);
			}
			
			result = true;
		}
		
		return result;
	}
	
}
