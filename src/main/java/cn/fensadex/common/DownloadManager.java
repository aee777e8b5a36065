/*
 * Keeps a single queue of HTTP download tasks for an Android app, saves it as hand-built JSON in
 * SharedPreferences, and runs each task on a fixed thread pool with byte-range resume.
 * loadFromConfig must run first, because it sets _config and the update endpoint and POST body
 * that checkUpdate, synchronize and DownloadActivity read. Tasks added by download or checkUpdate
 * start while _actives is below _threads. From there DownloadInfo.run reports back through
 * didResumed, didProgress, didPaused and didFinished, which keep that slot counter and start the
 * next waiting task. DownloadActivity lists the queue through DownloadAdapter and DownloadCell. It
 * registers as the DownloadManagerListener only between onResume and onPause, and posts its
 * redraws to the UI thread through a Handler.
 */
package cn.fensadex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadManager {
	/**
	 * Scales the pixel sizes of rows and the title bar. Nothing in this class assigns it, so it
	 * stays 1.0 and sizes such as 48 or 45 are used as raw pixels.
	 */
	private static float density = 1.0f;

	/**
	 * SharedPreferences key under which synchronize writes the queue as a JSON array and
	 * loadFromConfig reads it back.
	 */
	private static final String DOWNLOAD_CONFIG = "downloads";

	/**
	 * The numeric order matters: status > DOWNLOAD_STATUS_DOWNING means finished or failed, and
	 * status >= DOWNLOAD_STATUS_DOWNING blocks resume. toggleByIndex, refresh, didFinished, resume
	 * and the long-click dialog all compare these values, so renumbering changes their behaviour.
	 */
	private static final int DOWNLOAD_STATUS_CANCEL = -1;
	private static final int DOWNLOAD_STATUS_READY = 0;
	private static final int DOWNLOAD_STATUS_PAUSED = 1;
	private static final int DOWNLOAD_STATUS_DOWNING = 2;
	private static final int DOWNLOAD_STATUS_FINISH = 3;
	private static final int DOWNLOAD_STATUS_FAILED = 4;
	/**
	 * Eager singleton; DownloadInfo, the adapter and the activity reach the manager through this
	 * field directly rather than through shared().
	 */
	static DownloadManager _manager = new DownloadManager();

	/**
	 * Set by DownloadActivity in onResume and cleared in onPause, so every notification checks it
	 * for null. Calls can arrive on pool threads.
	 */
	private DownloadManagerListener _managerListener;
	/**
	 * Handed over from presentActivity(String, WebView) to DownloadActivity, which takes it in
	 * onCreate and clears it here.
	 */
	private WebView _webview = null;
	/**
	 * The copy-on-write list lets UI code iterate while a pool thread removes a finished task in
	 * didFinished, without ConcurrentModificationException. Each loop sees a snapshot.
	 */
	private List<DownloadInfo> _downloads = new CopyOnWriteArrayList<DownloadManager.DownloadInfo>();
	private SharedPreferences _config = null;
	/**
	 * Update-check endpoint and form body, both built in loadFromConfig and used by checkUpdate.
	 */
	private URL _onlineUrl = null;
	private String _updatePost = null;
	/**
	 * _threads caps how many tasks may be active. _actives goes up in didResumed and down in
	 * didPaused and didFinished, and callers compare the two before calling resume.
	 */
	private int _threads = 3;
	private int _actives = 0;
	/**
	 * Until setThreads replaces it, the pool has two threads while _threads is 3. A third
	 * submitted task waits in the pool queue: it is already counted in _actives but stays READY
	 * until run begins.
	 */
	private ExecutorService _service = Executors.newFixedThreadPool(2);

	// call back
	public interface DownloadListener {
		/**
		 * 下载完成
		 * 
		 * @param name
		 *            下载任务的名称
		 * @param filename
		 *            下载的文件
		 * @param error
		 *            true:下载失败，false:下载全部成功
		 */
		public void didFinished(String name, File filename, boolean error);

		/** 开始下载前回调；返回非null时放弃下载，返回值作为错误信息 */
		public String willDownload(HttpURLConnection connection, String name);
	}

	/**
	 * didDataChange fires when tasks are added or removed, and didStatusChange(position) when one
	 * row's state or progress changes. Implementers must hop to the UI thread themselves, as
	 * DownloadActivity does.
	 */
	public interface DownloadManagerListener {
		public void didDataChange();

		public void didStatusChange(int position);
	}

	/** 私有的构造方法 */
	private DownloadManager() {

	}

	public static DownloadManager shared() {
		return DownloadManager._manager;
	}

	/** 得到下载的任务总个数 */
	public int getCount() {
		return _downloads.size();
	}

	/** 当前激活的下载任务总个数 */
	public int getActives() {
		return _actives;
	}

	/**
	 * 得到当前的并行线程数，默认是2/3
	 * 
	 * @return
	 */
	public int getThreads() {
		return _threads;
	}

	/**
	 * 调整并行线程数，默认是2/3
	 * 
	 * @param threads
	 *            >=1才能生效
	 */
	public void setThreads(int threads) {
		// Values below 1 are ignored and the current pool stays.
		if (threads >= 1) {
			_threads = threads;
			// Tasks already submitted keep running on the previous pool. Only later resume calls
			// submit to the new one.
			_service = Executors.newFixedThreadPool(_threads);
		}
	}

	/** 设定数据改变的回调，在Activity::onResume()和Activity::onPause()callback设定 */
	public void setDownloadManagerListener(DownloadManagerListener l) {
		_managerListener = l;
	}

	/**
	 * 从配置中读取下载的队列
	 * 
	 * @param context
	 *            Application或者Activity
	 */
	public void loadFromConfig(Context context) {
		// Must be called before synchronize, checkUpdate or opening DownloadActivity, all of which
		// read _config.
		_config = context.getSharedPreferences(context.getPackageName(),
				Activity.MODE_PRIVATE);

		String online = context.getResources().getString(R.string.app_url);
		try {
			if (online.indexOf('/', 8) < 0)
				_onlineUrl = new URL(online + "/upgrade.php");
			else
				_onlineUrl = new URL(online + "upgrade.php");

			PackageInfo pkInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(dm);

			// Form body sent with every update check: device, project, version, screen size,
			// stored device id, and an optional extra fragment stored under js_update_post.
			// checkUpdate appends lastime and update to it.
			_updatePost = "device=Android&project=" + Constant.APP_NAME
					+ "&version=" + pkInfo.versionName;
			_updatePost += "&width=" + dm.widthPixels + "&height="
					+ dm.heightPixels;
			_updatePost += "&userid=" + _config.getString("deviceId", "");
			String extra = _config.getString("js_update_post", "");
			if (extra.length() > 0)
				_updatePost += "&" + extra;

			// With no saved queue the method returns here, but _onlineUrl and _updatePost are
			// already set.
			String json = _config.getString(DOWNLOAD_CONFIG, null);
			if (json == null || json.length() < 1)
				return;

			JSONArray jsons = new JSONArray(json);
			for (int i = 0; i < jsons.length(); i++) {
				JSONObject dict = jsons.getJSONObject(i);
				String url = dict.getString("url");
				String name = dict.getString("name");

				DownloadInfo info = new DownloadInfo(new URL(url), name);
				info.status = dict.getInt("status");
				info.repeat = dict.getInt("repeat") != 0;
				// A task saved while downloading has no thread after a restart, so it comes back
				// as PAUSED. resumeAll can restart PAUSED tasks, but not CANCEL ones.
				if (info.status == DOWNLOAD_STATUS_DOWNING)
					info.status = DOWNLOAD_STATUS_PAUSED;
				// for updator
				if (dict.has("title"))
					info.title = dict.getString("title");
				if (dict.has("redirect"))
					info.redirect = new URL(dict.getString("redirect"));
				if (dict.has("etag"))
					info.etag = dict.getString("etag").replace('$', '"');
				if (dict.has("post"))
					info.post = dict.getString("post");

				// total and downtime must be present: getLong and getInt throw otherwise. Any
				// exception jumps to the empty catch, which stops loading the remaining entries
				// but keeps those already added.
				info.total = dict.getLong("total");
				info.downtime = dict.getInt("downtime");
				info.filename = dict.has("filename") ? new File(dict.getString("filename")) : null;
				// Shows a partial file's progress right after loading. run() recomputes readed
				// from the file length anyway.
				if (info.total > 0 && info.filename != null && info.filename.isFile()) // 未完成
					info.readed = info.filename.length();
				_downloads.add(info);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 保存到配置中
	 * 
	 * @param flush
	 *            true:马上提交，false:不提交
	 */
	public void synchronize(boolean flush) {
		// Needs _config from loadFromConfig.
		SharedPreferences.Editor dist = _config.edit();
		if (_downloads.size() > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			boolean first = true;
			for (DownloadInfo info : _downloads) {
				// One-shot tasks that finished or failed are dropped. Repeat tasks are kept in
				// every status so refresh can run them again.
				if (!info.repeat && (info.status == DOWNLOAD_STATUS_FINISH || info.status == DOWNLOAD_STATUS_FAILED))
					continue;
				if (first)
					first = false;
				else
					sb.append(", ");
				// Values are concatenated without JSON escaping, which is why the etag's quotes
				// are swapped for '$' below.
				sb.append("{\"url\": \"").append(info.url);
				sb.append("\", \"name\": \"").append(info.name);
				if (info.title != null)
					sb.append("\", \"title\": \"").append(info.title);
				if (info.filename != null)
					sb.append("\", \"filename\": \"").append(
							info.filename.getAbsolutePath());
				// for updator
				if (info.redirect != null)
					sb.append("\", \"redirect\": \"").append(info.redirect);
				if (info.post != null)
					sb.append("\", \"post\": \"").append(info.post);
				if (info.etag != null)
					sb.append("\", \"etag\": \"").append(
							info.etag.replace('"', '$'));

				// total and downtime are always written, matching the unconditional getLong and
				// getInt in loadFromConfig. repeat is written as 1 or 0.
				sb.append("\", \"total\": " + info.total + ", \"downtime\": "
						+ info.downtime);
				sb.append(", \"status\": ").append(info.status)
						.append(", \"repeat\": ").append(info.repeat ? 1 : 0)
						.append("}");
			}
			sb.append("]");
			// If every task was skipped, "[]" is stored rather than the key being removed.
			dist.putString(DOWNLOAD_CONFIG, sb.toString());
		} else
			dist.remove(DOWNLOAD_CONFIG);
		// When flush is false, the editor is neither committed nor applied, so nothing from this
		// call reaches storage.
		if (flush)
			dist.commit();
	}

	/** 通过文件名查找下载任务，null：没有这个任务 */
	private DownloadInfo findByName(String name) {
		// Names are the unique keys: download and checkUpdate refuse a name that findByName
		// already finds.
		if (name == null || name.length() == 0)
			return null;
		for (DownloadInfo info : _downloads) {
			if (info.name.equals(name))
				return info;
		}
		return null;
	}

	/**
	 * 从地址中提取文件名，在本地根目录创建
	 * 
	 * @param url
	 *            要下载的地址
	 * @param name
	 *            下载任务的名称
	 * @return true:已添加任务，false:名称为空或已有同名任务
	 */
	public boolean download(URL url, String name) {
		// With filename null, run() later derives the target from the URL path under
		// Constant.BASE_FOLDER.
		return download(url, name, null, null, null);
	}

	/**
	 * 添加下载任务
	 * 
	 * @param url
	 *            要下载的地址
	 * @param name
	 *            下载任务的名称
	 * @param filename
	 *            下载的目标地址
	 * @param post
	 *            POST的参数
	 * @param callback
	 *            下载回调
	 * @return true:已添加任务，false:名称为空或已有同名任务
	 */
	public boolean download(URL url, String name, File filename, String post,
			DownloadListener callback) {
		boolean result = true;

		// 没有名称时使用文件名
		if ((name == null || name.length() < 1) && filename != null)
			name = filename.getName();

		if (name == null || findByName(name) != null) {
			result = false;
		} else {
			DownloadInfo info = new DownloadInfo(url, name);
			info.post = post;
			info.filename = filename;
			info.listener = callback;
			// Added before starting so that didProgress can find the task's position through
			// indexOf.
			this._downloads.add(info);

			if (_managerListener != null)
				_managerListener.didDataChange();
			// Without a free slot the task stays READY until didFinished or resumeAll starts it.
			// resume(false) is not blocked here because the status is READY.
			if (_actives < _threads)
				info.resume(false);
		}
		return result;
	}

	/**
	 * 检查升级
	 * 
	 * @param name
	 *            zip的文件名
	 * @param title
	 *            显示的标题
	 * @param repeat
	 *            是否重复执行
	 * @param callback
	 *            结束后回调
	 * @return true:已添加任务
	 */
	public boolean checkUpdate(String name, String title, boolean repeat,
			DownloadListener callback) {
		boolean result = false;
		if (name != null && findByName(name) == null) { // 重复下载同一文件，直接失败
			DownloadInfo down = new DownloadInfo(this._onlineUrl, name);
			StringBuilder sb = new StringBuilder(64);
			// With no stored lastime_news value, checkUpdate("news", ...) produces
			// "...&lastime=0&update=news".
			sb.append(_updatePost).append("&lastime=");
			sb.append(_config.getInt("lastime_" + name, 0)).append(
					"&update=" + name);
			down.post = sb.toString();
			if (title != null && title.length() > 0)
				down.title = title;
			down.repeat = repeat;
			// Update archives always go to BASE_FOLDER/<name>.zip.
			down.filename = new File(Constant.BASE_FOLDER, name + ".zip");
			down.listener = callback;
			result = true;
			_downloads.add(down);
			if (_managerListener != null)
				_managerListener.didDataChange();
			// Like other tasks, an update check starts at once while a slot is free; a repeating
			// one runs again later through refresh().
			if (_actives < _threads)
				down.resume(false);
		}
		return result;
	}

	/** 通过名称删除下载任务 */
	public boolean removeByName(String name) {
		DownloadInfo info = findByName(name);
		boolean result = true;
		if (info == null) {
			result = false;
		} else {
			// pause(true) only acts on a DOWNLOADING task. It marks it CANCEL and releases its
			// slot before removal; other tasks are simply removed.
			info.pause(true);
			_downloads.remove(info);
			if (this._managerListener != null)
				_managerListener.didDataChange();
		}
		return result;
	}

	/** 判断是否下载，或者是等待下载 */
	public boolean isDownloading(String name) {
		// "Waiting" here means PAUSED. READY and CANCEL tasks do not count.
		DownloadInfo info = findByName(name);
		return info != null
				&& (info.status == DOWNLOAD_STATUS_DOWNING || info.status == DOWNLOAD_STATUS_PAUSED);
	}

	/** 通过名称暂停下载任务 */
	public boolean pauseByName(String name) {
		DownloadInfo info = findByName(name);
		boolean result = true;
		if (info == null) {
			result = false;
		} else {
			info.pause(true);
		}
		return result;
	}

	/** 通过名称继续下载任务 */
	public boolean resumeByName(String name) {
		// The slot check comes before the lookup, so a full pool returns false even for a known
		// name. resume(true) can also restart a CANCEL task.
		if (_actives >= _threads)
			return false;
		boolean result = true;
		DownloadInfo info = findByName(name);
		if (info == null) {
			result = false;
		} else {
			info.resume(true);
		}
		return result;
	}

	/** 通过序号删除下载任务 */
	public boolean removeByIndex(int position) {
		boolean result = true;
		// A position past the end returns false.
		if (position >= _downloads.size()) {
			result = false;
		} else {
			DownloadInfo info = _downloads.get(position);
			info.pause(true);
			_downloads.remove(info);
			if (this._managerListener != null)
				_managerListener.didDataChange();
		}
		return result;
	}

	/** 根据位置切换下载 */
	public void toggleByIndex(int position) {
		if (position >= _downloads.size())
			return;
		DownloadInfo info = _downloads.get(position);
		// FINISH and FAILED rows ignore taps; the long-press dialog handles them instead.
		if (info.status > DOWNLOAD_STATUS_DOWNING)
			return;
		// A tap on a running task pauses it by hand (CANCEL), so automatic restarts skip it. A
		// second tap resumes it because resume(true) accepts CANCEL.
		if (info.status == DOWNLOAD_STATUS_DOWNING)
			info.pause(true);
		else {
			if (_actives < _threads)
				info.resume(true);
		}
	}

	/** 重新下载 */
	public void retry(DownloadInfo info) {
		// After a success, the etag, redirect and sizes are dropped so the next run fetches the
		// whole file from the original URL. A failed task keeps them so it can continue a partial
		// file.
		if (info.status == DOWNLOAD_STATUS_FINISH) {
			info.etag = null;
			info.redirect = null;
			info.total = 0;
			info.readed = 0;
		}
		info.status = DOWNLOAD_STATUS_READY;
		// Without a free slot the task stays READY for didFinished or resumeAll to start.
		if (_actives < _threads)
			info.resume(true);
	}

	/** 给指定的下载任务设定监听 */
	public boolean setListener(DownloadListener callback, String name) {
		DownloadInfo info = findByName(name);
		boolean result = true;
		if (info == null) {
			result = false;
		} else {
			info.listener = callback;
		}
		return result;
	}

	/** 删除所有下载任务 */
	public void removeAll() {
		for (DownloadInfo info : _downloads) {
			info.pause(true);
		}
		_downloads.clear();
		if (this._managerListener != null)
			_managerListener.didDataChange();
		// Reset after clearing, so the next task sees every slot free.
		_actives = 0;
		synchronize(false);
	}

	/**
	 * pause(false) leaves tasks PAUSED rather than CANCEL, so resumeAll can restart them later.
	 * The queue is committed at once.
	 */
	public void pauseAll() {
		for (DownloadInfo info : _downloads) {
			info.pause(false);
		}
		_actives = 0;
		synchronize(true);
	}

	/** 开始所有下载任务 */
	public void resumeAll() {
		// Walks the list in order and stops once the slots are full. Running, finished, failed and
		// CANCEL tasks are skipped inside resume(false).
		if (_actives < _threads) {
			for (DownloadInfo info : _downloads) {
				info.resume(false);
				if (_actives == _threads)
					break;
			}
		}
	}

	/** 定时开始所有重复下载任务 */
	public void refresh(long now) {
		boolean refresh = false;
		for (DownloadInfo info : _downloads) {
			if (info.repeat && info.status > DOWNLOAD_STATUS_DOWNING) {
				// downtime is in seconds (didFinished stores currentTimeMillis / 1000), so now
				// must be in seconds too. For example, downtime 1000 and now 8200 gives 1000 +
				// 7200 <= 8200, so the task becomes READY again.
				if (info.downtime + 3600 * 2 <= now) { // 2小时以后再下载
					info.status = DOWNLOAD_STATUS_READY;
					refresh = true;
				}
			}
		}
		if (refresh)
			resumeAll();
	}

	/**
	 * Clears _webview so the opened activity shows no settings button.
	 */
	public void presentActivity(Activity controller) {
		_webview = null;
		Intent it = new Intent(controller, DownloadActivity.class);
		controller.startActivity(it);
	}

	/**
	 * The WebView's context is cast to Activity. config is the URL the activity's settings button
	 * later loads into this WebView.
	 */
	public void presentActivity(String config, WebView webview) {
		Activity controller = (Activity) webview.getContext();
		Intent it = new Intent(controller, DownloadActivity.class);
		it.putExtra("config", config);
		_webview = webview;
		controller.startActivity(it);
	}

	/** downloader need this method, dont call directly!!! */
	public synchronized void didFinished(DownloadInfo info, String message) {
		_actives--;
		CommonTool.log(Log.INFO, "DownloadManager.didFinished: "
				+ (message == null ? "succ" : message));
		// Repeat tasks stay listed with a seconds timestamp for refresh's two-hour check; one-shot
		// tasks leave the list.
		if (info.repeat) { // update, we do not delete from list
			info.downtime = System.currentTimeMillis() / 1000;
			int position = _downloads.indexOf(info);
			if (position >= 0 && _managerListener != null)
				_managerListener.didStatusChange(position);
		} else {
			_downloads.remove(info);
			if (_managerListener != null)
				_managerListener.didDataChange();
		}

		// Finishing one task frees exactly one slot, so only the first waiting task (READY or
		// PAUSED) is started; one cancelled by hand stays.
		for (DownloadInfo item : _downloads) {
			if (item.status >= DOWNLOAD_STATUS_READY && item.status < DOWNLOAD_STATUS_DOWNING) {
				item.resume(false);
				break;
			}
		}
		// Commits the queue after every finished task, so a restart sees the updated list.
		synchronize(true);
	}

	/**
	 * Called by resume before submitting to the pool, so the slot counts as taken even while the
	 * task waits in the pool queue.
	 */
	public synchronized void didResumed(DownloadInfo info) {
		_actives++;
		didProgress(info);
	}

	public synchronized void didPaused(DownloadInfo info) {
		_actives--;
		didProgress(info);
	}

	/**
	 * Not synchronized; run() calls it about once per millisecond while bytes arrive. indexOf
	 * returns -1 for a task already removed, and no callback is made then.
	 */
	public void didProgress(DownloadInfo info) {
		int position = _downloads.indexOf(info);
		if (position >= 0 && _managerListener != null)
			_managerListener.didStatusChange(position);
	}

	/**
	 * One queued download with the state that synchronize persists. run() executes on a pool
	 * thread while pause() is called from other threads. The read loop exits as soon as pause
	 * moves status away from DOWNLOADING or clears handle.
	 */
	class DownloadInfo implements Runnable {
		public URL url;
		public URL redirect;
		public String title; // for updator
		public String name;
		public String etag;
		public String post;
		public int status;
		public boolean repeat; // repeat download
		/**
		 * readed counts bytes already in the local file; total is the expected full size from
		 * Content-Length, or 0 when unknown.
		 */
		public long readed;
		public long total;
		public long downtime; // 上次下载的时间
		public File filename;
		public RandomAccessFile handle;
		public DownloadListener listener;

		/**
		 * Result of submit; pause cancels it with interruption.
		 */
		private Future future;

		/**
		 * constructor
		 * 
		 * @param url
		 *            downloading url
		 * @param name
		 *            下载任务的名称
		 */
		public DownloadInfo(URL url, String name) {
			this.url = url;
			this.name = name;
			this.status = DOWNLOAD_STATUS_READY;
			this.repeat = false;
			this.downtime = 0;
			this.readed = 0;
			this.total = 0;
		}

		/**
		 * Builds the request for the redirect URL if one is stored, otherwise the original URL.
		 * Any exception yields null, which makes run()'s getResponseCode call throw, so the task
		 * ends as FAILED.
		 */
		private HttpURLConnection prepare() {
			HttpURLConnection connection = null;
			try {
				URL uri = redirect != null ? redirect : url; // try redirect URL
				CommonTool.log(Log.INFO, "DownloadManager.download: "
						+ uri.toString());
				connection = (HttpURLConnection) uri.openConnection();
				connection.setReadTimeout(30000);
				connection.setConnectTimeout(30000);
				connection.setUseCaches(false);
				connection.setRequestProperty("Connection", "close");
				// For example, readed 4096 and total 10000 sends "Range: bytes=4096-10000".
				// If-Range carries the stored etag so the server can answer 200 with the full body
				// when the file changed.
				if (readed > 0) { // 断点续传
					connection.setRequestProperty("Range", "bytes=" + readed
							+ "-" + total);
					connection.setRequestProperty("If-Range", etag);
				}

				// Only the original URL gets the POST body; a redirected URL is fetched with a
				// plain GET.
				if (redirect == null && post != null && post.length() > 0) {
					connection.setDoOutput(true);
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
					// Writing the body sends the request, so the timeouts and headers above must
					// already be set.
					DataOutputStream out = new DataOutputStream(
							connection.getOutputStream());
					out.writeBytes(post);
					out.flush();
					out.close();
				} else {
					connection.setRequestMethod("GET");
				}
			} catch (Exception ex) {
				connection = null;
			}
			return connection;
		}

		@Override
		public void run() {
			// A partial file is asked for from its length on; the write position is taken from
			// the file length again only after the server answers 206.
			status = DOWNLOAD_STATUS_DOWNING; // 下载中
			if (filename == null)
				filename = new File(Constant.BASE_FOLDER, url.getFile());
			// For example, total 10000 with a 4096-byte file gives readed 4096. A file already
			// 10000 bytes long gives 0, so the whole file is requested again.
			readed = total > 0 && filename.isFile() && filename.length() < total ? filename.length() : 0;
			HttpURLConnection connection = prepare();

			try {
				int code = connection.getResponseCode();
				if (code == HttpURLConnection.HTTP_NOT_MODIFIED) { // 已经下载过了
					try {
						filename.delete();
					} catch (Exception ex) {
					}
				} else {
					// On a 302 or 307 answer the listener may veto. Otherwise the Location header
					// is followed once; a relative location is resolved against the current URL.
					if (code == HttpURLConnection.HTTP_MOVED_TEMP
							|| code == 307) {
						if (listener != null) {
							String overwrite = listener.willDownload(
									connection, name);
							if (overwrite != null)
								throw new Exception(overwrite);
						}
						String location = connection.getHeaderField("Location");
						if (!location.startsWith("http"))
							redirect = new URL(connection.getURL(), location);
						else
							redirect = new URL(location);
						total = 0; // 重定向的资源与原资源不一致，重置
						etag = null;
						connection.disconnect();
						connection = prepare();
						code = connection.getResponseCode();
					}
					// After at most one redirect, any answer other than 200 or 206 fails the task.
					if (code != HttpURLConnection.HTTP_OK
							&& code != HttpURLConnection.HTTP_PARTIAL) {
						connection.disconnect();
						throw new Exception("error response code");
					}

					handle = new RandomAccessFile(filename, "rw");
					// On a full 200 body, the listener's veto is asked here only when no redirect
					// happened, because the redirect branch already asked. The file is truncated
					// and the new etag and length are taken.
					if (code == HttpURLConnection.HTTP_OK) { // file changed
						if (redirect == null && listener != null) {
							// already downloaded, check version
							String overwrite = listener.willDownload(
									connection, name);
							if (overwrite != null)
								throw new Exception(overwrite);
						}
						etag = connection.getHeaderField("Etag");
						handle.setLength(0);
						readed = 0;
						total = connection.getContentLength();
						// A length of -1 (unknown) becomes 0, so the row shows a byte count
						// instead of a percentage.
						if (total < 0)
							total = 0;
					} else {
						// On 206, writing continues at the current end of the file.
						readed = handle.length();
						handle.seek(readed);
					}
					byte[] buf = new byte[8192];
					long utime = System.nanoTime() / 1000, unow;
					BufferedInputStream is = new BufferedInputStream(
							connection.getInputStream());
					while (status == DOWNLOAD_STATUS_DOWNING) {
						int len = is.read(buf);
						if (len < 0 || handle == null) // 下载结束 或者 被暂停
							break;
						handle.write(buf, 0, len);
						readed += len;

						// 设置进度
						unow = System.nanoTime() / 1000;
						// Times are in microseconds, so progress is reported at most once per 1000
						// µs (1 ms).
						if (utime + 1000 <= unow) {
							utime = unow;
							DownloadManager._manager.didProgress(this);
						}
					}
					try {
						handle.close();
						is.close();
					} catch (Exception ex) {
					}
					// The success callback runs only if no pause happened during the read.
					if (status == DOWNLOAD_STATUS_DOWNING && listener != null)
						listener.didFinished(name, filename, false);
				}
				// A 304 answer also ends here as FINISH after deleting the local file, so "not
				// modified" counts as a successful run. A task paused meanwhile has already
				// released its slot in pause() and keeps its state.
				if (status == DOWNLOAD_STATUS_DOWNING) {
					status = DOWNLOAD_STATUS_FINISH;
					DownloadManager._manager.didFinished(this, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A task that was paused meanwhile keeps its state here and does not call
				// didFinished, because pause already released its slot.
				if (status == DOWNLOAD_STATUS_DOWNING) {
					status = DOWNLOAD_STATUS_FAILED;
					if (listener != null)
						listener.didFinished(name, filename, true);
					DownloadManager._manager.didFinished(this, e.getMessage());
				}
				try {
					if (handle != null)
						handle.close();
				} catch (Exception ex) {
				}
			}

			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception ex) {
				}
			}
			// Cleared so that a later pause() finds no handle or future to close.
			handle = null;
			future = null;
		}

		public void pause(boolean byhand) {
			if (status != DOWNLOAD_STATUS_DOWNING)
				return;
			// For example, total 5000 and readed 5000 becomes FINISH. run() then skips its finish
			// callbacks because status is no longer DOWNLOADING.
			if (total > 0 && total == readed)
				status = DOWNLOAD_STATUS_FINISH;
			else if (byhand)
				status = DOWNLOAD_STATUS_CANCEL;
			else
				status = DOWNLOAD_STATUS_PAUSED;
			// Cancelling interrupts the pool thread, and closing the handle makes the next write
			// fail or the loop break; either way run() ends without overwriting the new status.
			if (future != null) {
				try {
					future.cancel(true);
				} catch (Exception ex) {
				}
				future = null;
			}
			if (handle != null) {
				try {
					handle.close();
				} catch (Exception ex) {
				}
				handle = null;
			}
			DownloadManager._manager.didPaused(this);
		}

		public void resume(boolean byhand) {
			// Automatic starts (byhand false) never revive a task the user cancelled. A manual
			// resume can. The slot is counted before the task is submitted.
			if (status >= DOWNLOAD_STATUS_DOWNING
					|| (!byhand && status == DOWNLOAD_STATUS_CANCEL))
				return;

			DownloadManager._manager.didResumed(this);
			future = DownloadManager._manager._service.submit(this);
		}
	}

	/**
	 * List row: an action icon on the left, the title to its right, the size or percentage on the
	 * right aligned to the title's bottom, and a progress bar under the title spanning to the size
	 * text. Ids 1 to 3 exist only so the layout rules can refer to those views.
	 */
	private class DownloadCell extends RelativeLayout {
		public ImageView action = null;
		public ProgressBar progress = null;
		public TextView title = null;
		public TextView filesize = null;

		public DownloadCell(Context context) {
			super(context);

			action = new ImageView(context);
			action.setId(1);
			RelativeLayout.LayoutParams actionParams = new RelativeLayout.LayoutParams(
					(int) (48 * density), (int) (48 * density));
			actionParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			actionParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			this.addView(action, actionParams);

			title = new TextView(context);
			title.setId(2);
			float title_size = title.getTextSize();
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, title_size * 1.4f);
			title.setTextColor(Color.BLACK);
			RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			titleParams.addRule(RelativeLayout.RIGHT_OF, 1);
			titleParams.setMargins((int) (5 * density), (int) (2 * density), 0,
					0);
			this.addView(title, titleParams);

			filesize = new TextView(context);
			RelativeLayout.LayoutParams filesizeParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			filesizeParams.addRule(RelativeLayout.ALIGN_BOTTOM, 2);
			filesizeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			filesizeParams.setMargins(0, (int) (2 * density),
					(int) (5 * density), 0);
			filesize.setId(3);
			filesize.setTextColor(Color.BLACK);
			this.addView(filesize, filesizeParams);

			progress = new ProgressBar(context, null,
					android.R.attr.progressBarStyleHorizontal);

			RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, 5);
			progressParams.addRule(RelativeLayout.BELOW, 2);
			progressParams.addRule(RelativeLayout.ALIGN_LEFT, 2);
			progressParams.addRule(RelativeLayout.ALIGN_RIGHT, 3);
			progressParams.setMargins(0, (int) (density * 6), 0, 0);
			this.addView(progress, progressParams);
		}

		public void updateInfo(DownloadInfo info) {
			// The adapter passes null for out-of-range positions.
			if (info == null)
				return;
			if (info.title != null)
				title.setText(info.title);
			else
				title.setText(info.name);

			// READY, CANCEL and PAUSED show the start icon; a running task shows the pause icon.
			if (info.status == DOWNLOAD_STATUS_READY
					|| info.status == DOWNLOAD_STATUS_CANCEL
					|| info.status == DOWNLOAD_STATUS_PAUSED) {
				action.setImageResource(R.drawable.download);
			} else if (info.status == DOWNLOAD_STATUS_DOWNING) {
				action.setImageResource(R.drawable.paused);
			} else if (info.status == DOWNLOAD_STATUS_FAILED) {
				action.setImageResource(R.drawable.error);
			} else
				action.setImageResource(R.drawable.finish);

			if (info.status == DOWNLOAD_STATUS_FINISH) {
				progress.setVisibility(View.VISIBLE);
				progress.setProgress(100);
				filesize.setText(byteSize(info.total));
			} else if (info.status == DOWNLOAD_STATUS_FAILED) {
				progress.setVisibility(View.GONE);
				filesize.setText(R.string.status_failure);
			} else if (info.total < 1) {
				progress.setVisibility(View.GONE);
				if (info.readed > 0)
					filesize.setText(byteSize(info.readed));
				else if (info.status == DOWNLOAD_STATUS_DOWNING)
					filesize.setText(R.string.status_connecting);
				else
					filesize.setText(R.string.status_waiting);
			} else {
				progress.setVisibility(View.VISIBLE);
				// For example, readed 2560 and total 10240 shows 25.0% and a bar at 25.
				double fix = 100.0 * info.readed / info.total;
				progress.setProgress((int) fix);
				filesize.setText(String.format("%.1f%%", fix));
			}
		}

		/**
		 * Uses binary units: 512 gives "512B", 1536 gives "1.50K" and 3145728 gives "3.00M".
		 */
		private String byteSize(long size) {
			String result;
			if (size >= (1024 * 1024)) {
				if (size < (1024 * 1024 * 1024))
					result = String.format(Locale.getDefault(), "%.2fM",
							size / (1024.0 * 1024.0));
				else
					result = String.format(Locale.getDefault(), "%.2fG",
							size / (1024.0 * 1024.0 * 1024.0));
			} else if (size < 1024)
				result = size + "B";
			else
				result = String.format(Locale.getDefault(), "%.2fK",
						size / 1024.0);
			return result;
		}
	}

	/**
	 * Reads the live task list, so positions are list indexes that shift when a finished task is
	 * removed.
	 */
	private class DownloadAdapter extends BaseAdapter {

		public int getCount() {
			return _manager.getCount();
		}

		public Object getItem(int position) {
			if (position < 0 || position >= _downloads.size())
				return null;
			else
				return _downloads.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			DownloadCell downCell;
			if (convertView == null) {
				downCell = new DownloadCell(parent.getContext());
			} else {
				// A recycled view is cast to DownloadCell, the only row type this adapter creates.
				downCell = (DownloadCell) convertView;
			}

			downCell.updateInfo((DownloadInfo) getItem(position));
			return downCell;
		}
	}

	/**
	 * 下载管理界面Activity, 这样在AndroidManifest.xml中加入： <activity
	 * android:name="cn.fensadex.common.DownloadManager$DownloadActivity" />
	 */
	public static class DownloadActivity extends Activity implements
			DownloadManagerListener {
		ListView downloads = null;
		WebView webview = null;
		String goconfig = null;
		BaseAdapter adapter = null;
		TextView _no_download = null;
		final Handler handler = new Handler();

		/**
		 * Takes the WebView parked on the singleton and clears it, so a later plain
		 * presentActivity opens without a settings button.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			try {
				Intent it = getIntent();
				goconfig = it.getStringExtra("config");
				webview = _manager._webview;
			} catch (Exception ex) {
			}
			_manager._webview = null;

			RelativeLayout layout = new RelativeLayout(this);
			layout.setBackgroundColor(Color.WHITE);

			// title bar
			RelativeLayout bar = new RelativeLayout(this);
			bar.setBackgroundResource(R.drawable.title_bar);
			Button btGoback = new Button(this);
			btGoback.setBackgroundResource(R.drawable.title_goback);
			btGoback.setText(R.string.back);
			btGoback.setTextColor(Color.WHITE);
			RelativeLayout.LayoutParams gobackParams = new RelativeLayout.LayoutParams(
					(int) (80 * density), RelativeLayout.LayoutParams.WRAP_CONTENT);
			gobackParams.addRule(RelativeLayout.CENTER_VERTICAL);
			bar.addView(btGoback, gobackParams);
			btGoback.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					DownloadActivity.this.finish();
				}
			});

			// The settings button appears only when the screen was opened with a config URL and a
			// WebView. It loads that URL and closes the screen after 300 ms.
			if (webview != null && goconfig != null) {
				Button setting = new Button(this);
				RelativeLayout.LayoutParams setProps = new RelativeLayout.LayoutParams(
						(int) (70 * density),
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				setProps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				setProps.addRule(RelativeLayout.CENTER_IN_PARENT);
				setting.setText(R.string.settings);
				setting.setTextColor(Color.WHITE);
				setting.setBackgroundResource(R.drawable.title_button);
				setting.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						webview.loadUrl(goconfig);
						handler.postDelayed(new Runnable() {
							public void run() {
								DownloadActivity.this.finish();
							}
						}, 300);
					}
				});
				bar.addView(setting, setProps);
			}
			// Id 1 lets the list be placed below the bar.
			bar.setId(1);

			TextView title = new TextView(this);
			title.setText(R.string.str_download);
			title.setTextColor(Color.WHITE);
			float title_size = title.getTextSize();
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, title_size * 1.5f);
			RelativeLayout.LayoutParams sideParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			sideParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			bar.addView(title, sideParams);

			RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, (int) (45 * density));
			barParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			layout.addView(bar, barParams);

			RelativeLayout.LayoutParams listviewParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			listviewParams.addRule(RelativeLayout.BELOW, 1);
			downloads = new ListView(this);
			downloads.setCacheColorHint(Color.WHITE);
			downloads.setBackgroundColor(Color.WHITE);
			downloads.setLongClickable(true);
			downloads.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					_manager.toggleByIndex(position);
				}
			});
			downloads
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						public boolean onItemLongClick(AdapterView<?> parent,
								View view, int position, long id) {
							final DownloadInfo info = (DownloadInfo) parent
									.getItemAtPosition(position);
							// Only FINISH and FAILED tasks offer the download-again dialog.
							if (info != null && info.status > DOWNLOAD_STATUS_DOWNING) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										view.getContext());
								builder.setMessage(R.string.str_redown)
										.setCancelable(true)
										.setTitle(getTitle())
										.setPositiveButton(
												android.R.string.ok,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														_manager.retry(info);
														dialog.dismiss();
													}
												})
										.setNegativeButton(
												android.R.string.cancel,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.cancel();
													}
												});
								AlertDialog alert = builder.create();
								alert.show();
							}
							// Returning true consumes the long press so no item click follows it.
							return true;
						}
					});
			layout.addView(downloads, listviewParams);

			// no data
			String nothing = _manager._config.getString("js_no_download", "");
			if (nothing.length() > 0) {
				_no_download = new TextView(this);
				_no_download.setTextColor(Color.BLACK);
				_no_download.setText(nothing);
				title_size = _no_download.getTextSize();
				// Padding is twice the text size on every side.
				int pads = (int) (title_size + title_size);
				_no_download.setPadding(pads, pads, pads, pads);
				_no_download.setLineSpacing(0, 1.5f);
				_no_download.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						title_size * 1.5f);

				RelativeLayout.LayoutParams no_Params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				no_Params.addRule(RelativeLayout.CENTER_IN_PARENT);
				layout.addView(_no_download, no_Params);
			}

			setContentView(layout);
			// DownloadAdapter is a non-static inner class, so it is created through the singleton
			// instance.
			adapter = _manager.new DownloadAdapter();
			downloads.setAdapter(adapter);
			// Called with seconds to match the downtime values that refresh compares against.
			_manager.refresh(System.currentTimeMillis() / 1000); // 刷新重复的下载任务
		}

		@Override
		protected void onDestroy() {
			super.onDestroy();
		}

		@Override
		protected void onResume() {
			super.onResume();
			// Redraws once before registering, to pick up changes made while no listener was set.
			didDataChange();
			_manager.setDownloadManagerListener(this);
		}

		@Override
		protected void onPause() {
			super.onPause();
			// Unregistering stops pool threads from posting redraws to a hidden screen.
			_manager.setDownloadManagerListener(null);
		}

		@Override
		public void onConfigurationChanged(Configuration config) {
			super.onConfigurationChanged(config);
		}

		@Override
		public void didStatusChange(final int position) {
			// After 100 ms, the row is rebound in place through getView with its existing view
			// instead of notifying the whole list. Rows outside the visible range are skipped.
			handler.postDelayed(new Runnable() {
				public void run() {
					int fst = position - downloads.getFirstVisiblePosition();
					if (fst < 0
							|| position > downloads.getLastVisiblePosition())
						return;
					View view = downloads.getChildAt(fst);
					if (view != null)
						adapter.getView(position, view, downloads);
				}
			}, 100);
		}

		@Override
		public void didDataChange() {
			handler.post(new Runnable() {
				public void run() {
					// 丢弃尚未执行的单项刷新，整体刷新列表
					handler.removeCallbacksAndMessages(null);
					adapter.notifyDataSetChanged();
					if (_no_download != null) {
						// The empty-list message is shown only while the queue has no tasks.
						int visible = adapter.getCount() > 0 ? View.GONE
								: View.VISIBLE;
						_no_download.setVisibility(visible);
					}
				}
			});
		}

	} // DownloadActivity
} // class
