/*
 * Holds app-wide settings, folder names, request codes and result codes. The mutable fields are
 * filled in elsewhere at run time, and the final ones are fixed.
 */
package cn.fensadex.common;

import java.io.File;

public class Constant {
	
	public final static String APP_CHARSET = "utf-8";
	/**
	 * Not final, so these can be set at startup; APP_TITLE, for one, is used as the title of the
	 * exit dialog.
	 */
	public static String USER_AGENT = "";
	
	public static String APP_NAME;
	public static String APP_ID;
	public static String APP_TITLE;
	public static String VERSION = "1.0";
	
	public final static String APP_UPDATES = "Updates/";
	public final static String APP_DIR_CACHES = "Caches/";
	public final static String APP_DIR_PICTURES = "Pictures/";
	public static String APP_DIR_UPDATES = "Updates/";
	public static boolean CAMERA = true;
	
	/**
	 * Stays null until assigned.
	 */
	public static File BASE_FOLDER = null;
	
	
	public final static String APP_TEMPLET = ".stm";
	
	
	/**
	 * Distinct request numbers so each returned result can be matched to the request that produced
	 * it.
	 */
	public final static int REQ_SELECT_FILE = 800;
	public final static int REQ_PICK_IMAGE = 801;
	public final static int REQ_TAKE_IMAGE = 802;
	public final static int REQ_TAKE_PHOTO = 803;
	public final static int REQ_SCAN_QRCODE = 805;
	public final static int REQ_RECOGNIZE = 806;
	public final static int REQ_PICK_VIDEO = 807;
	public final static int REQ_TAKE_VIDEO = 808;
	
	
	/**
	 * Zero means success; every failure code is negative, so callers can test for a value below
	 * zero.
	 */
	public static final int ERROR_SUCCESS = 0;
	public static final int ERROR_FAILURE = -1;
	public static final int ERROR_CANCELED = -2;
	public static final int ERROR_NETWORK = -3;
	public static final int ERROR_REQUEST = -4;
	public static final int ERROR_CONTEXT = -5;
	public static final int ERROR_VERSION = -6;
	public static final int ERROR_NOTFOUND = -7;
	public static final int ERROR_TIMEOUT = -8;
	public static final int ERROR_EXCEPTION = -9;
	public static final int ERROR_IMPLEMENT = -10;

}
