/*
 * Keeps one shared registry of native features for page scripts: plain plugins such as share,
 * login and payment are looked up by name, pluggable handlers by method name, and scriptable
 * objects by id. allObjectScripts turns the scriptable objects into a JavaScript bridge. A bridged
 * call is encoded as a jself:/ URL and passed to _jself.bridge, and an asynchronous answer comes
 * back through _result with its call id. Native callers park IAsyncResult listeners under integer
 * keys and take each one out once, while payWith, loginWith and shareWith dispatch to plugins by
 * type and report failures through the listener.
 */
package cn.fensadex.common;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PluginManager {
	/**
	 * Built eagerly at class load, so the constructor's registrations exist before any shared()
	 * call.
	 */
	private static PluginManager _manager = new PluginManager();

	private SparseArray<IAsyncResult> _listeners = new SparseArray<IAsyncResult>();
	private StringBuilder _allMethods = new StringBuilder(64);
	private Map<String, IPluggable> _scripts = new HashMap<String, IPluggable>();
	private Map<String, Object> _plugins = new HashMap<String, Object>();
	private StringBuilder _objectScript = null;
	private Map<String, IScriptable> _objectAll = new HashMap<String, IScriptable>();

	/**
	 * Registers the two message-sharing plugins under their NAME constants, then the three
	 * scriptable objects; with a null name, addPlugin relies on each object taking the IScriptable
	 * branch, which keys by objectId.
	 */
	private PluginManager() {
		_plugins.put(SendEmail.NAME, new SendEmail());
		_plugins.put(SendMessage.NAME, new SendMessage());
		// app-object JS
		addPlugin(null, AppObject.shared());
		addPlugin(null, DbiObject.shared());
		addPlugin(null, FsoObject.shared());
	}

	/**
	 * Empty body; calling it only forces class initialization, which builds the singleton and its
	 * registrations early.
	 */
	public static void initialize() {
	}

	public static PluginManager shared() {
		return _manager;
	}

	public IScriptable objectForKey(String key)
	{
		return _objectAll.get(key);
	}
	
	/**
	 * Produces a JavaScript object literal such as {_KEY:'obj',_fn:'...'}; allProperties() is
	 * inserted verbatim between the two keys, so it must be empty or literal text that is valid
	 * there, beginning with a comma.
	 */
	public static String objectToScript(IScriptable object) {
		StringBuilder script = new StringBuilder(256);
		script.append("{_KEY:'").append(object.objectId()).append("'")
				.append(object.allProperties());
		script.append(",_fn:'" + object.allMethods()).append("'");
		script.append("}");
		return script.toString();
	}

	public String allObjectScripts() {
		// Built once and cached; addPlugin clears the cache only when a pluggable is registered,
		// so scriptable objects added after the first call do not appear in the returned script.
		if (_objectScript == null) {
			_objectScript = new StringBuilder(2048);
			// The _jsbridge helper, applied to each object, turns the space-separated _fn list
			// into methods that forward to _js. A function as first argument gets a new call id
			// (11, 12, ...) and is kept until _result(callid,result) calls and deletes it, while a
			// negative first number is used as the call id directly. For example
			// obj.read(cb,'a.txt') sends jself:/obj/11/read/a.txt and returns nothing; without a
			// call id the reply text becomes true, false, null, a new global bridged object,
			// parsed JSON or the raw string.
			_objectScript.append("javascript:function setResult(result){_jself.setResult(JSON.stringify(result))};")
					.append("_jsbridge=function(){")
					.append("this._callid=10;")
					.append("this._funcs={};")
					.append("this._result=function(callid,result){")
					.append("var func=this._funcs[callid];")
					.append("if(!func)return;")
					.append("func.apply(null,[result]);")
					.append("delete this._funcs[callid];")
					.append("};")
					.append("this._js=function(name,param){")
					.append("var callid=0,ret='';")
					.append("if(param.length>0){")
					.append("if(typeof param[0]=='function'){")
					.append("callid=++this._callid;")
					.append("this._funcs[callid]=param.shift();")
					.append("}")
					.append("else if(param[0]<0)callid=param.shift();").append("}")
					.append("var url='jself:/'+this._KEY+'/'+callid+'/'+name;")
					.append("for(var i=0;i<param.length;i++){")
					.append("if(param[i]&&typeof param[i]=='object')")
					.append("param[i]=param[i]._KEY?param[i]._KEY:JSON.stringify(param[i]);")
					.append("if(param[i]=='.')url+='/%2E';")
					.append("else url+='/'+encodeURIComponent(param[i]);").append("}")
					.append("ret=_jself.bridge(url);")
					.append("if(callid||!ret||ret=='void')return;")
					.append("if(ret=='true')return true;")
					.append("if(ret=='false')return false;")
					.append("if(ret=='null') return null;")
					.append("if(ret.substr(0,6)=='{_KEY:') {")
					.append("var o=eval('('+ret+')');")
					.append("_jsbridge.apply(o);")
					.append("return window[o._KEY]=o;}")
					.append("if(ret[0]=='['||ret[0]=='{')return eval('('+ret+')');")
					.append("return ret;").append("};")
					.append("var name,body,params=this._fn.split(' ');")
					.append("while(name=params.pop()){")
					.append("body='var args=Array.prototype.slice.call(arguments);return';")
					.append("this[name]=new Function(body+' this._js(\"'+name+'\", args);');")
					.append("};").append("delete this._fn;").append("};");
			// Each object becomes a global variable named by its objectId, so the id must be a
			// valid JavaScript identifier.
			for (IScriptable object : _objectAll.values()) {
				_objectScript.append("var ").append(object.objectId());
				_objectScript.append("=").append(objectToScript(object));
				_objectScript.append(";_jsbridge.apply(").append(object.objectId())
						.append(");");
			}
			// Defines a no-op app_onload only when the page has not defined one.
			_objectScript
					.append("if(typeof app_onload!='function')app_onload=function(){};");
			return _objectScript.toString();
		}
		return _objectScript.toString();
	}

	/**
	 * Dispatches by type: scriptable objects go under their own id and name is ignored; pluggables
	 * go under every space-separated word of name, e.g. "save load" adds two entries and appends "
	 * save load" to allPluggable(); anything else goes under name as given, replacing an earlier
	 * entry.
	 */
	public void addPlugin(String name, Object object) {
		if (object == null)
			return;
		if (object instanceof IScriptable) {
			IScriptable obj = (IScriptable) object;
			_objectAll.put(obj.objectId(), obj);
		} else if (object instanceof IPluggable) {
			String[] names = name.split(" ");
			for (int i = 0; i < names.length; i++) {
				_scripts.put(names[i], (IPluggable) object);
				_allMethods.append(" " + names[i]);
			}
			// Resets the cached bridge script so the next allObjectScripts call rebuilds it.
			_objectScript = null;
		}
		else
			_plugins.put(name, object);
	}

	public String allPluggable() {
		return _allMethods.toString();
	}

	public IPluggable getPluggable(String name) {
		return _scripts.get(name);
	}

	public Object getPlugin(String name) {
		return _plugins.get(name);
	}

	/**
	 * Null listeners are ignored; a later listener with the same key replaces the earlier one.
	 */
	public void addListener(int key, IAsyncResult listener) {
		if (listener != null)
			_listeners.put(key, listener);
	}

	/**
	 * One-shot lookup: a found listener is removed, so a second call with the same key returns
	 * null.
	 */
	public IAsyncResult getListener(int key) {
		IAsyncResult listener = _listeners.get(key);
		if (listener != null)
			_listeners.remove(key);
		return listener;
	}

	/**
	 * Parses order as JSON and lets the payment plugin validate it before starting; a missing
	 * plugin, a nonzero resource id from checkOrderValid or an exception is reported to the
	 * listener as -1 with a message. Otherwise the listener is handed to startPay and not called
	 * here.
	 */
	public void payWith(String name, String order, final IAsyncResult listener)
	{
		Object object = _plugins.get(name);
		String error = null;
		if (!(object instanceof IPayment))
			error = "payWith: " + name + " not found";
		else {
			try {
				final JSONObject orderInfo = new JSONObject(order);
				final IPayment payment = (IPayment)object;
				//re-check order
				int errResid = payment.checkOrderValid(orderInfo);
				if (errResid != 0)
					error = CommonTool.getString(errResid);
				else {
					// On the UI-thread path startPay runs later, so exceptions it throws are not
					// caught by this try block.
					if (payment.shouldRunOnUiThread()) {
						CommonTool.appContext().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								payment.startPay(orderInfo, listener);
							}
						});
					} else {
						payment.startPay(orderInfo, listener);
					}
				}
			} catch (Exception e) {
				error = e.getMessage();
			}
		}
		if (error != null && listener != null)
			listener.onResult(-1, error);
	}

	/**
	 * Returns a new list of registered plugin names in HashMap order; changing it does not affect
	 * the registry.
	 */
	public List<String> allPlugins()
	{
		List<String> all = new ArrayList<String>();
		for (String entry : _plugins.keySet())
			all.add(entry);
		return all;
	}
	
	/**
	 * Unknown names report ERROR_IMPLEMENT; login itself always runs on the UI thread.
	 */
	public void loginWith(String name, final IAsyncResult listener)
	{
		Object object = _plugins.get(name);
		if (!(object instanceof ISocialLogin)) {
			if (listener != null)
				listener.onResult(Constant.ERROR_IMPLEMENT, "loginWith: " + name + " not found");
		} else {
			final ISocialLogin login = (ISocialLogin)object;
			CommonTool.appContext().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					login.login(CommonTool.appContext(), listener);
				}
			});
		}
	}
	
	/**
	 * info is either a plain string or a JSON object with optional text, image, url and title; it
	 * must be non-empty, because its first character picks the format.
	 */
	public void shareWith(String name, String info, final IAsyncResult listener) {
		Object object = _plugins.get(name);
		if (!(object instanceof ISocialShare)) {
			if (listener != null)
				listener.onResult(Constant.ERROR_IMPLEMENT, "shareWith: " + name + " not found");
		} else {
			final ISocialShare message = (ISocialShare) object;
			String text = null, image = null, title = null, url = null; 
			boolean done;
			//获取JSON参数
			if (info.charAt(0) != '{') {
				// A plain string ending in .png or .jpg is shared as an image path, and anything
				// else as text.
				if (info.endsWith(".png") || info.endsWith(".jpg"))
					image = info;
				else
					text = info;
			} else {
				// Parse errors are swallowed, leaving the fields read so far; an unparsable object
				// ends in shareText with null text.
				try {
					JSONObject json = new JSONObject(info);
					if (json.has("text")) text = json.getString("text");
					if (json.has("image")) image = json.getString("image");
					if (json.has("url")) url = json.getString("url");
					if (json.has("title")) title = json.getString("title");
				} catch (Exception e) {
				}
			}
			// Without a url, empty text falls back to the title, then to the image's file name;
			// e.g. image "shots/a.png" gives text "a.png".
			if (url == null || url.length() == 0) {
				if (text == null || text.length() == 0)
				{
					if (title != null && title.length() != 0)
						text = title;
					else if (image == null)
						text = null;
					else {
						int pos = image.lastIndexOf("/");
						if (pos < 0)
							text = image;
						else {
							text = image.substring(pos+1);
						}
					}
				}
				if (image == null || image.length() == 0)
					done = message.shareText(CommonTool.appContext(), text);
				else
					done = message.shareImage(CommonTool.appContext(), image, text);
			} else {
				// With a url, a missing title becomes ""; .mp3 or .wav urls go to shareMusic and
				// all others to shareWebpage, with text passed as the first string argument.
				if (title == null) title = "";
				if (url.endsWith(".mp3") || url.endsWith(".wav"))
					done = message.shareMusic(CommonTool.appContext(), text, title, image, url);
				else
					done = message.shareWebpage(CommonTool.appContext(), text, title, image, url);
			}
			// The listener gets 0 with true when the plugin reports success, else -1 with false.
			if (listener != null)
				listener.onResult(done ? 0 : -1, done);
		}
	}
}
