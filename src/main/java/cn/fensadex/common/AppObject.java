/*
 * Exposes the application to page scripts as the "app" object: `execute` takes a function name in
 * `arg[0]`, runs it or hands it on, and answers through an `IAsyncResult`. `HttpRequestTask` runs
 * one HTTP fetch on a worker thread, with a response cache on disk and multipart upload.
 * `AutoUpdater` checks the headers of an update package, unzips it, runs its `update.sql` and
 * tells the main page. `update` starts that check when the network changes while on WiFi. A single
 * `MediaPlayer` is shared by `playAudio`, `onPause`/`onResume`, `onCompletion` and `stopVoice`.
 */
package cn.fensadex.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class AppObject implements MediaPlayer.OnCompletionListener, IScriptable, Observer {
	/**
	 * One request per instance: `run` rewrites `_uri` and `_post` while it normalizes them, so an
	 * instance runs once. It leaves the body or an error message in `_result` and reports through
	 * `_listener` on the worker thread.
	 */
	public static class HttpRequestTask implements Runnable {
		public final IAsyncResult _listener;
		public String _uri, _post, _files, _result;
		/**
		 * Default is one day. A value below 1 makes `run` skip the cached file and always go to
		 * the network.
		 */
		private long _cacheTime = 24 * 60 * 60 * 1000; // 缓存一天（单位：毫秒）

		HttpRequestTask(String uri, String post, IAsyncResult rs) {
			_uri = uri;
			_post = post;
			_listener = rs;
		}

		public void setFiles(String files) {
			_files = files;
		}

		/**
		 * 设置缓存时长，单位：毫秒
		 */
		public void setCacheTime(long cacheTime) {
			_cacheTime = cacheTime;
		}

		/**
		 * Re-encodes a raw "k=v&k2=v2" string, splitting each item at its first '='. For example
		 * "a b=c&d" gives "a+b=c&d=". An item with no '=', or one that starts with '=', is encoded
		 * whole with an empty value. An item whose encoding throws is dropped.
		 */
		private String stringToPair(String pairs, String charset) {
			StringBuilder build = new StringBuilder(32);
			String[] param = pairs.split("&");
			boolean first = true;

			for (String item : param) {
				try {
					int n = item.indexOf("=");
					String k, v;
					if (n > 0) {
						k = URLEncoder.encode(item.substring(0, n), charset);
						v = URLEncoder.encode(item.substring(n + 1), charset);
					} else {
						k = URLEncoder.encode(item, charset);
						v = "";
					}
					if (first)
						first = false;
					else
						build.append('&');

					build.append(k).append('=').append(v);
				} catch (Exception ex) {
				}
			}

			return build.toString();
		}

		/**
		 * Turns each key of the JSON object into an encoded key=value pair, in the object's own
		 * key order. Any entry that throws is left out.
		 */
		private String jsonToPair(JSONObject json, String charset) {
			Iterator<?> iter = json.keys();
			StringBuilder build = new StringBuilder(32);
			boolean first = true;

			while (iter.hasNext()) {
				String k, v;
				try {
					k = (String) iter.next();
					v = json.getString(k);
					k = URLEncoder.encode(k, charset);
					v = URLEncoder.encode(v, charset);
					if (first)
						first = false;
					else
						build.append('&');
					build.append(k).append('=').append(v);
				} catch (Exception ex) {
				}
			}

			return build.toString();
		}

		/**
		 * The body is read in one of three shapes: a JSON object, a query string, or one keyword.
		 * The multipart field map `post` is kept only when files are also sent, and the response
		 * is decoded with `charset`.
		 */
		@Override
		public void run() {
			JSONObject post = null, files = null;
			String charset = "utf-8";
			int status = 0;
			File data = null;
			boolean saveat = true;

			_result = "";
			try {
				// `_post` forms: "" means no body; a '{' object may carry the control keys
				// "charset" and "cache_time"; text with '=' after its first character is a query
				// string; "true"/"false" switches the cache file on or off; a charset name sets
				// the response charset. Any other text is sent as it is. A name that is illegal as
				// a charset makes `isSupported` throw, which ends the request as an error.
				if (_post != null) {
					if (_post.length() < 1) {
						_post = null;

					} else if (_post.charAt(0) == '{') {
						post = new JSONObject(_post);
						if (post.has("charset")) {
							charset = post.getString("charset").toLowerCase(Locale.US);
							post.remove("charset");
						}

						if (post.has("cache_time")) {
							// Seconds become milliseconds, so 60 gives 60000. The product is
							// computed as an int, so values above 2147483 seconds overflow before
							// being stored.
							_cacheTime = post.getInt("cache_time") * 1000;
							post.remove("cache_time");
						}

						if (post.length() > 0)
							_post = jsonToPair(post, charset);
						else
							_post = null;
						// The JSON fields are kept only for the multipart path, which writes each
						// one as its own part. Otherwise the encoded string alone is sent.
						if (_files == null || _files.length() < 1)
							post = null;

					} else if (_post.indexOf('=') > 0) {
						// With files present, the raw pairs are also copied, unencoded, into a
						// JSON map for the multipart parts. `_post` is still re-encoded below.
						if (_files != null && _files.length() > 0) {
							post = new JSONObject();
							String[] param = _post.split("&");
							for (String item : param) {
								int n = item.indexOf('=');
								String k, v;
								if (n < 1) {
									k = item;
									v = "";
								} else {
									k = item.substring(0, n);
									v = item.substring(n + 1);
								}

								post.put(k, v);
							}
						}
						_post = stringToPair(_post, charset);

					} else if (_post.equals("true") || _post.equals("false") || Charset.isSupported(_post)) {
						if (_post.equals("true")) {
							saveat = true;

						} else if (_post.equals("false")) {
							saveat = false;

						} else
							charset = _post.toLowerCase(Locale.US);
						_post = null;
					}
				}

				// `_files` is a JSON object or "field=path&..." pairs. Pairs without a field name
				// before '=' are skipped.
				if (_files != null && _files.length() > 0) {
					if (_files.charAt(0) != '{') {
						files = new JSONObject();
						String[] param = _files.split("&");

						for (String item : param) {
							int n = item.indexOf('=');
							if (n < 1)
								continue;

							files.put(item.substring(0, n), item.substring(n + 1));
						}

					} else
						files = new JSONObject(_files);
				}

				// Only the query part is re-encoded, with the request charset. A '?' at index 0 is
				// left alone.
				int n = _uri.indexOf('?');
				if (n > 0)
					_uri = _uri.substring(0, n + 1) + stringToPair(_uri.substring(n + 1), charset);
				// A plain GET is cached under the URL alone. Otherwise the body and files are
				// joined in with newlines, so different posts to one URL get separate cache files.
				if (saveat)
					data = CommonTool.cachePathOfURL(_post == null && _files == null ? _uri : _uri + "\n" + _post + "\n" + _files);

				InputStream input = null;
				// The network is used when there is no cache file, caching is off, the file is
				// missing, or the file is older than `_cacheTime`. For example, with one day and a
				// file written 25 hours ago the URL is fetched again.
				if (data == null || _cacheTime < 1 || !data.isFile() || _cacheTime < System.currentTimeMillis() - data.lastModified()) {
					HttpURLConnection conn = (HttpURLConnection) (new URL(_uri)).openConnection();
					conn.setReadTimeout(120000);
					conn.setConnectTimeout(120000);
					conn.setUseCaches(false);
					conn.setInstanceFollowRedirects(true);
					conn.setRequestProperty("Connection", "keep-alive");
					conn.setRequestProperty("User-Agent", Constant.USER_AGENT);

					if (files != null && files.length() > 0) { // 含文件的post
						// The boundary is built from the field map's hash (0 without fields) plus
						// the current time in milliseconds.
						String BOUNDARY = "--" + (post != null ? post.hashCode() : 0) + System.currentTimeMillis();
						conn.setRequestMethod("POST");
						conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
						conn.setDoInput(true);
						conn.setDoOutput(true);

						DataOutputStream request = new DataOutputStream(conn.getOutputStream());
						// Each part starts with CRLF, "--" and the boundary. The first part's
						// leading CRLF falls in the multipart preamble.
						if (post != null && post.length() > 0) {
							Iterator<?> iter = post.keys();
							while (iter.hasNext()) {
								String k = (String) iter.next();
								String v = post.getString(k);
								StringBuilder sb = new StringBuilder();
								sb.append("\r\n--").append(BOUNDARY).append("\r\n");
								sb.append("Content-Disposition: form-data; name=\"");
								sb.append(k).append("\"\r\n\r\n").append(v);
								request.write(sb.toString().getBytes("utf-8"));
							}
						}

						Iterator<?> iter = files.keys();
						while (iter.hasNext()) {
							String k = (String) iter.next();
							String v = files.getString(k);
							// A file entry that `fileByName` does not resolve to a regular file is
							// left out without error.
							File file = CommonTool.fileByName(v, true);

							if (file.isFile()) {
								FileInputStream inputs = new FileInputStream(file);
								StringBuilder sb = new StringBuilder();
								sb.append("\r\n--").append(BOUNDARY).append("\r\n");
								sb.append("Content-Disposition: form-data; name=\"");
								sb.append(k).append("\"; filename=\"");
								sb.append(file.getName()).append("\"\r\n");
								sb.append("Content-Type: ");
								sb.append(CommonTool.mimeOf(file.getName())).append("\r\n\r\n");
								request.write(sb.toString().getBytes("utf-8"));

								byte[] buffer = new byte[8192];
								while (true) {
									int count = inputs.read(buffer);
									if (count == -1)
										break;

									request.write(buffer, 0, count);
								}

								inputs.close();
							}
						}

						// The closing delimiter ends with "--" after the boundary.
						StringBuilder sb = new StringBuilder();
						sb.append("\r\n--").append(BOUNDARY).append("--\r\n");
						request.write(sb.toString().getBytes("utf-8"));

					} else if (_post != null && _post.length() > 0) {
						// Each URL-encoded POST takes the next value of the shared static
						// `_seqid`. `Request-Md5` hashes "fensadex-<id>-<length>". For encoded
						// bodies, which are ASCII, the character count used as Content-Length
						// equals the byte count.
						conn.addRequestProperty("Request-Id", "" + (++AppObject._seqid));
						conn.setRequestProperty("Content-Length", "" + _post.length());
						conn.addRequestProperty("Request-Md5", CommonTool.md5(String.format(Locale.US, "fensadex-%d-%d", _seqid, _post.length())));

						conn.setDoInput(true);
						conn.setDoOutput(true);
						conn.setRequestMethod("POST");
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						DataOutputStream postup = new DataOutputStream(conn.getOutputStream());
						postup.writeBytes(_post);
						postup.flush();
						postup.close();
					} else {
						conn.setRequestMethod("GET");
						conn.setDoInput(true);
					}

					// Redirects are followed above. Any final status other than 200 ends in the
					// catch, with the message "Status code: N".
					int sc = conn.getResponseCode();
					if (sc != HttpURLConnection.HTTP_OK) {
						throw new Exception("Status code: " + sc);
					}

					input = conn.getInputStream();
					// The response is first copied into the cache file and then read back from it.
					// Without a cache file, or when the copy reports failure, the network stream
					// is read directly.
					if (data != null && CommonTool.copyFile(input, data))
						input = new FileInputStream(data);
				} else {
					input = new FileInputStream(data);
				}
				_result = CommonTool.readStream(input, charset);

			} catch (Exception ex) {
				// Failure reports `Constant.ERROR_EXCEPTION` with the exception message, which may
				// be null. Success reports status 0 with the decoded body.
				status = Constant.ERROR_EXCEPTION;
				_result = ex.getMessage();
				ex.printStackTrace();
			}
			if (_listener != null)
				_listener.onResult(status, _result);
		}
	}

	/**
	 * Created eagerly on first use of the class. The constructor reads preferences, assets and the
	 * display through `CommonTool` at that moment.
	 */
	private static AppObject _app = new AppObject();
	/**
	 * Seeded from the low 24 bits of the clock, so request ids differ between launches.
	 */
	private static int _seqid = (int) (System.currentTimeMillis() & 0xffffffL);

	/**
	 * One listener is shared by every update download. `willDownload` stores `_updated` from the
	 * headers, and the later `didFinished` of the same download saves it.
	 */
	public DownloadManager.DownloadListener AutoUpdater = new DownloadManager.DownloadListener() {
		private int _version = 0;
		private int _updated = 0;

		private boolean runSql(File file) {
			if (file.isFile()) {
				boolean succ = true;
				FileInputStream input = null;
				try {
					input = new FileInputStream(file);
					String sql = CommonTool.readStream(input, "utf-8");
					// The 12-character marker is followed by exactly 8 characters, read as a float
					// and truncated. For example "-- version: 102.5000" gives 102. A shorter
					// script, or unparsable text, throws, and the update counts as failed before
					// any SQL runs.
					if (sql.startsWith("-- version: ")) {
						String val = sql.substring(12, 20);
						_version = (int) Float.parseFloat(val);
					}

					succ = DbiObject.shared().batchSQL(sql);
				} catch (Exception ex) {
					ex.printStackTrace();
					succ = false;
				} finally {
					// If opening the file failed, `input` is null. The NullPointerException is
					// swallowed here.
					try {
						input.close();
					} catch (Exception ex) {
					}
				}

				// The script is deleted whether it succeeded or not, so the same file is never run
				// twice.
				file.delete();
				return succ;
			}

			// A package without `update.sql` counts as a success.
			return true;
		}

		@Override
		public void didFinished(String name, File filename, boolean error) {
			// Download errors, unzip failure and SQL failure all reach the page as `error ==
			// true`.
			if (!error) {
				File path = new File(Constant.BASE_FOLDER, Constant.APP_DIR_UPDATES);
				boolean go = CommonTool.unzip(filename, path);
				if (go) {
					File sql = new File(path, "update.sql");
					go = runSql(sql);
				}

				if (!go) {
					error = true;
				} else {
					SharedPreferences prefer = CommonTool.getSharedPreferences();
					SharedPreferences.Editor editor = prefer.edit();
					if (_version > 0) {
						editor.putInt("version", _version);
					}

					// `lastime_<name>` keeps the Last-Updated header value. `version` changes only
					// when the script carried a version marker.
					editor.putInt("lastime_" + name, _updated).commit();
				}
			}

			// Needs a `BrowserView` registered under "main" to call `app_download(name, 'update',
			// error)`. The downloaded zip is deleted in every case.
			BrowserView view = (BrowserView) PluginManager.shared().objectForKey("main");
			view.runJscript("app_download('" + name + "', 'update', " + error + ")");
			filename.delete();
		}

		@Override
		public String willDownload(HttpURLConnection conn, String name) {
			// Returns null to accept the download, or an error text. Last-Updated must be above
			// 86400 (a missing header reads as 0), and Project-Name and Project-Update must match.
			// A missing name header throws, leaving "error: project".
			String err = "error: project";

			try {
				_updated = conn.getHeaderFieldInt("Last-Updated", 0);
				if (_updated <= 86400)
					err = "error: last-updated";
				else if (!conn.getHeaderField("Project-Name").equals(Constant.APP_NAME))
					err = "error: project-name";
				else if (!conn.getHeaderField("Project-Update").equals(name))
					err = "error: project-update";
				else
					err = null;
			} catch (Exception ex) {
			}

			return err;
		}
	};
	private MediaPlayer player = null;
	private String baseURL, onlineURL, fileURL;
	private String userid, osInfo;
	private int lastime;
	/**
	 * -1 means nothing is paused. Otherwise it holds the position in milliseconds saved by
	 * `onPause`.
	 */
	private int _paused = -1;

	public Runnable checkVersion = new Runnable() {
		@Override
		public void run() {

		}
	};

	/**
	 * The home URL comes from the saved "homeurl". If none is saved, it is the bundled index.html
	 * when that asset opens, or else the `app_url` resource, and the choice is saved.
	 */
	private AppObject() {
		SharedPreferences config = CommonTool.getSharedPreferences();

		baseURL = config.getString("homeurl", "");
		SharedPreferences.Editor editor = config.edit();
		if (baseURL.length() < 1) {
			try {
				CommonTool.openAssets("index.html").close(); // 是否存在index.html文件
				baseURL = "app://m/index.html";
			} catch (Exception e) {
				baseURL = CommonTool.getString(R.string.app_url);
			}

			editor.putString("homeurl", baseURL);
		}

		int pos = baseURL.lastIndexOf("/");
		if (pos < 7) {
			baseURL = baseURL + "/";
		} else {
			baseURL = baseURL.substring(0, pos + 1);
		}

		// Reads the previous launch time in seconds before the current one is queued for saving,
		// so scripts see the last visit.
		lastime = config.getInt("lastime", 0);
		userid = CommonTool.deviceId();
		fileURL = "file://" + Constant.BASE_FOLDER.getAbsolutePath() + "/";
		onlineURL = CommonTool.getString(R.string.app_url);
		editor.putInt("lastime", (int) (System.currentTimeMillis() / 1000));

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windows = (WindowManager) CommonTool.getSystemService(Context.WINDOW_SERVICE);
		windows.getDefaultDisplay().getMetrics(metrics);
		// A JSON literal that `allProperties` inserts as it is.
		osInfo = String.format(Locale.US, "{\"name\":\"%s\", \"version\":\"%s\", \"width\":%d, \"height\":%d}", "Android", Build.VERSION.RELEASE,
				metrics.widthPixels, metrics.heightPixels);

		// `mkdir` makes one level only, so the base folder is created before its Caches, updates
		// and Pictures subfolders. Failures are shown as a toast.
		try {
			if (!Constant.BASE_FOLDER.exists())
				Constant.BASE_FOLDER.mkdir();

			File path = new File(Constant.BASE_FOLDER, "Caches/");
			if (!path.exists())
				path.mkdir();

			path = new File(Constant.BASE_FOLDER, Constant.APP_DIR_UPDATES);
			if (!path.exists())
				path.mkdir();

			path = new File(Constant.BASE_FOLDER, "Pictures/");
			if (!path.exists())
				path.mkdir();

		} catch (Exception ex) {
			CommonTool.showToast(ex.getMessage());
		}

		String version = config.getString("currentVersion", "");
		if (CommonTool.isEmpty(version) || !version.equals(Constant.VERSION)) {
			editor.putString("currentVersion", Constant.VERSION);
		}
		// All the preference edits made in this constructor are committed together here.
		editor.commit();
		DownloadManager.shared().loadFromConfig(CommonTool.appContext());
		// Registers for network changes, which then arrive in `update`.
		NetworkStatus.shared().addObserver(this);
	}

	public static AppObject shared() {
		return _app;
	}

	@Override
	public String objectId() {
		return "app";
	}

	/**
	 * Lists the names scripts may call, separated by spaces, followed directly by the plugin
	 * names. `execute` dispatches on these names.
	 */
	@Override
	public String allMethods() {
		return "networkType update md5 base64 showDownload removeDownload isDownloading showSetting "
				+ "fetchUrl playAudio playVideo showStatus setValue getValue intValue cleanCache setOrientation "
				+ "openBrowser makeCall loginWith shareWith payWith shareAuto sendSms sendMail "
				+ "openSetting showToast takePhoto takeImage pickImage pickDate pickTime stopVoice"
				+ PluginManager.shared().allPluggable();
	}

	@Override
	public String allProperties() {
		// Builds a comma-led list of script properties. Strings go in single quotes; `lastime` is
		// inserted as a raw number and `osInfo` as raw JSON.
		StringBuilder str = new StringBuilder(64);

		str.append(",name:'").append(Constant.APP_NAME);
		str.append("',title:'").append(Constant.APP_TITLE);
		str.append("',appid:'").append(Constant.APP_ID);
		str.append("',userid:'").append(userid);
		str.append("',fileUrl:'").append(fileURL);
		str.append("',baseUrl:'").append(baseURL);
		str.append("',url:'").append(onlineURL);
		str.append("',version:'").append(Constant.VERSION);
		str.append("',lastime:").append(lastime);
		str.append(",osInfo:").append(osInfo);

		return str.toString();
	}

	/**
	 * 读取整数值，add 不为 0 时累加后保存
	 */
	public int intValue(String key, int add) {
		// Uses `storagePreferences`, not the config preferences of the constructor. A missing key
		// counts as 0. If 5 is stored and add is 2, 7 is saved and returned; with add 0 the value
		// is only read.
		SharedPreferences store = CommonTool.storagePreferences();
		int count = store.getInt(key, 0);
		if (add != 0) {
			count += add;

			store.edit().putInt(key, count).commit();
		}

		return count;
	}

	/**
	 * Returns `defval` when the key is absent. `execute` maps a null result to the text "null".
	 */
	public String getValue(String key, String defval) {
		SharedPreferences store = CommonTool.storagePreferences();

		return store.getString(key, defval);
	}

	public void setValue(String key, String value) {
		SharedPreferences store = CommonTool.storagePreferences();
		store.edit().putString(key, value).commit();
	}

	public void setValue(String key, float value) {
		SharedPreferences store = CommonTool.storagePreferences();
		store.edit().putFloat(key, value).commit();
	}

	public void setValue(String key, boolean value) {
		SharedPreferences store = CommonTool.storagePreferences();
		store.edit().putBoolean(key, value).commit();
	}

	public int networkType() {
		return NetworkStatus.shared().getStatus();
	}

	public void fetchUrl(String uri, String post, String files, IAsyncResult rs) {
		if (uri.startsWith("file:///data") || uri.startsWith("file:///sys")) {
			rs.onResult(-1, false);
			return;
		}

		HttpRequestTask http = new HttpRequestTask(uri, post, rs);
		http.setFiles(files);

		new Thread(http).start();
	}

	@Override
	public void execute(String[] arg, IAsyncResult rs) {
		// `count` is the number of arguments after the name. A branch that starts async work
		// returns and leaves `rs` to it. When arguments are missing, the caller's `arg[0]` is
		// replaced with the usage text and the result stays "void".
		String funname = arg[0];
		Object result = "void";
		Intent intent = null;
		int pingcode = 0, count = arg.length - 1;

		if (funname.equals("showStatus")) {
			if (count > 0) {
				// Any non-empty argument shows the status bar. Window flags are changed on the UI
				// thread.
				final boolean show = !CommonTool.isEmpty(arg[1]);

				CommonTool.appContext().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (show)
							CommonTool.appContext().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
						else
							CommonTool.appContext().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					}
				});
				result = show;
			} else {
				arg[0] = "showStatus(boolean)";
			}
		} else if (funname.equals("networkType")) {
			result = networkType();

		} else if (funname.equals("update")) {
			if (count > 1) {
				boolean repeat = (count > 2) ? !CommonTool.isEmpty(arg[3]) : false;
				DownloadManager.shared().checkUpdate(arg[1], arg[2], repeat, AutoUpdater);

			} else
				arg[0] = "update(name, title, repeat=false)";
		} else if (funname.equals("md5")) {
			if (count > 0) {
				result = CommonTool.md5(arg[1]);
			} else {
				arg[0] = "md5(string)";
			}
		} else if (funname.equals("base64")) {
			if (count > 0) {
				try {
					byte[] buf = arg[1].getBytes("utf-8");
					result = Base64.encodeToString(buf, Base64.NO_WRAP);
				} catch (Exception ex) {
					result = false;
				}
			} else {
				arg[0] = "base64(string)";
			}

		} else if (funname.equals("playAudio")) {
			if (count > 0) {
				boolean loop = (count > 1) ? !CommonTool.isEmpty(arg[2]) : false;
				result = playAudio(arg[1], loop);
			} else {
				arg[0] = "playAudio(url, loop=false)";
			}

		} else if (funname.equals("playVideo")) {
			if (count > 0) {
				// Text containing "://" is opened as a URL. Anything else is looked up as a local
				// file, and a missing file gives the text "false".
				if (arg[1].indexOf("://") > 0) {
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(arg[1]), "video/*");
				} else {
					File file = CommonTool.fileByName(arg[1], true);
					if (file.isFile()) {
						intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(file), "video/*");
					} else {
						result = "false";
					}
				}
			} else {
				arg[0] = "playVideo(url)";
			}

		} else if (funname.equals("setValue")) {
			if (count > 1) {
				setValue(arg[1], arg[2]);
				result = true;
			} else {
				arg[0] = "setValue(name, value)";
			}
		} else if (funname.equals("getValue")) {
			if (count > 0) {
				String def = (count > 1) ? arg[2] : null;
				result = getValue(arg[1], def);
				if (result == null)
					result = "null";
			} else {
				arg[0] = "getValue(name, defval=null)";
			}
		} else if (funname.equals("intValue")) {
			if (count > 0) {
				int add = (count > 1) ? Integer.parseInt(arg[2]) : 0;
				result = intValue(arg[1], add);
			} else {
				arg[0] = "intValue(name, add=0)";
			}
		} else if (funname.equals("setOrientation")) { // Orientation(Landscape | Portrait | Landscape+Portrait)
			if (count > 0) {
				int orienta;

				// Anything other than "portrait" or "landscape", such as "landscape+portrait",
				// lets the sensor pick the orientation.
				arg[1] = arg[1].toLowerCase(Locale.US);
				if (arg[1].equals("portrait"))
					orienta = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				else if (arg[1].equals("landscape"))
					orienta = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				else
					orienta = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
				CommonTool.appContext().setRequestedOrientation(orienta);
				result = true;
			} else {
				arg[0] = "setOrientation(orient)";
			}

		} else if (funname.equals("openBrowser")) {
			if (count > 0) {
				Uri uri = Uri.parse(arg[1]);
				intent = new Intent(Intent.ACTION_VIEW, uri);
			} else {
				arg[0] = "openBrowser(url)";
			}
		} else if (funname.equals("makeCall")) { // 打电话
			if (count > 0) {
				Uri uri = Uri.parse("tel:" + arg[1]);
				intent = new Intent(Intent.ACTION_DIAL, uri);
			} else {
				arg[0] = "makeCall(tel)";
			}
		} else if (funname.equals("allPlugins")) {
			result = PluginManager.shared().allPlugins();

		} else if (funname.equals("loginWith")) {
			if (count > 0) {
				PluginManager.shared().loginWith(arg[1], rs);
				return;
			} else
				arg[0] = "loginWith(callback, type)";

		} else if (funname.equals("payWith")) {
			if (count > 1) {
				PluginManager.shared().payWith(arg[1], arg[2], rs);
				return;
			} else
				arg[0] = "payWith(callback, type, order)";
		} else if (funname.equals("shareWith")) {
			if (count > 1) {
				// The text "null" becomes a real null callback before it reaches the plugin.
				if ("null".equals(arg[1]))
					arg[1] = null;
				PluginManager.shared().shareWith(arg[1], arg[2], rs);
				return;
			} else
				arg[0] = "shareWith(callback, type, json)";

		} else if (funname.equals("shareAuto")) {
			if (count > 0) {
				intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TEXT, arg[1]);
				intent.setType("text/plain");

				String sendto = CommonTool.getString(R.string.sendto);
				CommonTool.appContext().startActivity(Intent.createChooser(intent, sendto));

				result = true;
				// The chooser is already started above, so the intent is cleared to keep the
				// shared launch code from starting it a second time.
				intent = null;
			} else {
				arg[0] = "shareAuto(text)";
			}

		} else if (funname.equals("sendSms")) {
			if (count > 0) {
				String body = (count > 1) ? arg[2] : null;

				// Commas become the ';' separator of smsto, so "123,456" gives "smsto:123;456".
				if (arg[1].indexOf(',') > 0)
					arg[1] = arg[1].replace(',', ';');
				Uri uri = Uri.parse("smsto:" + arg[1]);
				intent = new Intent(Intent.ACTION_SENDTO, uri);

				if (body != null && body.length() > 0) {
					intent.putExtra("sms_body", body);
				}
			} else {
				arg[0] = "sendSms(to, body=null)";
			}

		} else if (funname.equals("sendMail")) {
			if (count > 0) {
				String subject = (count > 1) ? arg[2] : null;
				String body = (count > 2) ? arg[3] : null;

				// Several addresses go in `EXTRA_EMAIL` with a bare "mailto:" URI. A single
				// address goes in the URI itself. The subject is set even when it is null.
				if (arg[1].indexOf(",") > 0) {
					intent = new Intent(Intent.ACTION_SENDTO);
					intent.setData(Uri.parse("mailto:"));// 限定邮件应用
					intent.putExtra(Intent.EXTRA_EMAIL, arg[1].split(","));
				} else {
					Uri uri = Uri.parse("mailto:" + arg[1]);
					intent = new Intent(Intent.ACTION_SENDTO, uri);
				}

				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				if (body != null && body.length() > 0) {
					intent.putExtra(Intent.EXTRA_TEXT, body);
				}

			} else {
				arg[0] = "sendMail(to, subject=null, body=null)";
			}

		} else if (funname.equals("openSetting")) {
			intent = new Intent(Settings.ACTION_SETTINGS);

		} else if (funname.equals("showToast")) {
			if (count > 0) {
				CommonTool.showToast(arg[1]);
				result = true;
			} else {
				arg[0] = "showToast(text)";
			}

		} else if (funname.equals("removeDownload")) {
			if (count > 0)
				result = DownloadManager.shared().removeByName(arg[1]);
			else
				arg[0] = "removeDownload(name)";
		} else if (funname.equals("isDownloading")) {
			if (count > 0)
				result = DownloadManager.shared().isDownloading(arg[1]);
			else
				arg[0] = "isDownloading(name)";

		} else if (funname.equals("fetchUrl")) { // fetchUrl(url, params=null)
			if (count > 0) {
				// Rejects the same paths as `fetchUrl`, but answers `false` through the normal
				// result at the end.
				if (arg[1].startsWith("file:///data") || arg[1].startsWith("file:///sys")) {
					result = false;
				} else {
					String post = (count > 1) ? arg[2] : null;
					String files = (count > 2) ? arg[3] : null;
					fetchUrl(arg[1], post, files, rs);
					return;
				}
			} else {
				arg[0] = "fetchUrl(url, post=null)";
			}

		} else if (funname.equals("cleanCache")) {
			result = FsoObject.shared().removeDir(Constant.APP_DIR_CACHES, false);

		} else if (funname.equals("takeImage") || funname.equals("takePhoto")) {
			String size = (count > 0) ? arg[1] : null;
			CommonTool.takeImage(size, rs);
			return;

		} else if (funname.equals("pickImage")) {
			String size = (count > 0) ? arg[1] : null;
			CommonTool.pickImage(size, rs);
			return;

		} else if (funname.equals("pickDate")) {
			String date = (arg.length > 1) ? arg[1] : null;
			String text = (arg.length > 2) ? arg[2] : null;
			CommonTool.pickDate(date, text, rs);
			return;

		} else if (funname.equals("pickTime")) {
			String month = (arg.length > 1) ? arg[1] : null;
			String format = (arg.length > 2) ? arg[2] : null;
			CommonTool.pickTime(month, format, rs);
			return;

		} else if (funname.equals("stopVoice")) {
			result = stopVoice();

		} else {
			// Unknown names go to a plugin registered under the same name. With no such plugin,
			// `arg[0]` becomes "<name> not found".
			IPluggable plugin = PluginManager.shared().getPluggable(funname);
			if (plugin != null) {
				plugin.execute(arg, rs);
				return;
			} else
				arg[0] = funname + " not found";
		}

		// A started activity returns without calling `rs`. A launch that throws, for example when
		// no app takes the intent, reports `false`.
		if (intent != null) {
			try {
				if (pingcode > 0) {
					CommonTool.appContext().startActivityForResult(intent, pingcode);
				} else {
					CommonTool.appContext().startActivity(intent);
				}

				return;
			} catch (Exception ex) {
				ex.printStackTrace();
				result = false;
			}
		}

		// A null result is sent as `false`. Every other value, including "void", is sent as it is.
		rs.onResult(0, arg[0] != null && result == null ? false : result);
	}

	/**
	 * Saves the position only while playing, so a second pause does not overwrite it.
	 */
	public void onPause() {
		if (player != null && player.isPlaying()) {
			player.pause();
			_paused = player.getCurrentPosition();
		}
	}

	/**
	 * Seeks back to the saved position and restarts playback. If `seekTo` throws, `_paused` keeps
	 * its value for the next resume.
	 */
	public void onResume() {
		if (player != null && _paused != -1) {
			try {
				player.seekTo(_paused);
				_paused = -1;
				player.start();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Reuses the existing player after `stop`, which may throw in some states, and `reset`;
	 * otherwise it creates a new one. `prepare` is synchronous, so streaming sources block the
	 * calling thread. Any failure returns false.
	 */
	public boolean playAudio(String file, boolean loop) {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception ex) {
			}
			player.reset();
		} else
			player = new MediaPlayer();

		boolean succ = false;
		try {
			if (file.startsWith("file:///android_asset/")) {
				file = file.substring(22);
				AssetFileDescriptor fd = CommonTool.appContext().getAssets().openFd(file);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else if (file.startsWith("file://"))
				player.setDataSource(file.substring(7));
			else
				player.setDataSource(file);

			player.setLooping(loop);
			player.setOnCompletionListener(this);
			player.prepare();
			player.start();
			succ = true;
		} catch (Exception ex) {
		}

		return succ;
	}

	/**
	 * Releases and drops the shared player, so the next `playAudio` creates a fresh one. Looping
	 * playback does not reach this.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		try {
			player.release();
		} catch (Exception ex) {
		}
		player = null;
	}

	/**
	 * Stops the app's own player, then forwards "stopVoice" to a plugin of that name with a
	 * callback that does nothing. It returns true in every case.
	 */
	public boolean stopVoice() {
		if (player != null) {
			try {
				player.stop();
				player.release();
				player = null;
			} catch (Exception ex) {
			}
		}

		IPluggable plugin = PluginManager.shared().getPluggable("stopVoice");
		if (plugin != null)
			plugin.execute(new String[] { "stopVoice" }, new IAsyncResult() {
				@Override
				public void onResult(int state, Object data) {
				}
			});

		return true;
	}

	/**
	 * Runs on each network change, but only acts when WiFi is available.
	 */
	@Override
	public void update(Observable observable, Object data) {
		if (observable instanceof NetworkStatus && NetworkStatus.hasWiFi()) {
			SharedPreferences config = CommonTool.getSharedPreferences();

			int update = config.getInt("update_trytime", 0);
			CommonTool.log(Log.INFO, "NetworkStatus changed: " + update);

			int stamp = (int) (System.currentTimeMillis() / 1000);
			// `js_update_time` holds a number of seconds as text. A value below 1 falls back to 12
			// hours.
			int period = Integer.parseInt(config.getString("js_update_time", "0"));
			if (period < 1)
				period = 12 * 60 * 60;

			// The stamp is saved when the check starts, whatever its outcome. For example, with a
			// last try at 1000 and a period of 43200, the next check runs once the stamp reaches
			// 44200.
			if (update + period <= stamp) {
				DownloadManager.shared().checkUpdate("critical", "系统自动更新", false, AutoUpdater);
				config.edit().putInt("update_trytime", stamp).commit();
			}
		}
	}
}
