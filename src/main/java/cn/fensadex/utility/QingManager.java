/*
 * Script-callable module, answering to the id "qing", that keeps packages as folders under
 * Constant.BASE_FOLDER. It installs them by downloading and unzipping archives, deletes and lists
 * them, opens a package's index page in the main browser view, and asks the launcher for
 * home-screen shortcuts. execute reads the function name from params[0] and its arguments from the
 * rest, then hands the result or null to the listener with code 0. The AutoInstaller callback,
 * start, uninstall, hasInstalled and icons taken from a package folder all resolve names through
 * packageFolder, which rejects names that resolve outside the base folder.
 */
package cn.fensadex.utility;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import cn.fensadex.common.BrowserView;
import cn.fensadex.common.CommonTool;
import cn.fensadex.common.Constant;
import cn.fensadex.common.DownloadManager;
import cn.fensadex.common.IAsyncResult;
import cn.fensadex.common.IScriptable;
import cn.fensadex.common.PluginManager;
import cn.fensadex.jscript.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class QingManager implements IScriptable {
	
	public QingManager(){
	}
	
	@Override
	public void execute(String[] params, IAsyncResult listener) {
		// count is the number of arguments after the function name, so count > 1 guarantees that
		// params[1] and params[2] exist.
		String func = params[0];
		Object o = null;
		int count = params.length - 1;
		if (func.equals("install")) {
			if (count > 1) {
				install(params[1], params[2]);
				o = true;
			} else {
				// When arguments are missing, the usage text overwrites params[0] and o stays
				// null, so the listener still receives code 0 with a null result.
				params[0] = "install(name, title)";
			}
		} else if (func.equals("uninstall")) {
			if (count > 0) o = uninstall(params[1]);
			else params[0] = "uninstall(name)";
		} else if (func.equals("start")) {
			if (count > 0) o = start(params[1]);
			else params[0] = "start(name)";
		} else if (func.equals("hasInstalled") || func.equals("isQing")) {
			if (count > 0) o = hasInstalled(params[1]);
			else params[0] = func + "(name)";
		} else if (func.equals("listInstalled")) {
			o = listInstalled();
		} else if (func.equals("createIcon")) {
			if (count > 1) o = createIcon(params[1], params[2]);
			else params[0] = "createIcon(name, title)";
		} else {
			params[0] = func + " not found";
		}
		listener.onResult(0, o);
	}
	
	public boolean start(String appname) {
		if (!hasInstalled(appname))
			return false;
		File index = new File(packageFolder(appname), "index.html");
		((BrowserView)PluginManager.shared().objectForKey("main")).navigate("file://" + index.getAbsolutePath(), false);
		return true;
	}
	
	public DownloadManager.DownloadListener AutoInstaller = new DownloadManager.DownloadListener() {
		
		@Override
		public void didFinished(String appname, File filename, boolean error) {
			if (!error) {
				File outFolder = packageFolder(appname);
				if (outFolder != null && (outFolder.exists() || outFolder.mkdir())) {
					if (CommonTool.unzip(filename, outFolder)) {
						String dbfile = appname + ".db";
						File dbfilePath = new File(outFolder, dbfile);
						if (dbfilePath.isFile()) {
							dbfilePath.renameTo(new File(Constant.BASE_FOLDER, dbfile));
						}
						CommonTool.showToast(R.string.str_updated);
					}
					else {
						CommonTool.showToast(R.string.str_failure);
					}
					BrowserView webView = (BrowserView)PluginManager.shared().objectForKey("main");
					// Runs after the unzip whether it worked or not; this branch needs !error, so
					// the script call always ends in ", false)".
					webView.runJscript("app_download('" + appname + "', 'install', " + error + ")");
				}
			}
		}
		
		@Override
		public String willDownload(HttpURLConnection urlConn, String name) {
			String errMsg = "error: project";
			try {
				String remoteName = urlConn.getHeaderField("Project-Name");
				if (!remoteName.equals(Constant.APP_NAME)) {
					errMsg = "error: project-name";
				}
				else {
					String currentToken = urlConn.getHeaderField("Project-Update");
					if (!currentToken.equals(name)) {
						errMsg = "error: project-update";
					}
					else {
						errMsg = null;
					}
				}
			}
			catch (Exception e) {
			}
			return errMsg;
		}
	};
	
	public void install(String appname, String destfile) {
		// Lowercased so the name matches the folder that packageFolder later builds from it.
		appname = appname.toLowerCase(Locale.US);
		DownloadManager.shared().checkUpdate(appname, destfile, false, AutoInstaller);
	}
	
	/**
	 * Children are deleted first because File.delete fails on a non-empty directory; only the
	 * top-level delete decides the result, so any child left behind makes it return false.
	 */
	private boolean removeFolder(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles())
				removeFolder(child);
		}
		return fileOrDirectory.delete();
    }
    
    /**
     * Both paths are canonicalized so ".." and links are resolved before the prefix test. The
     * trailing separator stops siblings from matching: with base /data/apps, "../apps2/x" becomes
     * /data/apps2/x, which starts with "/data/apps" but not "/data/apps/". An IOException also
     * yields null.
     */
    private File packageFolder(String appname) {
		File thePkgPath = new File(Constant.BASE_FOLDER, appname.toLowerCase(Locale.US));
		try {
			String basePath = new File(Constant.BASE_FOLDER.getPath()).getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath += File.separator;
			if (thePkgPath.getCanonicalPath().startsWith(basePath))
				return thePkgPath;
		}
		catch (IOException e) {
		}
		return null;
    }
    
    public boolean uninstall(String appname) {
		File thePkgPath = packageFolder(appname);
		// Null here means the name resolved outside the base folder.
		if ((thePkgPath == null) || !thePkgPath.exists())
			return false;
		return removeFolder(thePkgPath);
    }
    
    public boolean hasInstalled(String appname) {
		File thePkgPath = packageFolder(appname);
		// A plain file with the package name does not count as installed.
		return (thePkgPath != null) && thePkgPath.isDirectory();
    }
    
    /**
     * Builds a JSON-style array of the directory names under the base folder that begin with a
     * lowercase ASCII letter, e.g. ["demo","news"]; names are inserted without escaping and files
     * such as moved .db files are skipped.
     */
    public String listInstalled() {
    	boolean isFirst = true;
    	final char quote = '"';
    	StringBuilder sBuffer = new StringBuilder(128);
    	sBuffer.append('[');
    	String[] allFiles = Constant.BASE_FOLDER.list();
    	for (int i = 0; i < allFiles.length; i++) {
    		char firstChar = allFiles[i].charAt(0);
    		if ((firstChar<'a') || (firstChar>'z'))
    			continue;
    		File checkFolder = new File(Constant.BASE_FOLDER, allFiles[i]);
    		if (checkFolder.isDirectory()) {
    			// isFirst makes commas appear only between entries.
    			if (isFirst) isFirst = false;
    			else
    				sBuffer.append(',');
    			sBuffer.append(quote).append(allFiles[i]).append(quote);
    		}
    	}
    	sBuffer.append(']');
    	return sBuffer.toString();
    }
    
    /**
     * A logoPath containing ":/" after its first character is a web page whose apple-touch-icon is
     * fetched; any other value is a package name whose bundled icon file is used. Every failure,
     * including exceptions caught at the end, returns false.
     */
    public boolean createIcon(String logoPath, String linkTitle) {
    	try {
	    	int dpi = CommonTool.densityDpi;
	    	Bitmap appIcon = null;
	    	if (logoPath.indexOf(":/") > 0) {
	    		// look for an apple-touch-icon link in the page head
				URL pageUrl = new URL(logoPath);
				HttpURLConnection conn = (HttpURLConnection)pageUrl.openConnection();
				conn.setRequestProperty("User-agent", "Mozilla/4.0");
				conn.connect();
				InputStream in = conn.getInputStream();
				String buf = CommonTool.readStream(in, "utf-8");
				in.close();
				String tStr = "<link ";
				int p=0, t=0, iconSize, end;
				String best = null;
				String keyStr = "48x48";
				// Only the head is searched, since the icon links live there.
				p = buf.indexOf("</head>");
				if (p > 0) {
					buf = buf.substring(0, p);
				}
				// The target size follows the density: up to 160 dpi gives 48, up to 240 gives 72,
				// up to 320 gives 96, otherwise 144, e.g. 480 dpi gives 144 and "144x144".
				if (dpi <= 160) {
					iconSize = 48;
					keyStr = "48x48";
				} else if (dpi <= 240) {
					iconSize = 72;
					keyStr = "72x72";
				} else if (dpi <= 320) {
					iconSize = 96;
					keyStr = "96x96";
				} else {
					iconSize = 144;
					keyStr = "144x144";
				}
				// Each pass scans the next "<link " tag starting from t, and t then moves to that
				// tag's closing '>', so each continue resumes after the current tag.
				while ((p=buf.indexOf(tStr, t)) > 0) {
					p += tStr.length();
					if ((t=buf.indexOf('>', p)) < 1)
						break;
					String link = buf.substring(p, t);
					if (link.indexOf("apple-touch-icon") < 1) {
						continue;
					}
					int pos = link.indexOf("href=");
					if (pos < 1) {
						continue;
					}
					pos += 5;
					// The character after "href=" is taken as the quote, and the URL runs up to
					// the next occurrence of that same character.
					char quote = link.charAt(pos);
					if ((end=link.indexOf(quote, pos+1)) < 1) {
						continue;
					}
					// Each matching link overwrites best, so without a preferred size the last
					// apple-touch-icon wins. The loop stops on an exact size match, or on 96x96 at
					// ≤160 dpi or 144x144 at 161–240 dpi, which are twice the target and are
					// scaled down below.
					best = link.substring(pos+1, end);
					if (link.indexOf(keyStr) > 0) {
						break;
					}
					else if ((link.indexOf("96x96") > 0) && (dpi <= 160))
						break;
					else if ((link.indexOf("144x144") > 0) && (dpi > 160) && (dpi <= 240))
						break;
				}
				
				if (best == null)
					return false;
				// relative links are resolved against the page
				URL imgUrl = new URL(pageUrl, best);
				conn = (HttpURLConnection) imgUrl.openConnection();
				conn.setRequestProperty("User-Agent", Constant.USER_AGENT);
				conn.connect();
				in = conn.getInputStream();
				appIcon = BitmapFactory.decodeStream(in, null, null);
				in.close();
				// Only wider images are shrunk, keeping the aspect ratio: a 144-pixel icon with
				// target 72 gets scale 0.5.
				if (appIcon.getWidth() > iconSize) {
					Matrix matrix = new Matrix();
					float scale = (float)iconSize / appIcon.getWidth();
					matrix.postScale(scale, scale);
					appIcon = Bitmap.createBitmap(appIcon, 0, 0, appIcon.getWidth(), appIcon.getHeight(), matrix, true);
				}
	    	}
			else {
		    	// Package icons are files icon48/72/96/144.png picked by the same density bands
		    	// and used unscaled.
		    	File iconPath = packageFolder(logoPath);
				if ((iconPath == null) || !iconPath.isDirectory())
					return false;
		    	// create logo
		    	String keyStr = "icon48.png";
		    	if (dpi <= 160) {
		    		keyStr = "icon48.png";
		    	}
		    	else if (dpi <= 240) {
		    		keyStr = "icon72.png";
		    	}
		    	else if (dpi <= 320) {
		    		keyStr = "icon96.png";
		    	}
		    	else {
		    		keyStr = "icon144.png";
		    	}
				File iconFile = new File(iconPath, keyStr);
				if (!iconFile.isFile())
					return false;
				appIcon = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
			}
	    	
			Intent shortcutintent = new Intent(
					"com.android.launcher.action.INSTALL_SHORTCUT");
			// 是否允许重复创建
			shortcutintent.putExtra("duplicate", false);
			// 设置名字
			shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, linkTitle);
			// 设置图标
			shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON, appIcon);
			Intent it = new Intent(Intent.ACTION_MAIN);
			it.addCategory(Intent.CATEGORY_LAUNCHER);
			// The launch intent always carries appname (the package name or page URL) and, for
			// pages, the URL again under "url".
			it.putExtra("appname", logoPath);
			if (logoPath.indexOf(":/") > 0) {
				it.putExtra("url", logoPath);
			}
			shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, it);
			// 发送广播
	    	Context context = CommonTool.appContext();
			context.sendBroadcast(shortcutintent); 	// 执行
			appIcon.recycle();
			return true;
		}
    	catch (Exception e) {
    	}
    	return false;
    }

	@Override
	public String objectId() {
		return "qing";
	}

	@Override
	public String allMethods() {
		// Lists exactly the names execute dispatches; a new branch there should be added here too.
		return "install uninstall start hasInstalled listInstalled createIcon isQing";
	}

	@Override
	public String allProperties() {
		return "";
	}
}
