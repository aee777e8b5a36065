/*
 * Script-callable file system object: its single shared instance resolves most file names against
 * Constant.BASE_FOLDER and rejects names that resolve outside that folder. execute takes a method
 * name in param[0] and its arguments after it, calls the matching public method, and reports one
 * value through the callback. Failures are stored in the shared _error field. execute clears that
 * field before each call, and the lastError call returns it and then clears it. saveFile passes
 * HTTP downloads to DownloadManager, and an inner listener processes the finished file and reports
 * through the same callback later.
 */
package cn.fensadex.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class FsoObject implements IScriptable {

	/**
	 * The only instance, returned by shared(); the constructor is private, so all callers share
	 * _error.
	 */
	private static FsoObject _fso = new FsoObject();
	/**
	 * These modes are bit flags combined in HttpRequestListener._mode; for example, a temp-file
	 * download (1) that turns out to be a zip becomes 3.
	 */
	private static final int MODE_DEFAULT = 0;
	private static final int MODE_TMPFILE = 1;
	private static final int MODE_ZIPFILE = 2;
	
	/**
	 * Message of the most recent failure, or null when the current call has not failed.
	 */
	private String _error = null;
	private final File home_dir;
	
	private FsoObject() {
		home_dir = Constant.BASE_FOLDER;
	}
	
	public static FsoObject shared() {
		return _fso;
	}
	
	public String objectId() {
		return "fso";
	}

	public String allMethods() {
		return "makeDir clearDir removeDir listDir touch"
			+ " fileInfo readFile writeFile saveFile copyFile moveFile deleteFile"
			+ " isFile isDir isExist lastError";
	}
	
	public String allProperties() {
		return "";
	}
	
	public String lastError() {
		return _error;
	}
	
	/**
	 * Returns the file only when its canonical path is home_dir itself or lies below it; otherwise
	 * returns null, so a name such as "../x" that leaves the folder makes every caller fail.
	 */
	private File fileOf(String name) {
		File file = new File(home_dir, name);
		try {
			// When home_dir is null, the current directory is used as the base.
			String base = (home_dir != null ? home_dir : new File("")).getCanonicalPath();
			String path = file.getCanonicalPath();
			// The trailing separator stops a sibling such as "/base2/x" from matching the base
			// "/base".
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			if (path.equals(base) || path.startsWith(prefix)) {
				return file;
			}
		} catch (Exception ex) {
			_error = ex.getMessage();
		}
		return null;
	}
	
	/**
	 * Decodes the file as an image and passes the bitmap to CommonTool.writeImage; any exception
	 * during decoding or writing gives false.
	 */
	private boolean saveThumb(File filename) {
		boolean result = false;
		try {
			InputStream is = new BufferedInputStream(new FileInputStream(filename));
			Bitmap bmp = BitmapFactory.decodeStream(is);
			is.close();
			result = CommonTool.writeImage(null, bmp);
			bmp.recycle();
			return result;
		} catch (Exception ex) {
			result = false;
		}
		return result;
	}

	@Override
	public void execute(String[] param, IAsyncResult callback) {
		String func = param[0];
		if (func.equals("lastError")) {
			// Reading the error also clears it, so a second lastError call returns "".
			callback.onResult(0, (_error == null ? "" : _error));
			_error = null;
		} else {
			Object o = null;
			int i, count = param.length - 1;
			// Each call except lastError starts with no error, so lastError reports only the
			// failure of the call just before it.
			_error = null;
			if (func.equals("makeDir")) {
				if (count > 0) {
					for (i = 0; i < count; ++i) {
						if (!makeDir(param[i + 1])) break;
					}
					// The result is true only if every name succeeded; makeDir("a","b") with "b"
					// failing stops at i=1 while count is 2, which gives false, and names after
					// the failure are not tried.
					o = (i == count);
				} else {
					param[0] = "makeDir(name,...)";
				}
			} else if (func.equals("removeDir")) {
				if (count > 0) {
					for (i = 0; i < count; ++i) {
						if (!removeDir(param[i + 1], true)) break;
					}
					o = (i == count);
				} else {
					param[0] = "removeDir(name,...)";
				}
			} else if (func.equals("clearDir")) {
				if (count > 0) {
					for (i = 0; i < count; ++i) {
						if (!removeDir(param[i + 1], false)) break;
					}
					o = (i == count);
				} else {
					param[0] = "clearDir(name,...)";
				}
			} else if (func.equals("listDir")) {
				if (count == 1 || count == 2) {
					String s = (count == 2 ? param[2] : null);
					o = listDir(param[1], s);
				} else {
					param[0] = "listDir(name, param=null)";
				}
			} else if (func.equals("touch")) {
				if (count == 1 || count == 2) {
					int stamp = 0;
					if (count > 1) stamp = Integer.parseInt(param[2]);
					o = touch(param[1], stamp);
				} else {
					param[0] = "touch(name, stamp=0)";
				}
			} else if (func.equals("fileInfo")) {
				if (count == 1) {
					o = fileInfo(param[1]);
					if (o == null) {
						// A missing file is reported as the text "null" rather than a null object.
						o = "null";
					}					
				} else {
					param[0] = "fileInfo(name)";
				}
			} else if (func.equals("readFile")) {
				if (count == 1 || count == 2) {
					String charset = "utf-8";
					// The charset name is lowercased before use; it defaults to utf-8 when
					// omitted.
					if (count > 1) charset = param[2].toLowerCase(Locale.US);
					o = readFile(param[1], charset);
					if (o == null) {
						o = "null";
					}
				} else {
					param[0] = "readFile(name, charset='utf-8')";
				}
			} else if (func.equals("writeFile")) {
				if (count == 2 || count == 3) {
					String charset = "utf-8";
					if (count > 2) charset = param[3].toLowerCase(Locale.US);
					o = writeFile(param[1], param[2], charset);
				} else {
					param[0] = "writeFile(name, data, charset='utf-8')";
				}
			} else if (func.equals("saveFile")) {
				if (count > 1) {
					DownloadManager.DownloadListener delegate = null;
					File filename = null;
					// An empty name means the result goes to CommonTool.writeImage, not to a named
					// file: a URL is downloaded to a temp file first, and any other value is read
					// as a local file.
					if (param[1].length() == 0) { // url -> evt
						if (param[2].startsWith("http:") || param[2].startsWith("https:")) {
							delegate = new HttpRequestListener(callback);
							// Fixed temp path under the updates folder; didFinished deletes it
							// after processing.
							filename = new File(home_dir, 
								Constant.APP_DIR_UPDATES+"tempfile");
							((HttpRequestListener)delegate).setMode(MODE_TMPFILE);
						} else {
							filename = CommonTool.fileByName(param[2], false);
							o = saveThumb(filename);
						}
					} else { // url -> dir
						if (param[2].startsWith("http:") || param[2].startsWith("https:")) {
							delegate = new HttpRequestListener(callback);
							filename = CommonTool.fileByName(param[1], false);
						} else {
							o = false;
						}
					}
					if (delegate != null) {					
						try {
							// When the download starts, execute returns without calling the
							// callback; the listener's didFinished reports the result later.
							if (DownloadManager.shared().download(
								new URL(param[2]), param[1], filename, null, delegate))
								return;
							o = false;
						} catch (Exception ex) {
							o = false;
						}
					}
				} else {
					param[0] = "saveFile(name, url)";
				}
			} else if (func.equals("deleteFile")) {
				if (count > 0) {
					for (i = 0; i < count; ++i) {
						if (!deleteFile(param[i + 1])) break;
					}
					o = (i == count);
				} else {
					param[0] = "deleteFile(name,...)";
				}
			} else if (func.equals("copyFile")) {
				if (count == 2) {
					o = copyFile(param[1], param[2]);
				} else {
					param[0] = "copyFile(src, dest)";
				}
			} else if (func.equals("moveFile")) {
				if (count == 2) {
					o = moveFile(param[1], param[2]);
				} else {
					param[0] = "moveFile(src, dest)";
				}
			} else if (func.equals("isFile")) {
				if (count == 1) {
					o = isFile(param[1]);
				} else {
					param[0] = "isFile(name)";
				}
			} else if (func.equals("isDir")) {
				if (count == 1) {
					o = isDir(param[1]);
				} else {
					param[0] = "isDir(name)";
				}
			} else if (func.equals("isExist")) {
				if (count == 1) {
					o = isExist(param[1]);
				} else {
					param[0] = "isExist(name)";
				}
			} else {
				param[0] = func+" not found";
			}
			// Every path that does not return early ends in exactly one callback.
			callback.onResult(0, o);
		}
	}
	
	public boolean makeDir(String name) {
		File dir = fileOf(name);
		if (dir == null) return false;
		try {
			// mkdirs also creates missing parents; it returns false when the directory already
			// exists.
			return dir.mkdirs();
		} catch (Exception ex) {
			_error = ex.getMessage();
		}
		return false;
	}
	
	/**
	 * Deletes the contents depth-first, ignoring individual delete results. The directory itself
	 * is deleted only when self is true, which is how clearDir keeps it.
	 */
	private boolean removeDir(File dir, boolean self) {
		File[] list = dir.listFiles();
		if (list != null) {
			for (File f : list) {
				if (f.isDirectory()) {
					removeDir(f, true);
				} else {
					f.delete();
				}
			}
			return (self ? dir.delete() : true);
		}
		// listFiles gives null when dir is not a directory or cannot be read.
		return false;
	}
	
	public boolean removeDir(String name, boolean self) {
		File dir = fileOf(name);
		if (dir == null) return false;
		return removeDir(dir, self);
	}

	/**
	 * Returns the matching entry names as JSON-style array text, null when name is not a directory
	 * inside the base, and "[]" when the directory cannot be listed.
	 */
	public String listDir(String name, String param) {
		File dir = fileOf(name);
		if (dir == null || !dir.isDirectory()) {
			return null;
		}
		
		boolean first = true;
		String prefix = null, suffix = null, contain = null;
		Pattern regex = null;
		int style = 0;
		Map<String, String> map = CommonTool.stringToMap(param);
		if (map != null) {
			if (map.containsKey("prefix")) prefix = map.get("prefix");
			if (map.containsKey("suffix")) suffix = map.get("suffix");
			if (map.containsKey("contain")) contain = map.get("contain");
			if (map.containsKey("regex")) {
				regex = Pattern.compile(map.get("regex"));
			}
			if (map.containsKey("style")) {
				style = Integer.parseInt(map.get("style"));
			}
		}
		String[] list = dir.list();
		if (list != null) {
			StringBuilder sb = new StringBuilder(128);
			sb.append('[');
			for (int i = 0; i < list.length; ++i) {
				String fname = list[i];
				// A name must pass every filter that is given: prefix, suffix, substring and
				// whole-name regex.
				if (prefix != null && !fname.startsWith(prefix)) continue;
				if (suffix != null && !fname.endsWith(suffix)) continue;
				if (contain != null && fname.indexOf(contain) < 0) continue;
				if (regex != null && !regex.matcher(fname).matches()) continue;
				if (first) first = false; else sb.append(',');
				sb.append('"');
				if (style == 1) {
					sb.append(name).append('/');
				} else if (style == 2) {
					sb.append(dir.getAbsolutePath()).append('/');
				} else if (style == 3) {
					sb.append("file://").append(dir.getAbsolutePath()).append('/');
				}
				sb.append(fname).append('"');
			}
			sb.append(']');
			return sb.toString();
		}
		return "[]";
	}
	
	public boolean touch(String name, int stamp) {
		File file = fileOf(name);
		if (file == null) return false;
		// Creates an empty file first when none exists, so touch works like the shell command.
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (Exception ex) {
				_error = ex.getMessage();
				return false;
			}
		}
		if (stamp == 0) {
			file.setLastModified(System.currentTimeMillis());
		} else {
			// The stamp is in seconds; the 1000L multiply is done in long so large stamps do not
			// overflow int, for example 60 becomes 60000 ms.
			file.setLastModified(stamp * 1000L);
		}
		return true;
	}

	public String fileInfo(String name) {
		File dir = fileOf(name);
		if (dir == null || !dir.exists()) {
			return null;
		}
		String type;
		if (dir.isDirectory()) {
			type = "dir";
		} else if (dir.isFile()) {
			type = "file";
		} else {
			type = "other";
		}
		// Output looks like {stamp: 12, size: 34, type: "file"}, with the stamp cut to whole
		// seconds.
		return String.format(Locale.US, "{stamp: %d, size: %d, type: \"%s\"}",
			(int)(dir.lastModified() / 1000), dir.length(), type);
	}

	public String readFile(String name, String charset) {
		File dir = fileOf(name);
		if (dir == null) return null;
		try {
			return CommonTool.readFile(dir, charset);
		} catch (Exception ex) {
			_error = ex.getMessage();
		}
		return null;
	}

	public boolean writeFile(String name, String data, String charset) {
		File dir = fileOf(name);
		if (dir == null) return false;
		try {
			CommonTool.writeFile(dir, data, charset);
			return true;
		} catch (Exception ex) {
			_error = ex.getMessage();
		}
		return false;
	}

	/**
	 * Direct variant of the saveFile call, accepting only "http:" URLs here. It returns true once
	 * the download has been handed to DownloadManager, not when it has finished.
	 */
	public boolean saveFile(String name, String url, IAsyncResult callback) {
		boolean result = false;
		DownloadManager.DownloadListener delegate = null;
		File filename = null;
		if (name == null || name.length() == 0) {
			if (url.startsWith("http:")) {
				delegate = new HttpRequestListener(callback);
				filename = new File(home_dir, 
					Constant.APP_DIR_UPDATES+"tempfile");
				((HttpRequestListener)delegate).setMode(MODE_TMPFILE);
			} else {
				filename = CommonTool.fileByName(url, false);
				result = saveThumb(filename);
			}
		} else {
			if (url.startsWith("http:")) {
				delegate = new HttpRequestListener(callback);
				filename = CommonTool.fileByName(name, false);
			}
		}
		if (delegate != null) {					
			try {
				DownloadManager.shared().download(new URL(url), name, filename, null, delegate);
				result = true;
			} catch (Exception ex) {}
		}
		return result;
	}

	/**
	 * Both names must resolve inside the base; this method opens and closes the source stream, and
	 * copyToFile writes the data.
	 */
	public boolean copyFile(String srcFile, String destFile) {
		boolean result = false;
		File src = fileOf(srcFile);
		File dest = fileOf(destFile);
		if (src == null || dest == null) return false;
		try {
			InputStream in = new FileInputStream(src);
			try {
				result = copyToFile(in, dest);
			} catch (Exception ex) {
				_error = ex.getMessage();
			} finally {
				in.close();
			}
		} catch (Exception ex) {
			_error = ex.getMessage();
		}
		return result;
	}

	public boolean moveFile(String srcFile, String destFile) {
		File from = fileOf(srcFile);
		File to = fileOf(destFile);
		if (from == null || to == null) return false;
		try {
			// An existing target is deleted first so renameTo can replace it.
			if (to.exists()) {
				to.delete();
			}
			return from.renameTo(to);
		} catch (Exception ex) {
			_error = ex.getMessage();
		}
		return false;
	}
	
	public boolean deleteFile(String name) {
		File dir = fileOf(name);
		// Only regular files are deleted; directories give false.
		return (dir == null || !dir.isFile() ? false : dir.delete());
	}
	
	public boolean isFile(String name) {
		File dir = fileOf(name);
		return dir != null && dir.isFile();
	}
	
	public boolean isDir(String name) {
		File dir = fileOf(name);
		return dir != null && dir.isDirectory();
	}
	
	public boolean isExist(String name) {
		File dir = fileOf(name);
		if (dir == null) return false;
		CommonTool.log(Log.INFO, "JsFileSystem.isExist: "+name+"=>"+dir.exists());
		return dir.exists();
	}
	
	/**
	 * Replaces destFile with everything read from input. The input stream is not closed here, so
	 * the caller owns it.
	 */
	public boolean copyToFile(InputStream input, File destFile) {
		boolean result = false;
		try {
			if (destFile.exists()) {
				destFile.delete();
			}
			@SuppressWarnings("resource")
			OutputStream out = new FileOutputStream(destFile);
			try {
				byte[] buffer = new byte[4096];
				int n = 0;
				// read returns -1 at end of stream, which ends the loop.
				while ((n = input.read(buffer)) >= 0) {
					out.write(buffer, 0, n);
				}
			} catch (Exception ex) {
				_error = ex.getMessage();
				return false;
			} finally {
				out.close();
			}
			result = true;
		} catch (Exception ex) {
			_error = ex.getMessage();
		}
		return result;
	}
	
	/**
	 * Download callback that turns a finished download into the script result "true" or "false".
	 * In temp-file mode it passes the image to saveThumb, and for zip content it extracts the
	 * archive.
	 */
	private class HttpRequestListener implements DownloadManager.DownloadListener {
		private IAsyncResult _listener;
		private int _mode = MODE_DEFAULT;
		
		public HttpRequestListener(IAsyncResult listener) {
			_listener = listener;
		}
		
		public void setMode(int mode) {
			_mode = mode;
		}
		
		/**
		 * The archive is extracted beside its target name: "pkg/a.zip" unpacks into fileOf("pkg"),
		 * and a name without a directory part unpacks into home_dir.
		 */
		private boolean unzip(File file, String name) {
			File base = home_dir;
			int pos = name.lastIndexOf("/");
			if (pos > 0) {
				base = fileOf(name.substring(0, pos));
				if (base == null) return false;
			}
			return CommonTool.unzip(file, base);
		}
		
		public void didFinished(String name, File filename, boolean error) {
			String result = (error ? "false" : "true");
			if (!error) {
				if (_mode == MODE_TMPFILE) {
					// Temp-file mode alone (mode 1) goes to saveThumb; any mode with the zip bit
					// (2 or 3) is unzipped.
					result = "" + saveThumb(filename);
				} else if (_mode >= MODE_ZIPFILE) {
					result = "" + unzip(filename, name);
				}
			}
			// Failed downloads and temp files are removed; a plain named download is kept.
			if (error || (_mode & MODE_TMPFILE) != 0) {
				filename.delete();
			}
			_listener.onResult(0, result);
		}
		
		/**
		 * Returns null to accept the response, or an error text when a temp-file download is not
		 * an image. A zip content type adds the zip flag.
		 */
		public String willDownload(HttpURLConnection response, String name) {
			String mime = response.getContentType();
			if (mime == null) mime = "";
			if (mime.equals("application/zip")) {
				_mode |= MODE_ZIPFILE;
			} else if (_mode == MODE_TMPFILE && !mime.startsWith("image/")) {
				return "error mime: "+mime; 
			}
			return null;
		}
	}
}
