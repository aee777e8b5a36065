/*
 * Exposes a web view to scripts, registering itself with the shared PluginManager. Calls arrive in
 * execute as a string array whose first element is the method name and the rest its arguments. UI
 * work is posted to the view's thread. Most branches answer through the callback with "void" at
 * once, even before the posted work runs. When arguments are missing, param[0] is replaced with a
 * usage signature. saveImage instead answers from its posted task, and close on "main" gives no
 * answer.
 */
package cn.fensadex.jscript;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import cn.fensadex.common.BrowserView;
import cn.fensadex.common.CommonTool;
import cn.fensadex.common.Constant;
import cn.fensadex.common.IAsyncResult;
import cn.fensadex.common.IScriptable;
import cn.fensadex.common.PluginManager;
import cn.fensadex.utility.BaseActivity;
import cn.fensadex.utility.WebFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class JsWebView extends BrowserView implements IScriptable {
	/**
	 * Encoding passed to loadDataWithBaseURL; setCharset affects only later loadHtml calls.
	 */
	private String _charset = "utf-8";
	
	public JsWebView(Context context, String name) {
		super(context, name);
		PluginManager.shared().addPlugin(null, this);
	}
	
	/**
	 * execute also handles open and close, which this list does not name.
	 */
	public String allMethods() {
		return "loadHtml navigate goBack goForward eval saveImage setCharset setGoBack";
	}
	
	public String allProperties() {
		return "";
	}

	public void execute(String[] param, final IAsyncResult callback) {
		String func = param[0];
		String result = "void";
		// Number of arguments after the method name; {"navigate","a.html"} gives 1.
		int count = param.length - 1;
		if (func.equals("loadHtml")) {
			if (count>0) {
				final String url = param[1];
				final String baseUrl;
				if (count>1)
					baseUrl = param[2];
				else
					baseUrl = null;
				post(new Runnable(){
					public void run() {
						// The first argument is the HTML text itself; the optional second is the
						// base URL.
						JsWebView.this.loadDataWithBaseURL(baseUrl, url, "text/html", _charset, null);
					}
				});
			}
			else {
				// The caller can read this signature back from the array it passed; the callback
				// still gets "void".
				param[0] = "loadHtml(string, baseurl=null)";
			}
		}
		else if (func.equals("navigate")) {
			if (count>0) {
				final String url = param[1];
				post(new Runnable(){
					public void run() {
						JsWebView.this.navigate(absoluteUrl(url), true);
					}
				});
			}
			else {
				param[0] = "navigate(string)";
			}
		}
		else if (func.equals("setCharset")) {
			if (count>0)
				_charset = param[1];
			else
				param[0] = "setCharset(string)";
		}
		else if (func.equals("open")) {
			if (count>0) {
				final String name, url = param[1];
				// A target naming this view itself opens the url here
				if (count>1 && param[2].equals(getName())) count = 1;
				// A null name means the url opens in this view.
				name = count>1 ? param[2] : null;
				post(new Runnable(){
					public void run() {
						if (name==null) {
							scrollTo(0, 0);
							navigate(absoluteUrl(url), true);
						}
						else {
							// A view already registered under that name is reused: it scrolls to
							// the top, loads the url, and its fragment is brought back by popping
							// the entries above it. Otherwise a new WebFragment is shown with the
							// name, resolved url and this view's name as opener.
							JsWebView target = (JsWebView)PluginManager.shared().objectForKey(name);
							BaseActivity activity = (BaseActivity)getContext();
							if (target==null) {
								WebFragment web = new WebFragment();
								Bundle argv = new Bundle();
								argv.putString("name", name);
								argv.putString("_url", absoluteUrl(url));
								argv.putString("opener", getName());
								web.setArguments(argv);
								activity.showFragment(web, name);
							}
							else {
								target.scrollTo(0, 0);
								target.navigate(absoluteUrl(url), true);
								activity.getSupportFragmentManager().popBackStack(name, 0);
							}
						}
					}
				});
			}
			else {
				param[0] = "open(string)";
			}
		}
		else if (func.equals("goBack")) {
			post(new Runnable(){
				public void run() {
					goBack();
				}
			});
		}
		else if (func.equals("goForward")) {
			post(new Runnable(){
				public void run() {
					goForward();
				}
			});
		}
		else if (func.equals("eval")) {
			if (count>0) {
				final String script = param[1];
				post(new Runnable(){
					public void run() {
						// Runs the script as a javascript: URL; its result is not returned to the
						// caller.
						loadUrl("javascript:"+script);
					}
				});
			}
			else {
				param[0] = "eval(string)";
			}
		}
		else if (func.equals("close")) {
			// Only the view named "main" returns without any callback; other names fall through to
			// the "void" answer with nothing else done.
			if (getName().equals("main")) {
				return;
			}
		}
		else if (func.equals("setGoBack")) {
			if (count>0) {
				// An empty string, "null" or "false" clears the back action; any other text is
				// stored.
				if (param[1].length()<1 || param[1].equals("null") || param[1].equals("false"))
					_actionGoback = null;
				else
					_actionGoback = param[1];
			}
			else {
				param[0] = "setGoBack(string)";
			}
		}
		else if (func.equals("saveImage")) {
			// Renders the whole page into an ARGB bitmap. With a file name it writes the image
			// under BASE_FOLDER; without one it adds the image to the gallery.
			final String fileName = count>0 ? param[1] : null;
			post(new Runnable(){
				public void run() {
					Picture pic = capturePicture();
					Bitmap b = Bitmap.createBitmap(pic.getWidth(), pic.getHeight(), Bitmap.Config.ARGB_8888);
					pic.draw(new Canvas(b));
					if (fileName!=null) {
						File saveto;
						// Names already under the updates folder or "Pictures/" are kept. Others
						// are placed in the updates folder, so "a.png" becomes
						// BASE_FOLDER/(APP_DIR_UPDATES + "a.png").
						if (fileName.startsWith(Constant.APP_DIR_UPDATES) || fileName.startsWith("Pictures/"))
							saveto = new File(Constant.BASE_FOLDER, fileName);
						else
							saveto = new File(Constant.BASE_FOLDER, Constant.APP_DIR_UPDATES+fileName);
						try {
							// A name whose ".." segments resolve outside BASE_FOLDER fails here
							// and reports ERROR_EXCEPTION.
							if (!isInsideFolder(new File(Constant.BASE_FOLDER, ""), saveto))
								throw new IOException(saveto.getPath());
							FileOutputStream fos = new FileOutputStream(saveto);
							// PNG is lossless, so its quality argument of 0 has no effect; every
							// other extension is saved as JPEG at quality 90.
							if (fileName.endsWith(".png")) {
								b.compress(Bitmap.CompressFormat.PNG, 0, fos);
							}
							else {
								b.compress(Bitmap.CompressFormat.JPEG, 90, fos);
							}
							fos.close();
							callback.onResult(0, true);
						}
						catch (Exception e) {
							callback.onResult(Constant.ERROR_EXCEPTION, false);
						}
					}
					else {
						// insertImage returns null when the insert fails. Otherwise the content
						// URL is turned into a file path so a media scan can be broadcast for it.
						String url = MediaStore.Images.Media.insertImage(getContext().getContentResolver(), b, "", "");
						if (url == null) {
							callback.onResult(Constant.ERROR_EXCEPTION, false);
						}
						else {
							String path = CommonTool.getRealPath(Uri.parse(url), null);
							Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
							getContext().sendBroadcast(scanIntent.setData(Uri.fromFile(new File(path))));
							callback.onResult(0, true);
						}
					}
					b.recycle();
				}
			});
			// The posted task answers itself, so the shared callback at the end is skipped.
			return;
		}
		else {
			CommonTool.log(Log.WARN, "JsWebView."+func+" function not found");
		}
		callback.onResult(0, result);
	}

	/**
	 * Compares canonical paths, so "." and ".." segments are resolved first. The trailing
	 * separator stops a sibling such as "/data/base2/x" from matching the folder "/data/base".
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator))
			base += File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	@Override
	public String objectId() {
		return _name;
	}
}
