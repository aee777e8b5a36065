/*
 * Keeps a local SQLite database and a per-member image queue in step with a remote HTTP endpoint.
 * The constructor reads a JSON description of the synchronised tables, then starts a background
 * Looper thread; all network work runs as Runnables posted to that thread's Handler. setMember
 * loads each table's last update code and the saved image tasks for the member, then posts a table
 * pass and an image pass. A table pass sends each table's update code and its locally changed
 * rows, decrypts the reply and hands it to importTable, which writes rows per table in
 * transactions and replaces negative local ids with server ids. Image tasks are handled one at a
 * time, each file retried at most once an hour, while full table passes repeat every ten minutes.
 */
package cn.fensadex.utility;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import cn.fensadex.common.CommonTool;
import cn.fensadex.common.Constant;
import cn.fensadex.common.NetworkStatus;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * It is also a Runnable, for the background Looper thread, and an Observer, for network status
 * changes.
 */
public class SqliteSynchro implements Runnable, Observer {
	public final static int RESOURCE_IMAGE = 0;
	public final static int RESOURCE_AUDIO = 1;
	public final static int RESOURCE_VIDEO = 2;
	public final static int ERROR_VERSION = 0x01;
	public final static int ERROR_FAILURE = 0x02;
	public final static int ERROR_CONTEXT = 0x03;
	public final static int ERROR_REQUEST = 0x04;
	public final static int ERROR_NETWORK = 0x05;
	/**
	 * Kinds of table sync, read from the "type" strings in the constructor's JSON.
	 */
	private final static int SYNCHRO_UPDATE   = 0x01;
	private final static int SYNCHRO_DOWNLOAD = 0x02;
	private final static int SYNCHRO_FULLDOWN = 0x03;
	/**
	 * Bit flag for _saveSynchroTasks; SYNCHRO_DOWNLOAD (0x02) is the other flag, so passing 0x03
	 * saves both sets.
	 */
	private final static int SYNCHRO_UPLOAD = 0x01;
	/**
	 * Preference key for an int; when it is above zero, image sync also runs on a non-WiFi
	 * network.
	 */
	private final String WIFI_SETTING = "js_nowifidealpic";
	private SQLiteDatabase    _sqlite = null;
	private SharedPreferences _config;
	private ISynchroResult 	  _listener;
	private URL    _synchroServer = null;
	private int    _version = 0;
	/**
	 * Request counter, raised before each form request body is built and sent in the Request-Id
	 * header.
	 */
	private int    _seqid = 0;
	/**
	 * -1 means no member is logged in; most public entry points return early in that state.
	 */
	private long   _member = -1;
	private boolean _paused = false;
	private String _loginCookie = null;
	private DataCipher _cipher;
	/**
	 * volatile because the constructor's thread polls it while the background thread assigns it.
	 */
	private volatile Handler _handler;
	/**
	 * Pending delayed full table pass, kept so stopAll and _synchroTables can cancel it.
	 */
	private Runnable _tablesRunnable;
	/**
	 * Pending delayed image scan, kept so that only one is queued and stopAll can cancel it.
	 */
	private Runnable _imagesRunnable;
	/**
	 * 同步表信息
	 */
	private class SynchroTable {
		public String table;				// 表名
		public int type;					// 类型
		/**
		 * Last update code received from the server for this table, sent back on the next request.
		 */
		public int updated;					// 更新码
		/**
		 * Column that holds the owning member id; when set, exported rows are filtered on it.
		 */
		public String member;				// 关联用户
		public String primary;				// 主键字段
		/**
		 * Child table names; jsonToContent leaves these keys out because they hold nested arrays,
		 * not columns.
		 */
		public List<String> skips;
		public List<SynchroChild> many = new ArrayList<SynchroChild>();
		/**
		 * Maps another table's name to the column in that table that refers to this table's
		 * primary key.
		 */
		public Map<String, String> relate; 	// 关联表
	}
	/**
	 * Keyed by table name; tables whose type is not recognised are not added.
	 */
	private Map<String, SynchroTable> _synchroInfo;
	/**
	 * Table with kindof, oldid and newid columns; cleared at construction and updated when ids are
	 * remapped.
	 */
	private String _tableSynchroMap = null;
	/**
	 * Table of (member, kindof, lastime) rows holding each table's update code for each member.
	 */
	private String _tableSynchroInfo = null;
	/**
	 * 关联表
	 */
	private class SynchroChild {
		public String table;
		/**
		 * Column in the child table that refers to the parent's primary key.
		 */
		public String column;
		public String orderBy;
	}
	/**
	 * 更新字段
	 */
	private String _fieldUpdated = "updated";
	private class SynchroImage {
		public String fileName;
		public boolean upload;
		/**
		 * Seconds of the last attempt; startImages skips the task until 3600 seconds have passed.
		 */
		public int     lastime;
		public SynchroImage(String name, boolean isUp) {
			this.fileName = name;
			this.upload   = isUp;
		}
	}
	/**
	 * 上次更新时间
	 */
	private String _lastimeKey = null;
	/**
	 * Null while no member is set; upload and download tasks share this one list.
	 */
	private List<SynchroImage> _synchroTasks;
	/**
	 * 构造函数
	 */
	public SqliteSynchro(SQLiteDatabase db, JSONObject json,
			Context context) throws Exception {
		// Starts from the low 24 bits of the millisecond clock, so the int cast stays positive.
		_seqid  = (int)(System.currentTimeMillis() & 0xFFFFFF);
		_sqlite = db;
		_config = PreferenceManager.getDefaultSharedPreferences(context);
		_cipher = new DataCipher(null);
		if (json.has("server")) {
			String path = json.getString("server");
			if (path.indexOf(":/") < 0) {
				path = "http://" + path + "/synchro.php";
			}
			this._synchroServer = new URL(path);
		} else {
			String path = CommonTool.getSharedPreferences().getString("homeurl", "");
			if (path.indexOf(":/") < 0) {
				path = "http://" + path;
			}
			if (path.lastIndexOf('/') < 8) {
				path += '/';
			}
			this._synchroServer = new URL(path.substring(0, path.lastIndexOf('/') + 1) + "synchro.php");
		}
		// The version is stored once; while the stored value is nonzero, later config values are
		// ignored.
		this._version = _config.getInt("version", 0);
		if (this._version == 0) {
			this._version = json.optInt("version");
			_config.edit().putInt("version", this._version).commit();
		}
		// isNull is true for a missing key too, so the default table name applies in both cases.
		if (json.isNull("synchro_info")) {
			_tableSynchroInfo = "synchro_info";
		} else {
			_tableSynchroInfo = json.optString("synchro_info");
		}
		if (json.has("updated")) {
			_fieldUpdated = json.getString("updated");
		}
		if (json.has("synchro_map")) {
			_tableSynchroMap = json.getString("synchro_map");
			// A null primary deletes every row, so stale old-to-new id pairs do not survive a
			// restart.
			deleteTable(_tableSynchroMap, null, 0);
		}
		JSONArray tables = json.getJSONArray("tables");
		this._synchroInfo = new HashMap<String, SynchroTable>(tables.length());
		for (int i = 0; i < tables.length(); i++) {
			SynchroTable item = new SynchroTable();
			JSONObject json_item = tables.getJSONObject(i);
			item.table = json_item.getString("table");
			String kind = json_item.getString("type");
			if (kind.equals("download")) {
				item.type = SYNCHRO_DOWNLOAD;
			} else if (kind.equals("fulldown")) {
				item.type = SYNCHRO_FULLDOWN;
			} else if (kind.equals("update")) {
				item.type = SYNCHRO_UPDATE;
			} else {
				// Unknown types skip the entry, so that table is never synchronised.
				continue;
			}
			if (json_item.isNull("member")) {
				item.member = null;
			} else {
				item.member = json_item.optString("member");
			}
			if (json_item.isNull("primary")) {
				item.primary = "id";
			} else {
				item.primary = json_item.optString("primary");
			}
			// skips is only created here, so tables without "many" keep a null skip list and
			// export no child rows.
			if (json_item.has("many")) {
				JSONArray json_many = json_item.getJSONArray("many");
				item.skips = new ArrayList<String>(json_many.length());
				for (int k = 0; k < json_many.length(); k++) {
					JSONObject json_tiny = json_many.getJSONObject(k);
					SynchroChild child = new SynchroChild();
					child.table  = json_tiny.getString("table");
					child.column = json_tiny.getString("column");
					if (!json_tiny.isNull("orderby")) {
						child.orderBy = json_tiny.optString("orderby");
					}
					item.many.add(child);
					item.skips.add(child.table);
				}
			}
			if (json_item.has("relate")) {
				JSONArray json_relate = json_item.getJSONArray("relate");
				item.relate = new HashMap<String, String>(json_relate.length());
				for (int k = 0; k < json_relate.length(); k++) {
					JSONObject oneCol = json_relate.getJSONObject(k);
					String name = oneCol.getString("column");
					// A later entry for the same table replaces an earlier one.
					item.relate.put(oneCol.getString("table"), name);
				}
			}
			this._synchroInfo.put(item.table, item);
		}
		// The constructor blocks until the background Looper has made its Handler, because
		// setMember and the other entry points post to _handler straight away.
		new Thread(this).start();
		while (_handler == null) {
			Thread.sleep(1);
		}
	}
	public void setListener(ISynchroResult listener) {
		this._listener = listener;
	}
	public void setPaused(boolean set) {
		this._paused = set;
	}
	public boolean isPaused() {
		return this._paused;
	}
	/**
	 * 设置登陆信息
	 */
	public boolean setMember(long uid, String cookie) {
		// Returns true without reloading when the same member is set again.
		if (_synchroInfo == null) {
			return false;
		} else if (_member == uid) {
			return true;
		}
		// Cancels delayed table and image jobs that belong to the previous member.
		this.stopAll();
		// A negative uid logs out: member state is cleared, update codes reset to 0 and every
		// queued job on the handler is dropped.
		if (uid < 0) {
			this._member = -1;
			this._lastimeKey = null;
			this._loginCookie = null;
			this._synchroTasks = null;
			for (Map.Entry<String, SynchroTable> item : _synchroInfo.entrySet()) {
				SynchroTable table = item.getValue();
				table.updated = 0;
			}
			_handler.removeCallbacksAndMessages(null);
			return true;
		}
		this._member  = uid;
		// A null cookie becomes empty, so request bodies do not carry the text "null".
		if (cookie == null) {
			this._loginCookie = "";
		} else {
			this._loginCookie = cookie;
		}
		this._lastimeKey  = "lastime_" + uid;
		this._synchroTasks = new ArrayList<SynchroImage>();
		// Tasks saved by _saveSynchroTasks are restored, uploads first, then downloads.
		Set<String> images = _config.getStringSet("imageUploads_" + uid, null);
		if (images != null) {
			for (String filename : images) {
				SynchroImage item = new SynchroImage(filename, true);
				_synchroTasks.add(item);
			}
		}
		images = _config.getStringSet("imageDownloads_" + uid, null);
		if (images != null) {
			for (String filename : images) {
				SynchroImage item = new SynchroImage(filename, false);
				_synchroTasks.add(item);
			}
		}
		CommonTool.log(Log.INFO, "SqliteSynchro.synchroTasks: " + _synchroTasks.size());
		// Reads this member's saved update code for each table; a query failure sets _member to
		// -1, which skips the insert step and makes the method return false.
		Map<String, Integer> lastmap = new HashMap<String, Integer>();
		Cursor cursor = null;
		try {
			String[] columns = {"kindof", "lastime"};
			cursor = _sqlite.query(_tableSynchroInfo, columns, "member = ?",
					new String[] {uid + ""}, null, null, null);
			while (cursor.moveToNext()) {
				lastmap.put(cursor.getString(0), cursor.getInt(1));
			}
		} catch (Exception e) {
			this._member = -1;
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Tables with no saved row get one with lastime 0 in one transaction; any failure rolls
		// back and marks the member unset.
		SQLiteStatement stmt = null;
		if (_member >= 0) {
			try {
				this._sqlite.beginTransaction();
				StringBuilder sql = new StringBuilder(32);
				sql.append("INSERT INTO ").append(this._tableSynchroInfo);
				sql.append("(member, kindof, lastime) VALUES (?, ?, 0)");
				stmt = _sqlite.compileStatement(sql.toString());
				for (Map.Entry<String, SynchroTable> one : _synchroInfo.entrySet()) {
					SynchroTable item = one.getValue();
					if (!lastmap.containsKey(item.table)) {
						stmt.bindLong(1, uid);
						stmt.bindString(2, item.table);
						stmt.execute();
						item.updated = 0;
					} else {
						item.updated = lastmap.get(item.table);
					}
				}
				this._sqlite.setTransactionSuccessful();
			} catch (Exception e) {
				_member = -1;
				e.printStackTrace();
			} finally {
				if (stmt != null) {
					stmt.close();
				}
				this._sqlite.endTransaction();
			}
		}
		// When a network is up, a full table pass runs at once; images also run if WiFi is up or
		// WIFI_SETTING allows it.
		if (_member < 0) {
			return false;
		} else if (NetworkStatus.hasNetwork()) {
			this._handler.post(new SynchroTableRunnable(_synchroInfo));
			if (NetworkStatus.hasWiFi() || _config.getInt(WIFI_SETTING, 0) > 0) {
				this._handler.post(new SynchroImageRunnable(null));
			}
		}
		return true;
	}
	/**
	 * 查询结果转jsonarray
	 */
	private JSONArray cursorToRows(Cursor cursor) throws JSONException {
		JSONArray results = new JSONArray();
		int cols = cursor.getColumnCount();
		String[] names = new String[cols];
		for (int i = 0; i < cols; i++) {
			names[i] = cursor.getColumnName(i);
		}
		while (cursor.moveToNext()) {
			JSONObject row = new JSONObject();
			for (int i = 0; i < cols; i++) {
				String field = names[i];
				int type = cursor.getType(i);
				if (type == Cursor.FIELD_TYPE_NULL) {
					row.put(field, JSONObject.NULL);
				} else if (type == Cursor.FIELD_TYPE_INTEGER) {
					row.put(field, cursor.getLong(i));
				} else if (type == Cursor.FIELD_TYPE_FLOAT) {
					row.put(field, cursor.getDouble(i));
				} else {
					row.put(field, cursor.getString(i));
				}
			}
			results.put(row);
		}
		return results;
	}
	/**
	 * Every non-null value is stored as a string via getString; keys listed in skips are left out
	 * and JSON nulls become SQL NULL.
	 */
	private ContentValues jsonToContent(JSONObject json, List<String> skips) throws JSONException {
		ContentValues result = new ContentValues();
		JSONArray names = json.names();
		for (int i = 0; i < names.length(); i++) {
			String key = names.getString(i);
			if (skips == null || !skips.contains(key)) {
				if (json.isNull(key)) result.putNull(key);
				else result.put(key, json.getString(key));
			}
		}
		return result;
	}
	/**
	 * With a null primary every row is deleted and id is ignored; otherwise only rows whose
	 * primary equals id.
	 */
	private void deleteTable(String table, String primary, long id) {
		StringBuilder sql = new StringBuilder(64);
		sql.append("DELETE FROM ").append(table);
		if (primary != null) {
			sql.append(" WHERE ").append(primary).append(" = ?");
		}
		SQLiteStatement stmt = _sqlite.compileStatement(sql.toString());
		if (primary != null) {
			stmt.bindLong(1, id);
		}
		stmt.execute();
		stmt.close();
		CommonTool.log(Log.INFO, sql.toString() + " id:" + id);
	}
	/**
	 * Linear scan matching on the full file name, including any baseurl prefix.
	 */
	private boolean isExistImage(String filename) {
		boolean result = false;
		if (_synchroTasks == null) {
			return result;
		}
		for (SynchroImage item : _synchroTasks) {
			if (item.fileName.equals(filename)) {
				result = true;
				break;
			}
		}
		return result;
	}
	/**
	 * The "rows" array holds file names; names already present as files under Pictures are
	 * skipped, and others are queued as downloads with baseurl prefixed when it is given.
	 */
	private void importImages(JSONObject json) throws JSONException {
		JSONArray lists = json.getJSONArray("rows");
		if (lists.length() < 1) {
			return;
		}
		String baseurl = null;
		if (json.has("baseurl")) {
			baseurl = json.getString("baseurl");
		}
		boolean add_succ = false;
		File saveBase = new File(Constant.BASE_FOLDER, "Pictures/");
		for (int i = 0; i < lists.length(); i++) {
			String one = lists.getString(i);
			File file = new File(saveBase, one);
			// The file check uses the bare name, before baseurl is added.
			if (!file.isFile()) {
				if (baseurl != null) {
					one = baseurl + one;
				}
				if (!isExistImage(one)) {
					_synchroTasks.add(new SynchroImage(one, false));
					add_succ = true;
				}
			}
		}
		// The download set is saved and a scan started only when at least one new task was queued.
		if (!add_succ) {
			return;
		}
		this._saveSynchroTasks(SYNCHRO_DOWNLOAD);
		if (NetworkStatus.hasNetwork()) {
			if (NetworkStatus.hasWiFi() || _config.getInt(WIFI_SETTING, 0) > 0) {
				this._handler.post(new SynchroImageRunnable(null));
			}
		}
	}
	/**
	 * 写本地数据库
	 */
	private void importTable(JSONArray json) throws JSONException {
		for (int i = 0; i < json.length(); i++) {
			JSONObject item = json.getJSONObject(i);
			String name = item.getString("table");
			SynchroTable table = _synchroInfo.get(name);
			if (table == null) {
				// The pseudo-table sent by _synchroTables returns image names, not rows.
				if (name.equals("_image_table_")) {
					this.importImages(item);
				}
				continue;
			}
			// optInt gives 0 when the code is missing; -1 makes the table be skipped.
			int updated = item.optInt(_fieldUpdated);
			if (updated == -1) {
				continue;
			}
			// Kept so the catch block can restore the code if the transaction fails.
			int before = table.updated;
			try {
				this._sqlite.beginTransaction();
				SQLiteStatement stmt;
				JSONArray rows = item.getJSONArray("rows");
				// A positive code with no rows changes nothing; the finally block still ends the
				// transaction.
				if (updated > 0 && rows.length() < 1) {
					continue;
				}
				table.updated = updated;
				CommonTool.log(Log.INFO, "SqliteSynchro.importTable: " + table.table + " " + rows.length());
				// Download and full-download tables are overwritten from the server; a full
				// download empties the table first, so rows the server no longer sends vanish.
				if (table.type != SYNCHRO_UPDATE) {
					if (table.type == SYNCHRO_FULLDOWN) {
						deleteTable(table.table, null, 0);
					}
					for (int k = 0; k < rows.length(); k++) {
						ContentValues cv = jsonToContent(rows.getJSONObject(k), table.skips);
						this._sqlite.replace(table.table, null, cv);
					}
					ContentValues it = new ContentValues();
					it.put("member", _member);
					it.put("kindof", table.table);
					it.put("lastime", table.updated);
					this._sqlite.replace(_tableSynchroInfo, null, it);
					this._sqlite.setTransactionSuccessful();
					continue;
				}
				// Update tables receive three row forms: a negative primary key with a server
				// "identity", a two-key acknowledgment, or a full row.
				for (int k = 0; k < rows.length(); k++) {
					JSONObject row = rows.getJSONObject(k);
					long newid, oldid = row.optLong(table.primary, 0);
					// A negative local id is replaced: with oldid -3 and identity 1205, the row
					// gets id 1205 and the new update code, and every child and related column
					// holding -3 becomes 1205.
					if (oldid < 0) {
						newid = row.getLong("identity");
						StringBuilder sql = new StringBuilder(64);
						sql.append("UPDATE ").append(table.table);
						sql.append(" SET ").append(table.primary).append(" = ?");
						sql.append(", ").append(this._fieldUpdated).append(" = ?");
						sql.append(" WHERE ").append(table.primary).append(" = ?");
						stmt = _sqlite.compileStatement(sql.toString());
						stmt.bindLong(1, newid);
						stmt.bindLong(2, table.updated);
						stmt.bindLong(3, oldid);
						stmt.execute();
						stmt.close();
						for (SynchroChild one : table.many) {
							sql = new StringBuilder(64);
							sql.append("UPDATE ").append(one.table);
							sql.append(" SET ").append(one.column).append(" = ?");
							sql.append(" WHERE ").append(one.column).append(" = ?");
							stmt = _sqlite.compileStatement(sql.toString());
							stmt.bindLong(1, newid);
							stmt.bindLong(2, oldid);
							stmt.execute();
							stmt.close();
							CommonTool.log(Log.INFO, sql.toString() + " " + oldid + "=>" + newid);
						}
						if (table.relate != null) {
							for (Map.Entry<String, String> one : table.relate.entrySet()) {
								sql = new StringBuilder(64);
								sql.append("UPDATE ").append(one.getKey());
								sql.append(" SET ").append(one.getValue()).append(" = ?");
								sql.append(" WHERE ").append(one.getValue()).append(" = ?");
								stmt = _sqlite.compileStatement(sql.toString());
								stmt.bindLong(1, newid);
								stmt.bindLong(2, oldid);
								stmt.execute();
								stmt.close();
								CommonTool.log(Log.INFO, sql.toString() + " " + oldid + "=>" + newid);
							}
							// The old-to-new id pair is only written to the map table when the
							// table has relate entries.
							if (_tableSynchroMap != null) {
								sql = new StringBuilder(64);
								sql.append("UPDATE ").append(this._tableSynchroMap);
								sql.append(" SET newid = ? WHERE kindof = ? AND oldid = ?");
								stmt = _sqlite.compileStatement(sql.toString());
								stmt.bindLong(1, newid);
								stmt.bindString(2, table.table);
								stmt.bindLong(3, oldid);
								stmt.execute();
								stmt.close();
								CommonTool.log(Log.INFO, sql.toString() + " " + oldid + "=>" + newid);
							}
						}
						continue;
					}
					// A row with exactly two keys is read as primary key plus update code, so only
					// that code is stored; otherwise the full row is replaced.
					if (row.length() != 2) {
						ContentValues it = jsonToContent(row, table.skips);
						this._sqlite.replace(table.table, null, it);
						for (SynchroChild one : table.many) {
							// Child rows are deleted by parent id and reinserted from the nested
							// array named after the child table; a missing array throws and rolls
							// back the whole table.
							this.deleteTable(one.table, one.column, oldid);
							JSONArray list = row.getJSONArray(one.table);
							for (int n = 0; n < list.length(); n++) {
								ContentValues kt = jsonToContent(list.getJSONObject(n), null);
								this._sqlite.insert(one.table, null, kt);
							}
						}
						ContentValues each = new ContentValues();
						each.put("member", _member);
						each.put("kindof", table.table);
						each.put("lastime", table.updated);
						this._sqlite.replace(_tableSynchroInfo, null, each);
					} else {
						StringBuilder sql = new StringBuilder(64);
						sql.append("UPDATE ").append(table.table);
						sql.append(" SET ").append(_fieldUpdated);
						sql.append(" = ? WHERE ").append(table.primary).append(" = ?");
						stmt = _sqlite.compileStatement(sql.toString());
						int rowUpdated = row.getInt(_fieldUpdated);
						stmt.bindLong(1, rowUpdated);
						stmt.bindLong(2, oldid);
						stmt.execute();
						stmt.close();
						CommonTool.log(Log.INFO, sql.toString() + " " + oldid + "=>" + rowUpdated);
					}
				}
				this._sqlite.setTransactionSuccessful();
			} catch (Exception e) {
				table.updated = before;
				e.printStackTrace();
			} finally {
				this._sqlite.endTransaction();
			}
		}
	}
	/**
	 * 获取需要上传的数据
	 */
	private JSONArray exportRows(SynchroTable table) {
		JSONArray result = null;
		Cursor cursor = null;
		try {
			String where = _fieldUpdated + " = 0";
			if (table.member != null) {
				where = table.member + " = ? AND " + where;
				cursor = this._sqlite.query(table.table, null, where,
						new String[] {_member + ""}, null, null, table.primary);
			} else {
				cursor = this._sqlite.query(table.table, null, where,
						null, null, null, table.primary);
			}
			result = cursorToRows(cursor);
			// Child queries run only when the table has children; each reuses the cursor variable,
			// so the previous cursor is closed first and finally closes the last one.
			int len = table.many.isEmpty() ? 0 : result.length();
			for (int i = 0; i < len; i++) {
				JSONObject row = result.getJSONObject(i);
				long id = row.getLong(table.primary);
				String[] available = new String[] {id + ""};
				for (SynchroChild one : table.many) {
					cursor.close();
					cursor = _sqlite.query(one.table, null, one.column + " = ?",
							available, null, null, one.orderBy);
					row.put(one.table, cursorToRows(cursor));
				}
			}
		} catch (Exception e) {
			result = null;
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	/**
	 * Runs one table pass on the handler thread; exceptions are printed so the Looper keeps
	 * running.
	 */
	private class SynchroTableRunnable implements Runnable {
		private Map<String, SynchroTable> _tables;
		public SynchroTableRunnable(Map<String, SynchroTable> list) {
			this._tables = list;
		}
		@Override
		public void run() {
			try {
				if (_tables != null) {
					_synchroTables(_tables);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * A null argument asks for a full pass, run at most every 600 seconds off WiFi; an empty
	 * string forces a full pass now; otherwise a comma list of known table names is sent.
	 */
	public void startTables(String tables) {
		if (_member < 0 || !NetworkStatus.hasNetwork()) {
			return;
		} else if (tables == null) {
			int stamp = (int)(System.currentTimeMillis() / 1000);
			// On WiFi lastime is treated as 0, so the full pass always runs at once.
			int lastime = NetworkStatus.hasWiFi() ? 0
					:  _config.getInt(this._lastimeKey, 0);
			if (lastime + 600 < stamp) {
				this._handler.post(new SynchroTableRunnable(this._synchroInfo));
			} else if (lastime < stamp && _tablesRunnable == null) {
				_tablesRunnable = new SynchroTableRunnable(_synchroInfo);
				long delayMillis = (lastime + 600 - stamp) * 1000;
				this._handler.postDelayed(_tablesRunnable, delayMillis);
			}
		} else if (tables.length() != 0) {
			Map<String, SynchroTable> needs = new HashMap<String, SynchroTable>();
			Set<String> alltags = _synchroInfo.keySet();
			String[] params = tables.split(",");
			for (String one : params) {
				if (alltags.contains(one)) {
					needs.put(one, _synchroInfo.get(one));
				}
			}
			if (needs.size() >= 1) {
				this._handler.post(new SynchroTableRunnable(needs));
			}
		} else {
			this._handler.post(new SynchroTableRunnable(this._synchroInfo));
		}
	}
	/**
	 * Rewrites the saved set for each direction flagged in type from the current task list,
	 * replacing what was stored.
	 */
	private void _saveSynchroTasks(int type) {
		if (_member < 0 || type == 0) {
			return ;
		}
		SharedPreferences.Editor token = _config.edit();
		Set<String> set;
		if ((type & SYNCHRO_UPLOAD) != 0) {
			set = new HashSet<String>();
			for (SynchroImage item : _synchroTasks) {
				if (item.upload) {
					set.add(item.fileName);
				}
			}
			token.putStringSet("imageUploads_" + _member, set);
		}
		if ((type & SYNCHRO_DOWNLOAD) != 0) {
			set = new HashSet<String>();
			for (SynchroImage item : _synchroTasks) {
				if (!item.upload) {
					set.add(item.fileName);
				}
			}
			token.putStringSet("imageDownloads_" + _member, set);
		}
		token.commit();
	}
	/**
	 * A null image means scan the queue; afterwards the delayed-scan slot is cleared so a new one
	 * may be scheduled.
	 */
	private class SynchroImageRunnable implements Runnable {
		private SynchroImage _image;
		public SynchroImageRunnable(SynchroImage image) {
			this._image = image;
		}
		@Override
		public void run() {
			try {
				if (_image != null) {
					_synchroImage(_image);
				} else {
					startImages();
					_imagesRunnable = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	public void stopAll() {
		if (_imagesRunnable != null) {
			this._handler.removeCallbacks(_imagesRunnable);
			_imagesRunnable = null;
		}
		if (_tablesRunnable != null) {
			this._handler.removeCallbacks(_tablesRunnable);
			_tablesRunnable = null;
		}
	}
	/**
	 * Posts the first task not tried in the last hour, stamps its time and returns, so tasks go
	 * one at a time; each finished attempt posts the next scan when WiFi or the setting allows it.
	 */
	public void startImages() {
		if (_member < 0 || _synchroTasks == null
				|| _synchroTasks.size() < 1) {
			return;
		}
		CommonTool.log(Log.INFO, "startImages");
		int currentTime = (int)(System.currentTimeMillis() / 1000);
		for (SynchroImage item : _synchroTasks) {
			if (item.lastime + 3600 > currentTime) {
				continue;
			} else {
				item.lastime = currentTime;
			}
			this._handler.post(new SynchroImageRunnable(item));
			return;
		}
		// When every task was tried within the hour, one rescan is scheduled after ten minutes.
		if (_imagesRunnable == null) {
			_imagesRunnable = new SynchroImageRunnable(null);
			this._handler.postDelayed(_imagesRunnable, 600000);
		}
	}
	/**
	 * 图片同步
	 */
	private void _synchroImage(SynchroImage image) throws Exception {
		CommonTool.log(Log.INFO, "synchroImage: " + image.fileName);
		if (image.upload) {
			File file = new File(Constant.BASE_FOLDER, image.fileName);
			if (!file.isFile()) {
				CommonTool.log(Log.INFO, "upload file: " + image.fileName + " not found");
				// A missing local file drops the upload task for good.
				_synchroTasks.remove(image);
				_saveSynchroTasks(SYNCHRO_UPLOAD);
			} else {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// The boundary mixes the file name's hash with the clock so it is unlikely to
				// occur inside the file bytes.
				String boundary = "--" + image.fileName.hashCode() +
						System.currentTimeMillis();
				StringBuilder post = new StringBuilder(512);
				post.append("\r\n--").append(boundary).append("\r\n");
				post.append("Content-Disposition: form-data; name=\"member\"\r\n\r\n");
				post.append(_loginCookie);
				post.append("\r\n--").append(boundary).append("\r\n");
				post.append("Content-Disposition: form-data; name=\"version\"\r\n\r\n");
				post.append(_version);
				post.append("\r\n--").append(boundary).append("\r\n");
				post.append("Content-Disposition: form-data; name=\"action\"\r\n\r\n");
				post.append("member_upload");
				post.append("\r\n--").append(boundary).append("\r\n");
				post.append("Content-Disposition: form-data; name=\"upload\"; filename=\"");
				post.append(image.fileName).append("\"\r\n");
				post.append("Content-Type: application/octet-stream\r\n\r\n");
				stream.write(post.toString().getBytes("utf-8"));
				FileInputStream is = new FileInputStream(file);
				byte[] buffer = new byte[8192];
				int howLong = 0;
				while ((howLong = is.read(buffer, 0, 8192)) != -1) {
					stream.write(buffer, 0, howLong);
				}
				is.close();
				post = new StringBuilder(100);
				post.append("\r\n--").append(boundary).append("--\r\n");
				stream.write(post.toString().getBytes());
				HttpURLConnection conn = _buildRequest(stream.toByteArray(),
						"multipart/form-data; boundary=" + boundary);
				int status = conn.getResponseCode();
				if (status == HttpURLConnection.HTTP_OK) {
					InputStream input = conn.getInputStream();
					String it = CommonTool.readStream(input, "utf-8");
					// Replies are Base64 text decrypted by _cipher into JSON with "success" and
					// "errcode".
					JSONObject result = new JSONObject(_cipher.decryptBase64(it));
					input.close();
					if (result.getBoolean("success")) {
						// A null list means the member logged out during the request, so the
						// follow-up scan is skipped.
						if (this._synchroTasks != null) {
							this._synchroTasks.remove(image);
							this._saveSynchroTasks(SYNCHRO_UPLOAD);
						} else {
							return;
						}
					} else {
						CommonTool.log(Log.INFO, "synchroImage errcode: " + result.getInt("errcode"));
					}
				} else {
					CommonTool.log(Log.INFO, "synchroImage http status: " + status);
				}
			}
		} else if (image.fileName.startsWith("http:")) {
			URL url = new URL(image.fileName);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setReadTimeout(120000);
			connection.setConnectTimeout(120000);
			connection.setUseCaches(false);
			// Redirects are not followed, so a 3xx reply is logged as a failed status.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestProperty("Connection", "close");
			connection.setRequestProperty("User-Agent", Constant.USER_AGENT);
			connection.setDoInput(true);
			connection.setRequestMethod("GET");
			int status = connection.getResponseCode();
			if (status == HttpURLConnection.HTTP_OK) {
				// Downloads are saved under Pictures by last path component, the same place
				// importImages checks.
				File file = new File(Constant.BASE_FOLDER,
						"Pictures/" + lastPathComponent(image.fileName));
				FileOutputStream fos = new FileOutputStream(file);
				InputStream in = connection.getInputStream();
				byte[] buffer = new byte[8192];
				int howLong = 0;
				while ((howLong = in.read(buffer, 0, 8192)) != -1) {
					fos.write(buffer, 0, howLong);
				}
				fos.close();
				in.close();
				if (this._synchroTasks != null) {
					this._synchroTasks.remove(image);
					this._saveSynchroTasks(SYNCHRO_DOWNLOAD);
				} else {
					return;
				}
			} else {
				CommonTool.log(Log.INFO, "synchroImage http status: " + status);
			}
		} else {
			StringBuilder bdy = new StringBuilder(96);
			bdy.append("member=").append(_loginCookie);
			bdy.append("&version=").append(_version);
			bdy.append("&action=").append("member_donwload");
			bdy.append("&reqid=").append(++_seqid);
			bdy.append("&donwload=").append(image.fileName);
			byte[] body = bdy.toString().getBytes("utf-8");
			HttpURLConnection conn = _buildRequest(body,
					"application/x-www-form-urlencoded");
			int status = conn.getResponseCode();
			if (status == HttpURLConnection.HTTP_OK) {
				InputStream stream = conn.getInputStream();
				String it = CommonTool.readStream(stream, "utf-8");
				JSONObject json = new JSONObject(_cipher.decryptBase64(it));
				stream.close();
				if (json.getBoolean("success")) {
					File file = new File(Constant.BASE_FOLDER,
							"Pictures/" + lastPathComponent(image.fileName));
					// The file content comes back Base64 encoded in "result".
					byte[] one = Base64.decode(json.getString("result"), Base64.NO_WRAP);
					FileOutputStream fos = new FileOutputStream(file);
					fos.write(one);
					fos.close();
					if (this._synchroTasks != null) {
						this._synchroTasks.remove(image);
						this._saveSynchroTasks(SYNCHRO_DOWNLOAD);
					} else {
						return;
					}
				} else {
					CommonTool.log(Log.INFO, "synchroImage errcode: " + json.getInt("errcode"));
				}
			} else {
				CommonTool.log(Log.INFO, "synchroImage http status: " + status);
			}
		}
		// Chains on to the next queued task.
		if (NetworkStatus.hasWiFi() || _config.getInt(WIFI_SETTING, 0) > 0) {
			this._handler.post(new SynchroImageRunnable(null));
		}
	}
	/**
	 * 与服务器交互
	 */
	public void _synchroTables(Map<String, SynchroTable> tables) throws Exception {
		JSONArray send = new JSONArray();
		for (Map.Entry<String, SynchroTable> item : tables.entrySet()) {
			SynchroTable table = item.getValue();
			JSONObject one = new JSONObject();
			one.put("table", table.table);
			if (table.type == SYNCHRO_FULLDOWN) {
				one.put(_fieldUpdated, 0);
			} else {
				one.put(_fieldUpdated, table.updated);
			}
			if (table.type == SYNCHRO_UPDATE) {
				JSONArray rows = exportRows(table);
				one.put("rows", rows);
			}
			send.put(one);
		}
		// Only a pass over the whole map, checked by identity, asks for images and restarts the
		// ten-minute timer; the timestamp is saved before the request, so a failed request still
		// counts.
		if (tables == this._synchroInfo) {
			JSONObject one = new JSONObject();
			one.put("table", "_image_table_");
			int lastime = _config.getInt(this._lastimeKey, 0);
			one.put(_fieldUpdated, lastime);
			int stamp = (int) (System.currentTimeMillis() / 1000);
			this._config.edit().putInt(this._lastimeKey, stamp).commit();
			send.put(one);
			if (_tablesRunnable != null) {
				this._handler.removeCallbacks(_tablesRunnable);
			}
			_tablesRunnable = new SynchroTableRunnable(_synchroInfo);
			this._handler.postDelayed(_tablesRunnable, 600000);
		}
		StringBuilder bdy = new StringBuilder(1024);
		bdy.append("member=").append(_loginCookie);
		bdy.append("&version=").append(_version);
		bdy.append("&action=").append("member_synchro");
		bdy.append("&reqid=").append(++_seqid);
		// The JSON payload is encrypted and Base64 encoded; the reply is decrypted with the same
		// cipher.
		DataCipher cipher = new DataCipher(null);
		System.out.print("encryptBase64:"+send.toString());
		bdy.append("&json=").append(cipher.encryptBase64(send.toString()));
		byte[] body = bdy.toString().getBytes("utf-8");
		HttpURLConnection conn = _buildRequest(body, "application/x-www-form-urlencoded");
		int status = conn.getResponseCode();
		if (status == HttpURLConnection.HTTP_OK) {
			InputStream dataIn = conn.getInputStream();
			String it = CommonTool.readStream(dataIn, "utf-8");
			CommonTool.log(Log.INFO,"decryptBase64:"+cipher.decryptBase64(it));
			JSONObject json_result = new JSONObject(cipher.decryptBase64(it));
			dataIn.close();
			if (json_result.getBoolean("success")) {
				this.importTable(json_result.getJSONArray("result"));
			} else {
				CommonTool.log(Log.INFO, "synchroTables errcode: "
						+ json_result.getInt("errcode"));
			}
			// The listener gets the errcode for any HTTP 200 reply, success or not; other statuses
			// are only logged.
			if (this._listener != null) {
				this._listener.OnSynchroResult(json_result.getInt("errcode"));
			}
		} else {
			CommonTool.log(Log.INFO, "synchroTables http status: " + status);
		}
	}
	/**
	 * 取得文件名
	 */
	private String lastPathComponent(String path) {
		int pos = path.lastIndexOf('/');
		if (pos >= 0) {
			return path.substring(pos + 1);
		}
		return path;
	}
	/**
	 * Opens a POST to the sync server, sends the body and returns the connection; the caller's
	 * getResponseCode reads the reply.
	 */
	private HttpURLConnection _buildRequest(byte[] post, String type)
			throws Exception {
		HttpURLConnection conn = (HttpURLConnection)_synchroServer.openConnection();
		conn.setReadTimeout(120000);
		conn.setConnectTimeout(120000);
		conn.setUseCaches(false);
		conn.setInstanceFollowRedirects(false);
		conn.setRequestProperty("Connection", "close");
		conn.setRequestProperty("User-Agent", Constant.USER_AGENT);
		conn.setDoInput(true);
		conn.addRequestProperty("Request-App", Constant.APP_NAME);
		conn.addRequestProperty("Request-Id", _seqid + "");
		conn.setRequestProperty("Content-Length", post.length + "");
		// The MD5 hex digest covers the current _seqid and the body length; uploads reuse the last
		// _seqid because they do not raise it first.
		String req = String.format(Locale.US, "fensadex-%d-%d", _seqid, post.length);
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(req.getBytes());
		byte[] digest = md5.digest();
		StringBuilder code = new StringBuilder(32);
		for (byte bit : digest) {
			// For a byte, %02x prints the unsigned value, so every byte gives exactly two hex
			// digits.
			code.append(String.format("%02x", bit));
		}
		conn.addRequestProperty("Request-Md5", code.toString());
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", type);
		DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
		dos.write(post);
		dos.flush();
		dos.close();
		return conn;
	}
	@Override
	public void run() {
		Looper.prepare();
		this._handler = new Handler();
		Looper.loop();
	}
	/**
	 * Queues a non-null path as an upload, saves the upload set and starts a scan when the network
	 * allows; it does nothing while no member is set.
	 */
	public void OnResource(String path, int type) {
		if (this._synchroTasks == null) {
			return;
		} else if (path != null) {
			CommonTool.log(Log.INFO, "OnResource: " + path);
			this._synchroTasks.add(new SynchroImage(path, true));
			this._saveSynchroTasks(SYNCHRO_UPLOAD);
			if (NetworkStatus.hasNetwork()) {
				if (NetworkStatus.hasWiFi()
						|| _config.getInt(WIFI_SETTING, 0) > 0) {
					this._handler.post(new SynchroImageRunnable(null));
				}
			}
		}
	}
	@Override
	public void update(Observable observable, Object data) {
		if (!(observable instanceof NetworkStatus)) {
			return;
		} else if (NetworkStatus.hasNetwork()) {
			if (NetworkStatus.hasWiFi()
					|| _config.getInt(WIFI_SETTING, 0) != 0) {
				this.startImages();
			}
	        this.startTables(null);
		}
	}
}
