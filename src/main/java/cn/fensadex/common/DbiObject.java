/*
 * Wraps one SQLite database as a scriptable object, held by a single shared instance whose
 * execute(String[], IAsyncResult) entry picks a method by name, takes string arguments and hands
 * the result to a callback. Opening copies a bundled asset into the base folder on first use, then
 * keeps one database handle and at most one cursor. query sets the cursor and column count, and
 * every row reader (moveNext, getRow, fetchRow, fetchAll and the typed getters) reads that same
 * cursor, so each new query discards the earlier result set. Failures are stored in a shared error
 * string instead of thrown, and the script method lastError returns and clears it.
 */
package cn.fensadex.common;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class DbiObject implements IScriptable {
	
	/**
	 * Created when the class loads. The constructor tries to open the database named
	 * Constant.APP_NAME with creation allowed, so shared() can return an instance with no open
	 * handle; dbname or lastError tells which.
	 */
	private static DbiObject _dbi = new DbiObject();
	private SQLiteDatabase _sqlite = null;
	/**
	 * The three states of _fetched. NO_CALL means a query ran but the cursor has not moved, so
	 * getRow and the typed getters first move to the first row. NO_ROWS means the last move found
	 * no row. WITH_ROWS means the cursor sits on a row.
	 */
	private final int FETCH_NO_CALL = -1;
	private final int FETCH_NO_ROWS = 0;
	private final int FETCH_WITH_ROWS = 1;
	private Cursor _cursor = null;
	/**
	 * Column count of the current cursor: -1 before any query and 0 after a failed one. Every
	 * reader treats a value below 1 as having no result set.
	 */
	private int _columns = -1;
	private int _fetched = 0;
	/**
	 * execute clears this at the start of each script call except lastError, which reads it and
	 * then clears it.
	 */
	private String _error = null;
	/**
	 * Lets open skip reopening the name already open; close resets it to null.
	 */
	private String _dbname = null;
	
	public static DbiObject shared() {
		return _dbi;
	}
	
	public SQLiteDatabase getHandle() {
		return _sqlite;
	}
	
	private DbiObject() {
		open(Constant.APP_NAME, true);
	}

	/**
	 * Returns true when the named database is open afterwards, and reopening the current name does
	 * nothing and returns true. If the file is missing and create is set, the asset named dbname +
	 * ".db" is copied byte for byte into the base folder first; if create is false, a missing file
	 * fails. The old database is closed only once the file exists, so a bad name or failed copy
	 * leaves the previous handle open.
	 */
	public boolean open(String dbname, boolean create) {
		if (dbname == null || dbname.length() < 1 || !Constant.BASE_FOLDER.exists()) {
			return false;
		}
		if (dbname.equals(_dbname)) {
			return true;
		}
		File dbfile = dbFile(dbname);
		if (dbfile == null) {
			return false;
		}
		if (!dbfile.isFile()) {
			if (create) {
				try {
					InputStream input = CommonTool.openAssets(dbname + ".db");
					OutputStream out = new FileOutputStream(dbfile);
					byte[] buffer = new byte[8 * 1024];
					int length;
					while ((length = input.read(buffer)) > 0) {
						out.write(buffer, 0, length);
					}
					out.close();
					input.close();
				}
				catch (Exception e) {
					_error = e.getMessage();
					return false;
				}
			}
			else {
				return false;
			}
		}
		// Also drops any cursor from the previous database, since close releases the cursor before
		// the handle.
		close();
		try {
			_sqlite = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
			_dbname = dbname;
			return true;
		}
		catch (Exception e) {
			_error = e.getMessage();
			return false;
		}
	}
	
	/**
	 * Only checks the file on disk; it neither opens it nor changes the current database.
	 */
	public boolean exists(String dbname) {
		if (dbname == null || dbname.length() < 1) {
			return false;
		}
		File dbfile = dbFile(dbname);
		return dbfile != null && dbfile.isFile();
	}

	/**
	 * Maps a name to BASE_FOLDER/name.db and returns null with _error set when the canonical path
	 * leaves the base folder, e.g. "../x" resolves beside it. Adding the separator to base stops a
	 * sibling folder such as ".../app2" from passing a prefix test meant for ".../app".
	 */
	private File dbFile(String dbname) {
		File dbfile = new File(Constant.BASE_FOLDER, dbname + ".db");
		try {
			String base = Constant.BASE_FOLDER.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			if (!dbfile.getCanonicalPath().startsWith(base)) {
				_error = "invalid database name";
				return null;
			}
		}
		catch (IOException e) {
			_error = e.getMessage();
			return null;
		}
		return dbfile;
	}

	public String dbname() {
		return _dbname;
	}

	@Override
	public String objectId() {
		return "dbi";
	}

	@Override
	public String allMethods() {
		return "open close exists dbname query getval fields moveNext getInt getDouble getString getRow "
				+ "getNames getName fetchRow fetchAll execute insert replace delete update "
				+ "begin commit rollback lastError";
	}

	@Override
	public String allProperties() {
		return "";
	}
	
	public String lastError() {
		return _error;
	}

	@Override
	public void execute(String[] param, IAsyncResult callback) {
		Object result = "void";
		String fun = param[0];
		// Handled before the clearing on the next step, or it would always report an empty
		// message.
		if (fun.equals("lastError")) {
			result = (_error == null ? "" : _error);
			_error = null;
			callback.onResult(0, result);
			return;
		}
		_error = null;
		int count = param.length - 1;
		do {
			if (fun.equals("open")) {
				if (count > 0) {
					// A non-empty second argument allows creation from the asset: open("main",
					// "1") may copy main.db, while open("main") will not.
					result = open(param[1], (count > 1 ? (!CommonTool.isEmpty(param[2]))
							: false));
				}
				else {
					param[0] = "open(dbname)";
				}
				break;
			}
			if (fun.equals("exists")) {
				if (count == 1) {
					result = exists(param[1]);
				}
				else {
					param[0] = "exists(dbname)";
				}
				break;
			}
			if (fun.equals("dbname")) {
				// Null results become the text "null" throughout, so the callback gets a string
				// rather than a Java null.
				result = (_dbname == null ? "null" : _dbname);
				break;
			}
			if (fun.equals("close")) {
				close();
				result = true;
				break;
			}
			if (fun.equals("query")) {
				if (count == 1 || count == 2 || count == 3) {
					// limit and offset arrive as text and are parsed here, so a non-numeric value
					// throws NumberFormatException out of execute.
					int limit = (count > 1) ? Integer.parseInt(param[2]) : 0;
					int offset = (count > 2) ? Integer.parseInt(param[3]) : 0;
					result = query(param[1], limit, offset);
				}
				else {
					param[0] = "query(sql, limit=0, offset=0)";
				}
				break;
			}
			if (fun.equals("getval")) {
				if (count == 1) {
					result = getval(param[1]);
					if (result == null) {
						result = "null";
					}
				}
				else {
					param[0] = "getval(sql)";
				}
				break;
			}
			if (fun.equals("moveNext")) {
				result = moveNext();
				break;
			}
			if (fun.equals("getInt")) {
				int col = (count > 0) ? Integer.parseInt(param[1]) : 0;
				result = getInt(col);
				break;
			}
			if (fun.equals("getDouble")) {
				int col = (count > 0) ? Integer.parseInt(param[1]) : 0;
				// Four decimals in the US locale keep the separator a dot, e.g. 2.5 becomes
				// "2.5000".
				result = String.format(Locale.US, "%.4f", getDouble(col));
				break;
			}
			if (fun.equals("getString")) {
				int col = (count > 0) ? Integer.parseInt(param[1]) : 0;
				result = getString(col);
				if (result == null) {
					result = "null";
				}
				break;
			}
			if (fun.equals("getName")) {
				int col = (count > 0) ? Integer.parseInt(param[1]) : 0;
				result = getName(col);
				if (result == null) {
					result = "null";
				}
				break;
			}
			if (fun.equals("getNames")) {
				result = getNames();
				if (result == null) {
					result = "null";
				}
				break;
			}
			if (fun.equals("getRow")) {
				result = getRow();
				if (result == null) {
					result = "null";
				}
				break;
			}
			if (fun.equals("fetchRow")) {
				result = fetchRow();
				if (result == null) {
					result = "null";
				}
				break;
			}
			if (fun.equals("fetchAll")) {
				result = fetchAll();
				if (result == null) {
					result = "null";
				}
				break;
			}
			if (fun.equals("fields")) {
				result = fields();
				break;
			}
			if (fun.equals("execute")) {
				if (count == 1 || count == 2) {
					// Same rule that a non-empty argument means true: execute(sql, "1") returns
					// the new rowid instead of the changed row count.
					boolean need_id = (count == 2) ? (!CommonTool.isEmpty(param[2]))
							: false;
					result = execute(param[1], need_id);
				}
				else {
					param[0] = "execute(sql, withId=false)";
				}
				break;
			}
			if (fun.equals("insert")) {
				if (count == 2) {
					// The value argument is JSON object text. If parsing fails, map is null and
					// insert overwrites the parse message with its own param error.
					Map<String, Object> map = jsonString(param[2]);
					result = insert(param[1], map);
				}
				else {
					param[0] = "insert(table, value)";
				}
				break;
			}
			if (fun.equals("replace")) {
				if (count == 2) {
					Map<String, Object> map = jsonString(param[2]);
					result = replace(param[1], map);
				}
				else {
					param[0] = "replace(table, value)";
				}
				break;
			}
			if (fun.equals("update")) {
				if (count == 2 || count == 3) {
					Map<String, Object> map = jsonString(param[2]);
					if (count == 3) {
						// where is JSON as well; each key becomes a "key = ?" test, joined with
						// AND.
						Map<String, Object> where = jsonString(param[3]);
						result = update(param[1], map, where);
					}
					else {
						result = update(param[1], map, null);
					}
				}
				else {
					param[0] = "update(table, value, where=null)";
				}
				break;
			}
			if (fun.equals("delete")) {
				if (count == 1 || count == 2) {
					if (count == 2) {
						Map<String, Object> where = jsonString(param[2]);
						result = delete(param[1], where);
					}
					else {
						result = delete(param[1], null);
					}
				}
				else {
					param[0] = "delete(table, where=null)";
				}
				break;
			}
			if (fun.equals("begin")) {
				result = begin();
				break;
			}
			if (fun.equals("commit")) {
				result = commit();
				break;
			}
			if (fun.equals("rollback")) {
				result = rollback();
				break;
			}
			// Reached only when no name matched; the method's own result stays "void".
			param[0] += " not found";
		} while (false);
		callback.onResult(0, result);
	}
	
	
	public void close() {
		if (_cursor != null) {
			_cursor.close();
			_cursor = null;
		}
		if (_sqlite != null) {
			_sqlite.close();
			_sqlite = null;
		}
		_dbname = null;
	}
	
	/**
	 * Returns the first column of the first row as text, e.g. "SELECT count(*) FROM t" gives "42".
	 * A query with no rows throws inside simpleQueryForString, which is caught and recorded here.
	 */
	public String getval(String sql) {
		if (_sqlite == null) {
			_error = "database not opened";
			return null;
		}
		SQLiteStatement sth = null;
		try {
			sth = _sqlite.compileStatement(sql);
			if (sth == null) {
				return null;
			}
			// A null column value becomes the text "null" through the + "".
			return sth.simpleQueryForString() + "";
		}
		catch (Exception e) {
			_error = e.getMessage();
			return null;
		}
		finally {
			if (sth != null) {
				sth.close();
			}
		}
	}

	/**
	 * Replaces any earlier cursor, then runs sql with LIMIT and OFFSET appended as text:
	 * query("SELECT * FROM t", 10, 20) runs "SELECT * FROM t LIMIT 10 OFFSET 20", and a value of
	 * zero or less adds nothing. True means the result has at least one column, not that any row
	 * matched.
	 */
	public boolean query(String sql, int limit, int offset) {
		if (_sqlite == null) {
			_error = "database not opened";
			return false;
		}
		try {
			if (_cursor != null) {
				_cursor.close();
				_cursor = null;
			}
		}
		catch (Exception e) {
		}
		try {
			// Zeroed before the query, so if rawQuery throws, every reader sees no result set.
			_columns = 0;
			if (limit > 0 || offset > 0) {
				int size = sql.length() + 30;
				StringBuilder sb = new StringBuilder(size);
				sb.append(sql);
				if (limit > 0) {
					sb.append(" LIMIT ").append(limit);
				}
				if (offset > 0) {
					sb.append(" OFFSET ").append(offset);
				}
				_cursor = _sqlite.rawQuery(sb.toString(), null);
			}
			else {
				_cursor = _sqlite.rawQuery(sql, null);
			}
			_columns = _cursor.getColumnCount();
			// With the cursor not yet moved, the first moveNext or fetchRow lands on row one, and
			// getRow or the typed getters move there themselves.
			_fetched = FETCH_NO_CALL;
			return (_columns > 0);
		}
		catch (Exception e) {
			_error = e.getMessage();
			return false;
		}
	}
	
	public int fields() {
		return _columns;
	}
	
	/**
	 * Advances one row and records whether it reached one; a cursor exception returns false
	 * without setting _error.
	 */
	public boolean moveNext() {
		if (_columns < 1) {
			_error = "cursor not opened";
			return false;
		}
		try {
			boolean ret = _cursor.moveToNext();
			_fetched = (ret ? FETCH_WITH_ROWS : FETCH_NO_ROWS);
			return ret;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Renders one column of the current row as a JSON value: integers as digits, floats with four
	 * decimals, SQL NULL as null, and other types through getString and CommonTool.quote. A column
	 * past the end gives null.
	 */
	private String _valueof(int col) {
		if (_columns <= col) {
			return "null";
		}
		int type = _cursor.getType(col);
		String cont;
		switch (type) {
		case Cursor.FIELD_TYPE_NULL:
			cont = "null";
			break;
		case Cursor.FIELD_TYPE_INTEGER:
			cont = _cursor.getLong(col) + "";
			break;
		case Cursor.FIELD_TYPE_FLOAT:
			cont = String.format(Locale.US, "%.4f",
					_cursor.getDouble(col));
			break;
		default:
			cont = CommonTool.quote(_cursor.getString(col));
			break;
		}
		return cont;
	}
	
	/**
	 * Column names are written between quotes and commas, e.g. ["id","name"].
	 */
	public String getNames() {
		if (_columns < 1) {
			_error = "cursor not opened";
			return null;
		}
		StringBuilder sb = new StringBuilder(128);
		sb.append('[');
		for (int col = 0; col < _columns; col++) {
			if (col != 0) {
				sb.append(',');
			}
			sb.append('"').append(_cursor.getColumnName(col)).append('"');
		}
		return sb.append(']').toString();
	}
	
	/**
	 * Renders the current row as an object such as {"id":3,"name":"a"}. Unlike fetchRow it does
	 * not advance, so repeated calls return the same row. If a column fails part way, the error is
	 * recorded and the partial object is still closed and returned.
	 */
	public String getRow() {
		if (_columns < 1) {
			_error = "resultset empty";
			return null;
		}
		if (_fetched == FETCH_NO_CALL) {
			boolean ret = _cursor.moveToFirst();
			_fetched = (ret ? FETCH_WITH_ROWS : FETCH_NO_ROWS);
		}
		if (_fetched == FETCH_NO_ROWS) {
			return null;
		}
		StringBuilder sb = new StringBuilder(120);
		sb.append('{');
		try {
			for (int col = 0; col < _columns; col++) {
				if (col != 0) {
					sb.append(',');
				}
				sb.append('"').append(_cursor.getColumnName(col)).append("\":");
				sb.append(_valueof(col));
			}
		} catch (Exception e) {
			_error = e.getMessage();
		}
		sb.append('}');
		return sb.toString();
	}
	
	/**
	 * Advances before rendering, so after a query the first call returns row one, each later call
	 * the next row, and then null. Mixing it with getRow changes which row each call reads.
	 */
	public String fetchRow() {
		if (_columns < 1) {
			_error = "resultset empty";
			return null;
		}
		try {
			boolean ret = _cursor.moveToNext();
			_fetched = (ret ? FETCH_WITH_ROWS : FETCH_NO_ROWS);
			if (!ret) {
				return null;
			}
		} catch (Exception e) {
			_error = e.getMessage();
			return null;
		}
		StringBuilder sb = new StringBuilder(120);
		sb.append('{');
		try {
			for (int col = 0; col < _columns; col++) {
				if (col != 0) {
					sb.append(',');
				}
				sb.append('"').append(_cursor.getColumnName(col)).append("\":");
				sb.append(_valueof(col));
			}
		} catch (Exception e) {
			_error = e.getMessage();
		}
		sb.append('}');
		return sb.toString();
	}
	
	/**
	 * Collects every row from the cursor's current position onward, reading the column names once.
	 * After a fresh query that is all rows; after two fetchRow calls it is the rest. It then sets
	 * _fetched to NO_ROWS, so getRow and the typed getters report an empty set until the next
	 * query.
	 */
	public String fetchAll() {
		if (_columns < 1) {
			_error = "resultset empty";
			return null;
		}
		String[] names = new String[_columns];
		for (int col = 0; col < _columns; col++) {
			names[col] = _cursor.getColumnName(col);
		}
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		try {
			boolean first = true;
			while (_cursor.moveToNext()) {
				if (first) {
					first = false;
				} else {
					sb.append(',');
				}
				sb.append('{');
				for (int col = 0; col < _columns; col++) {
					if (col != 0) {
						sb.append(',');
					}
					sb.append('"').append(names[col]).append("\":");
					sb.append(_valueof(col));
				}
				sb.append('}');
			}
			_fetched = FETCH_NO_ROWS;
		} catch (Exception e) {
			_error = e.getMessage();
		}
		sb.append(']');
		return sb.toString();
	}
	
	/**
	 * Only the upper bound is checked, and no current row is needed.
	 */
	public String getName(int col) {
		if (_columns <= col) {
			_error = "column out of index";
			return null;
		}
		return _cursor.getColumnName(col);
	}
	
	/**
	 * getDouble and getString follow the same steps: read the current row, first moving to row one
	 * if the cursor has not moved since the query. Here -1 marks both a bad column and an empty
	 * result; lastError tells them apart from a stored -1.
	 */
	public int getInt(int col) {
		if (_columns <= col) {
			_error = "column out of index";
			return -1;
		}
		if (_fetched == FETCH_NO_CALL) {
			boolean ret = _cursor.moveToFirst();
			_fetched = (ret ? FETCH_WITH_ROWS : FETCH_NO_ROWS);
		}
		if (_fetched == FETCH_NO_ROWS) {
			_error = "resultset empty";
			return -1;
		}
		return _cursor.getInt(col);
	}

	public double getDouble(int col) {
		if (_columns <= col) {
			_error = "column out of index";
			return -1;
		}
		if (_fetched == FETCH_NO_CALL) {
			boolean ret = _cursor.moveToFirst();
			_fetched = (ret ? FETCH_WITH_ROWS : FETCH_NO_ROWS);
		}
		if (_fetched == FETCH_NO_ROWS) {
			_error = "resultset empty";
			return -1;
		}
		return _cursor.getDouble(col);
	}

	public String getString(int col) {
		if (_columns <= col) {
			_error = "column out of index";
			return null;
		}
		if (_fetched == FETCH_NO_CALL) {
			boolean ret = _cursor.moveToFirst();
			_fetched = (ret ? FETCH_WITH_ROWS : FETCH_NO_ROWS);
		}
		if (_fetched == FETCH_NO_ROWS) {
			_error = "resultset empty";
			return null;
		}
		return _cursor.getString(col);
	}
	
	// splits on ';' outside of quoted literals; a doubled quote inside a literal is an escaped quote
	private ArrayList<String> parseSql(String sql) {
		char[] cs = sql.toCharArray();
		ArrayList<String> res = new ArrayList<String>();
		int position = 0;
		boolean quote = false;
		int i;
		// The last character is never tested, so "a;'x;y';bc" gives a, 'x;y' and bc, and in "a;b;"
		// the trailing ';' stays on the last piece. A ';' at index 0 never splits.
		for (i = 0; i < cs.length - 1; i++) {
			if (cs[i] == ';') {
				if (quote || i == 0) {
					continue;
				}
				res.add(sql.substring(position, i));
				position = i + 1;
			}
			else if (cs[i] == '\'') {
				if (!quote) {
					quote = true;
				}
				else if (cs[i + 1] == '\'') {
					i++;
				}
				else {
					quote = false;
				}
			}
		}
		// Adds the text after the last split as the final piece.
		if (i > position) {
			res.add(sql.substring(position));
		}
		return res;
	}
	
	/**
	 * Runs every piece from parseSql in one transaction and stops at the first failure, recording
	 * it. The transaction then ends without being marked successful, so SQLite rolls back the
	 * earlier pieces. There is no null check on the handle, so the database must be open; execute
	 * has no branch that reaches this method.
	 */
	public boolean batchSQL(String sql) {
		ArrayList<String> all = parseSql(sql);
		if (all.size() < 1) {
			return true;
		}
		boolean succ = true;
		_sqlite.beginTransaction();
		for (String ln : all) {
			String s = ln.trim();
			// When a piece starts with a "--" comment line, only that first line is dropped; a
			// piece made of just that one comment line is skipped.
			if (s.startsWith("--")) {
				int pos = s.indexOf('\n');
				if (pos < 1) {
					continue;
				}
				s = s.substring(pos + 1);
			}
			if (s.length() < 1) {
				continue;
			}
			try {
				_sqlite.execSQL(s);
			}
			catch (Exception e) {
				_error = e.getMessage();
				succ = false;
				break;
			}
		}
		if (succ) {
			_sqlite.setTransactionSuccessful();
		}
		_sqlite.endTransaction();
		return succ;
	}
	
	/**
	 * Turns JSON object text into a map of its top-level keys; nested objects and arrays stay JSON
	 * values, and JSON null stays JSONObject.NULL. Bad text returns null and records the parse
	 * message.
	 */
	private Map<String, Object> jsonString(String value) {
		Map<String, Object> map = null;
		try {
			JSONObject json = new JSONObject(value);
			map = new HashMap<String, Object>(json.length());
			Iterator<String> it = json.keys();
			while (it.hasNext()) {
				String key = it.next();
				map.put(key, json.get(key));
			}
			return map;
		}
		catch (Exception e) {
			_error = e.getMessage();
			return null;
		}
	}

	/**
	 * Column names are lower-cased in the US locale. Boolean and numeric values keep their type;
	 * any other value, including nested JSON, is stored as its toString text. JSON null is matched
	 * by identity and stored as SQL NULL.
	 */
	private ContentValues mapContent(Map<String, Object> values) {
		try {
			ContentValues cv = new ContentValues();
			for (Map.Entry<String, Object> en : values.entrySet()) {
				String name = en.getKey().toLowerCase(Locale.US);
				Object obj = en.getValue();
				if (obj == null || obj == JSONObject.NULL) {
					cv.putNull(name);
					continue;
				}
				if (obj instanceof Boolean) {
					cv.put(name, (Boolean) obj);
					continue;
				}
				if (obj instanceof Integer) {
					cv.put(name, (Integer) obj);
					continue;
				}
				if (obj instanceof Long) {
					cv.put(name, (Long) obj);
					continue;
				}
				if (obj instanceof Float) {
					cv.put(name, (Float) obj);
					continue;
				}
				if (obj instanceof Double) {
					cv.put(name, (Double) obj);
					continue;
				}
				cv.put(name, obj.toString());
			}
			return cv;
		} catch (Exception e) {
			_error = e.getMessage();
			return null;
		}
	}

	/**
	 * Returns the new rowid, or -1 for bad arguments, a closed database or an insert error;
	 * SQLiteDatabase.insert reports that error by returning -1 rather than throwing.
	 */
	public long insert(String table, Map<String, Object> values) {
		if (table == null || table.length() < 1 || values == null
				|| values.size() < 1) {
			_error = "dbi.insert param error";
			return -1;
		}
		if (_sqlite == null) {
			_error = "database not opened";
			return -1;
		}
		return _sqlite.insert(table, null, mapContent(values));
	}
	
	/**
	 * Like insert, but under SQLite's REPLACE conflict rule an existing row with the same unique
	 * key is deleted first.
	 */
	public long replace(String table, Map<String, Object> values) {
		if (table == null || table.length() < 1 || values == null
				|| values.size() < 1) {
			_error = "dbi.replace param error";
			return -1;
		}
		if (_sqlite == null) {
			_error = "database not opened";
			return -1;
		}
		return _sqlite.replace(table, null, mapContent(values));
	}
	
	/**
	 * With no where map, every row is deleted. Otherwise keys are joined into equality tests bound
	 * as text, e.g. {"id":5,"kind":"a"} gives "id = ? AND kind = ?" with arguments "5" and "a", in
	 * HashMap order. Returns the number of rows removed.
	 */
	public int delete(String table, Map<String, Object> where) {
		if (table == null || table.length() < 1) {
			_error = "dbi.delete param error";
			return -1;
		}
		if (_sqlite == null) {
			_error = "database not opened";
			return -1;
		}
		if (where == null || where.size() < 1) {
			return _sqlite.delete(table, null, null);
		}
		StringBuilder sb = new StringBuilder(32);
		int index = 0;
		int count = where.size();
		String[] vals = new String[count];
		// Placeholders and vals are filled in the same iteration, which keeps each ? paired with
		// its own key's value.
		for (String key : where.keySet()) {
			if (index > 0) {
				sb.append(" AND ");
			}
			sb.append(key).append(" = ?");
			Object obj = where.get(key);
			if (obj == null) {
				vals[index++] = null;
			}
			else {
				vals[index++] = obj.toString();
			}
		}
		return _sqlite.delete(table, sb.toString(), vals);
	}

	/**
	 * where works as in delete; with no where map, every row gets the new values. Returns the
	 * number of rows changed.
	 */
	public int update(String table, Map<String, Object> values,
			Map<String, Object> where) {
		if (table == null || table.length() < 1 || values == null
				|| values.size() < 1) {
			_error = "dbi.update param error";
			return -1;
		}
		if (_sqlite == null) {
			_error = "database not opened";
			return -1;
		}
		if (where == null || where.size() < 1) {
			return _sqlite.update(table, mapContent(values), null, null);
		}
		StringBuilder sb = new StringBuilder(32);
		int index = 0;
		int count = where.size();
		String[] vals = new String[count];
		for (String key : where.keySet()) {
			if (index > 0) {
				sb.append(" AND ");
			}
			sb.append(key).append(" = ?");
			Object obj = where.get(key);
			if (obj == null) {
				vals[index++] = null;
			}
			else {
				vals[index++] = obj.toString();
			}
		}
		return _sqlite.update(table, mapContent(values), sb.toString(), vals);
	}
	
	@SuppressLint("DefaultLocale")
	public long execute(String sql, boolean need_id) {
		long ret = -1;
		if (_sqlite == null) {
			_error = "database not opened";
			return ret;
		}
		// Multiline mode lets $ match before each newline, so only a ';' that ends a line splits
		// the text; String.split drops the trailing empty piece.
		String[] all = sql.split("(?m);$");
		if (all.length > 1) {
			boolean succ = true;
			_sqlite.beginTransaction();
			for (String n : all) {
				String s = n.trim();
				if (s.length() < 1) {
					continue;
				}
				try {
					_sqlite.execSQL(s);
				}
				catch (Exception e) {
					_error = e.getMessage();
					succ = false;
					break;
				}
			}
			if (succ) {
				_sqlite.setTransactionSuccessful();
			}
			_sqlite.endTransaction();
			return succ ? all.length : -1;
		}
		SQLiteStatement sth = null;
		try {
			sth = _sqlite.compileStatement(sql);
			// statements with 'R' as second letter (e.g. PRAGMA, CREATE, DROP) give no row count
			char c = sql.charAt(1);
			if (c == 'R' || c == 'r') {
				sth.execute();
				ret = 0;
			} else if (need_id) {
				ret = sth.executeInsert();
			} else {
				ret = sth.executeUpdateDelete();
			}
		}
		catch (Exception e) {
			_error = e.getMessage();
			ret = -1;
		}
		finally {
			if (sth != null) {
				sth.close();
			}
		}
		return ret;
	}
	
	/**
	 * Each begin must be matched by one commit or rollback. Setting NO_ROWS makes getRow and the
	 * typed getters report an empty set on any earlier cursor until the next query.
	 */
	public boolean begin() {
		if (_sqlite == null) {
			_error = "database not opened";
			return false;
		}
		try {
			_fetched = FETCH_NO_ROWS;
			_sqlite.beginTransaction();
			return true;
		} catch (Exception e) {
			_error = e.getMessage();
			return false;
		}
	}
	
	/**
	 * Marks the current transaction successful before ending it; its changes persist once the
	 * outermost transaction ends.
	 */
	public boolean commit() {
		if (_sqlite == null) {
			_error = "database not opened";
			return false;
		}
		try {
			_fetched = FETCH_NO_ROWS;
			_sqlite.setTransactionSuccessful();
			_sqlite.endTransaction();
			return true;
		} catch (Exception e) {
			_error = e.getMessage();
			return false;
		}
	}
	
	/**
	 * Ends the transaction without marking it successful, which makes SQLite roll it back.
	 */
	public boolean rollback() {
		if (_sqlite == null) {
			_error = "database not opened";
			return false;
		}
		try {
			_fetched = FETCH_NO_ROWS;
			_sqlite.endTransaction();
			return true;
		} catch (Exception e) {
			_error = e.getMessage();
			return false;
		}
	}
}
