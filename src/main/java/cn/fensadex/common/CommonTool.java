/*
 * A static helper that an Android app sets up once from its first Activity and then uses for
 * screen metrics, the locale tag, resource lookup, preferences, logging, file and asset access,
 * camera and gallery requests, date and time dialogs, and string-to-JSON conversion. setAppContext
 * must run before nearly every other method, because they read the stored Activity and the folder,
 * id and name values it writes into Constant. Activity results go through a shared table:
 * pickFile, pickImage, takeImage and takeVideo register a callback under a request code before
 * starting the activity, and findRequest later removes and returns it. Image and video results
 * pass through ImageResult, which copies or rescales the file into BASE_FOLDER/Pictures and can
 * write a PNG thumbnail before calling the caller's callback. Remote images are read through
 * urlToStream, which caches each download under BASE_FOLDER/Caches, keyed by the MD5 of the URL.
 */
package cn.fensadex.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.webkit.MimeTypeMap;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class CommonTool {

    /**
     * Pending activity-result callbacks keyed by request code; each code holds one callback, so a
     * second request with the same code replaces the first, and findRequest removes an entry once
     * it has been fetched.
     */
    private static SparseArray<IAsyncResult> _requests = new SparseArray<IAsyncResult>();

    /**
     * Locale language code set by setAppContext; for Chinese and Portuguese a known country is
     * appended (zh with CN gives "zh-CN", pt with BR gives "pt-BR"), and every other language
     * keeps the bare code such as "en".
     */
    public static String language;
    /**
     * These metric defaults (density 1, 160 dpi, 320x480) stay in effect until setAppContext
     * overwrites them from the display metrics.
     */
    public static float density = 1;
    public static int densityDpi = 160;
    /**
     * screenWidth and screenHeight are in density-independent units, while widthPixels and
     * heightPixels hold the raw pixel counts.
     */
    public static int screenWidth = 320;
    public static int screenHeight = 480;
    public static int widthPixels = 320;
    public static int heightPixels = 480;
    /**
     * The Activity from the first setAppContext call; almost every method here dereferences it.
     */
    static Activity _appContext = null;

    /**
     * Fills the metrics, the language tag and the Constant fields, seeds preferences from
     * assets/shared.properties, and then initializes plugins; this order matters because
     * openAssets and getSharedPreferences need _appContext already set.
     */
    public static void setAppContext(Activity context) {
        // Only the first call has any effect; later Activities are neither stored nor used to
        // refresh the metrics.
        if (_appContext != null)
            return;

        _appContext = context;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        density = metrics.density;
        densityDpi = metrics.densityDpi;
        widthPixels = metrics.widthPixels;
        heightPixels = metrics.heightPixels;

        // Converts pixels to dp, e.g. 1080 px at density 3.0 gives 360.
        screenWidth = Math.round(widthPixels / density);
        screenHeight = Math.round(heightPixels / density);

        Locale l = Locale.getDefault();
        language = l.getLanguage();
        // The country is lowercased so that "CN" or "TW" matches the lowercase literals below.
        String country = l.getCountry().toLowerCase(l);
        if ("zh".equals(language)) {
            if ("cn".equals(country))
                language = "zh-CN";
            else if ("tw".equals(country))
                language = "zh-TW";
        } else if ("pt".equals(language)) {
            if ("br".equals(country))
                language = "pt-BR";
            else if ("pt".equals(country))
                language = "pt-PT";
        }

        PackageManager pm;
        Constant.APP_ID = context.getPackageName();
        // APP_NAME is the last dotted segment of the package, e.g. "com.example.shop" gives
        // "shop"; with no dot (pos -1) or only a leading dot (pos 0) the whole id is used.
        int pos = Constant.APP_ID.lastIndexOf('.');
        if (pos > 0)
            Constant.APP_NAME = Constant.APP_ID.substring(pos + 1);
        else
            Constant.APP_NAME = Constant.APP_ID;
        // Root folder on external storage named after APP_NAME; fileByName, getUri, cachePathOfURL
        // and getOutputMediaFile all build paths under it.
        Constant.BASE_FOLDER = new File(Environment.getExternalStorageDirectory(), Constant.APP_NAME);

        // Lookup failures are swallowed, so VERSION, CAMERA and APP_TITLE keep whatever values
        // they held before.
        try {
            pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(Constant.APP_ID, 0);
            Constant.VERSION = info.versionName;
            Constant.CAMERA = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
            Constant.APP_TITLE = context.getApplicationInfo().loadLabel(pm) + "";
        } catch (Exception e) {
        }

        // Built after the version lookup so that it includes VERSION and the platform release.
        Constant.USER_AGENT = "Mozilla/5.0 (cn.fensadex; " + Constant.APP_NAME;
        Constant.USER_AGENT += "/" + Constant.VERSION + "; Android/" + Build.VERSION.RELEASE + ")";

        // Each entry in assets/shared.properties is copied into the package preferences as a
        // string on every start, overwriting any stored value; if the asset is missing or
        // unreadable the failure is ignored and commit still writes whatever was put before the
        // failure.
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        try {
            Properties prop = new Properties();
            InputStream in = openAssets("shared.properties");
            prop.load(in);
            in.close();

            for (Map.Entry<Object, Object> entry : prop.entrySet()) {
                String key = (String)entry.getKey();
                String val = entry.getValue().toString();
                editor.putString(key, val);
            }
        } catch(Exception ex) {}
        editor.commit();

        // Runs last, after Constant and the preferences have been filled.
        PluginManager.initialize();
    }

    public static Activity appContext() {
        return _appContext;
    }

    public static void log(int level, int resId) {
        log(level, getString(resId));
    }

    /**
     * Uses APP_NAME as the log tag; null or empty messages are dropped, as are levels other than
     * DEBUG, INFO, WARN and ERROR (VERBOSE, for example).
     */
    public static void log(int level, String message) {

        if (message == null || message.length() < 1)
            return;
        switch (level) {
            case Log.DEBUG:
                Log.d(Constant.APP_NAME, message);
                break;
            case Log.INFO:
                Log.i(Constant.APP_NAME, message);
                break;
            case Log.WARN:
                Log.w(Constant.APP_NAME, message);
                break;
            case Log.ERROR:
                Log.e(Constant.APP_NAME, message);
                break;
        }
    }

    public static String homepage() {
        // Reads the "homeurl" preference, which shared.properties can seed at startup; returns an
        // empty string when it is absent.
        return getSharedPreferences().getString("homeurl", "");
    }

    public static void registerRequest(int request, IAsyncResult callback) {
        _requests.put(request, callback);
    }

    /**
     * One-shot lookup: the callback is removed when found, so a second lookup with the same code
     * returns null.
     */
    public static IAsyncResult findRequest(int request) {
        IAsyncResult callback = _requests.get(request);
        if (callback != null)
            _requests.remove(request);
        return callback;
    }

    /**
     * Searches the app's own drawables first and falls back to the framework's "android" package;
     * returns 0 if neither has the name.
     */
    public static int drawableByName(String name) {
        int resid = _appContext.getResources().getIdentifier(name, "drawable", Constant.APP_ID);
        if (resid == 0)
            resid = _appContext.getResources().getIdentifier(name, "drawable", "android");
        return resid;
    }

    /**
     * Returns 0 when the app has no layout of that name; menuByName below behaves the same way for
     * menus.
     */
    public static int layoutByName(String name) {
        int resid = _appContext.getResources().getIdentifier(name, "layout", Constant.APP_ID);
        return resid;
    }

    public static int menuByName(String name) {
        int resid = _appContext.getResources().getIdentifier(name, "menu", Constant.APP_ID);
        return resid;
    }

    public static int pixelByDP(int dp) {
        // Rounds to whole pixels, e.g. 16 dp at density 2.75 is 44 px.
        return Math.round(dp * density);
    }

    public static boolean existSdcard() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static InputStream openAssets(String name) throws IOException {
        return _appContext.getAssets().open(name);
    }

    /**
     * Lowercase hex digits indexed by nibble value, used by md5.
     */
    static final char[] hexArray = "0123456789abcdef".toCharArray();

    /**
     * Returns the MD5 of the UTF-8 bytes as 32 lowercase hex characters; null input, empty input
     * and digest failures all return null.
     */
    public static String md5(String str) {
        if (str == null)
            return null;
        int length = str.length();
        try {
            if (length > 0) {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.update(str.getBytes("utf-8"));
                byte[] bytes = digest.digest();

                char[] hexChars = new char[bytes.length * 2];
                int i, v, j = 0;
                for ( i = 0; i < bytes.length; i++) {
                    // Masking with 0xFF turns negative bytes into 0-255 before they are split into
                    // nibbles, e.g. byte -1 becomes 255 and then "ff".
                    v = bytes[i] & 0xFF;
                    hexChars[j++] = hexArray[v >>> 4];
                    hexChars[j++] = hexArray[v & 0x0f];
                }
                return new String(hexChars);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * The id is cached in the "deviceId" preference; the first call hashes ANDROID_ID, and if that
     * yields nothing (md5 returns null for null or empty input) it hashes a random UUID instead;
     * once stored, the value is returned unchanged on later calls.
     */
    public static String deviceId() {
        SharedPreferences config = getSharedPreferences();
        String userid = config.getString("deviceId", "");
        if (userid == null || userid.length() < 1) {
            userid = md5(Settings.Secure.getString(_appContext.getContentResolver(), Settings.Secure.ANDROID_ID));
            if (userid == null || userid.length() < 1) {
                userid = md5(UUID.randomUUID().toString());
            }
            config.edit().putString("deviceId", userid).commit();
        }
        return userid;
    }

    /**
     * Reads a string from the manifest meta-data; returns null when the bundle or the key is
     * missing, or when the lookup throws.
     */
    public static String getMetaData(String name) {
        String value = null;
        try {
            ApplicationInfo appInfo = _appContext.getPackageManager()
                    .getApplicationInfo(_appContext.getPackageName(), PackageManager.GET_META_DATA);
            value = appInfo.metaData.getString(name);
        } catch (Exception e) {}
        return value;
    }

    public static String getRealPath(Uri uri, String param) {
        log(Log.INFO, "getRealPath: " + uri);
        String result = uri.toString();
        if (!result.startsWith("file://")) {
            Cursor cursor = null;
            try {
                ContentResolver contentResolver = _appContext.getContentResolver();
                String[] proj = { MediaStore.Images.Media.DATA };
                cursor = contentResolver.query(uri, proj, null, null, null);
                if (cursor != null) {
                    // If the cursor has no rows, getString throws and the catch sets the result to
                    // null.
                    cursor.moveToFirst();
                    int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (param != null && param.equals("2"))
                        result = "file://" + cursor.getString(index);
                    else
                        result = cursor.getString(index);
                }
            } catch (Exception e) {
                result = null;
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        } else if (param == null || !param.equals("2"))
            result = result.substring(7);
        return result;
    }

    /**
     * The package-named preference file holds homeurl, deviceId and the entries copied from
     * shared.properties.
     */
    public static SharedPreferences getSharedPreferences() {
        return _appContext.getSharedPreferences(_appContext.getPackageName(),
                Activity.MODE_PRIVATE);
    }

    public static SharedPreferences storagePreferences() {
        // A separate preference file named "storage", kept apart from the package-named one.
        return _appContext.getSharedPreferences("storage", Activity.MODE_PRIVATE);
    }

    public static Object getSystemService(String service) {
        return _appContext.getSystemService(service);
    }

    public static String getString(int resid) {
        return _appContext.getResources().getString(resid);
    }

    public static boolean isEmpty(String str) {
        // Loose falsy test: null, "", "0", "false" and "no" count as empty, but "False" or " " do
        // not.
        return str == null || str.length() < 1 || str.equals("0") || str.equals("false") || str.equals("no");
    }

    @SuppressLint("NewApi")
    public static Drawable getDrawable(int resid) {
        // Uses the themed overload from Lollipop on and the one-argument form on older releases.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                ? _appContext.getResources().getDrawable(resid, _appContext.getTheme())
                : _appContext.getResources().getDrawable(resid);
    }

    public static void showToast(final int resid) {
        // Posting to the UI thread lets callers invoke this from background threads; the String
        // overload below also skips null or empty text.
        _appContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(_appContext, resid, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showToast(final String message) {
        if (message == null || message.length() < 1)
            return;
        _appContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(_appContext, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows a one-button message dialog on the UI thread; a null or empty message shows nothing,
     * and the key listener means the back key cannot dismiss it.
     */
    public static void showAlert(final String message) {
        if (message == null || message.length() < 1)
            return;
        _appContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(_appContext);
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // consume every key, the back key included
                        return true;
                    }
                }).setPositiveButton(android.R.string.ok, null)
                .setMessage(message).setCancelable(true).create().show();
            }
        });
    }

    public static void vibrate(int millsec) {
        Vibrator vibrator = (Vibrator) _appContext.getSystemService(Context.VIBRATOR_SERVICE);
        // A zero or negative duration is replaced by 100 ms.
        if (millsec < 1)
            millsec = 100;
        if (vibrator != null)
            vibrator.vibrate(millsec);
    }

    /**
     * Unlike drawableByName there is no fallback to framework drawables, and a missing name
     * returns null instead of 0.
     */
    public static Drawable imageNamed(String name) {
        int resid = _appContext.getResources().getIdentifier(name, "drawable", Constant.APP_ID);
        return resid > 0 ? getDrawable(resid) : null;
    }

    public static Bitmap loadImage(String path) {
        // Assumes the source image was made for 240 dpi.
        return loadImage(path, 240);
    }

    /**
     * Reads http(s) paths through urlToStream, which caches them; other paths map through
     * fileByName and fall back to the asset of the same path. The bitmap is scaled from the given
     * source density to the device's densityDpi, e.g. source 240 on a 480-dpi device doubles width
     * and height. Returns null on any failure.
     */
    public static Bitmap loadImage(String path, int density) {
        Bitmap result = null;
        InputStream is;
        try {
            if (path.startsWith("http:") || path.startsWith("https:")) {
                is = urlToStream(path);
                if (is == null) {
                    return result;
                }
            } else {
                // fileByName places the name under BASE_FOLDER, but the asset fallback opens the
                // original path.
                File file = fileByName(path, false);
                if (!file.isFile())
                    is = _appContext.getAssets().open(path);
                else
                    is = new FileInputStream(file);
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inDensity = density;
            opts.inTargetDensity = CommonTool.densityDpi;
            opts.inScaled = true;

            result = BitmapFactory.decodeStream(is, null, opts);
            is.close();

        } catch (Exception ex) {
            log(Log.WARN, ex.getMessage());
        }
        return result;
    }

    /**
     * Returns the EXIF rotation as 0, 90, 180 or 270 degrees; normal, undefined or mirrored
     * orientations and unreadable files all give 0.
     */
    public static int imageOrientation(String path) {
        int degree = 0;
        int result;
        try {
            ExifInterface exif = new ExifInterface(path);
            result = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            if (result == ExifInterface.ORIENTATION_ROTATE_90)
                degree = 90;
            else if (result == ExifInterface.ORIENTATION_ROTATE_180)
                degree = 180;
            else if (result == ExifInterface.ORIENTATION_ROTATE_270)
                degree = 270;
        } catch(Exception ex) {
        }
        return degree;
    }

    /**
     * Reads UTF-8 text from the BASE_FOLDER file, or from the asset of the same name when no such
     * file exists; returns null on failure.
     */
    public static String contentOfFile(String name) {
        String content;
        InputStream is;
        try {
            File file = fileByName(name, false);
            if (!file.isFile())
                is = _appContext.getAssets().open(name);
            else
                is = new FileInputStream(file);
            content = readStream(is, "utf-8");
            is.close();
        } catch (Exception ex) {
            log(Log.WARN, ex.getMessage());
            content = null;
        }
        return content;
    }

    /**
     * With a null file, the bitmap is inserted into the system gallery and a media scan is
     * broadcast for its resolved path. Otherwise it is written as JPEG at quality 85, replacing
     * any existing file. Returns false for a directory, a failed insert or any exception.
     */
    public static boolean writeImage(File file, Bitmap bitmap) {
        try {
            if (file == null) {
                String url = MediaStore.Images.Media.insertImage(_appContext.getContentResolver(), bitmap, "", "");
                if (url == null)
                    return false;

                // getRealPath with a null param turns the returned content Uri into a bare
                // filesystem path.
                File mediaFile = new File(getRealPath(Uri.parse(url),null));
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);  //UPDATE MEDIA DATABASE
                _appContext.sendBroadcast(intent.setData(Uri.fromFile(mediaFile)));
                return true;
            }
            if (file.isDirectory())
                return false;
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.flush();
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Scales to fit inside dw by dh while keeping the aspect ratio, using the smaller of the two
     * factors; note that height comes before width in the arguments. Example: 400x300 into 200x200
     * gives s1 0.5 and s2 about 0.67, so the scale is 0.5 and the result is 200x150. Factors above
     * 1 enlarge.
     */
    public static Bitmap scaleBitmap(Bitmap src, int dh, int dw) {
        int sw = src.getWidth();
        int sh = src.getHeight();
        float scale = 1;
        if (sw > 0 && sh <= 0) {
            scale = (float)dw / sw;
        } else if (sh > 0 && sw <= 0) {
            scale = (float)dh / sh;
        } else if (sw > 0 && sh > 0) {
            float s1 = (float)dw / sw, s2 = (float)dh / sh;
            if (s1 < s2)
                scale = s1;
            else
                scale = s2;
        }

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(src, 0, 0, sw, sh, matrix, true);
    }

    /**
     * Does nothing without a callback. The callback is registered before the activity starts so
     * the result handler can find it through findRequest; if the launch throws, the callback gets
     * -1 and the message.
     */
    public static void pickFile(String mime, IAsyncResult callback) {
        if (callback != null) {
            int request = Constant.REQ_SELECT_FILE;
            Intent it = new Intent(Intent.ACTION_GET_CONTENT);
            // A null or empty mime type allows any type.
            if (mime != null && mime.length() > 0)
                it.setType(mime);
            else
                it.setType("*/*");
            it.addCategory(Intent.CATEGORY_OPENABLE);
            try {
                registerRequest(request, callback);
                appContext().startActivityForResult(it, request);
            } catch (Exception e) {
                callback.onResult(-1, e.getMessage());
            }
        }
    }

    /**
     * The options JSON drives ImageResult: "width" and "height" for resizing, a "thumbnail" object
     * and "returnFile". Invalid JSON throws before registration and is reported as -1.
     */
    public static void pickImage(String options, IAsyncResult callback) {
        if (callback != null) {
            int request = Constant.REQ_PICK_IMAGE;
            Intent it = new Intent(Intent.ACTION_PICK);
            it.setType("image/*");
            try {
                JSONObject info;
                if (options != null && options.length() > 0)
                    info = new JSONObject(options);
                else
                    info = new JSONObject();
                // No file is passed here because a picked image comes back as a Uri, which
                // ImageResult resolves through getRealPath.
                registerRequest(request, new ImageResult(callback, info, null));
                appContext().startActivityForResult(it, request);
            } catch (Exception e) {
                callback.onResult(-1, e.getMessage());
            }
        }
    }

    /**
     * Requires mounted external storage and reports -1 otherwise. The camera writes to a new
     * BASE_FOLDER/Pictures/<uuid>.jpg, and that file is given to ImageResult so it knows where the
     * photo is when the result carries no Uri.
     */
    public static void takeImage(String options, IAsyncResult callback) {
        if (callback != null) {
            if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
                CommonTool.showToast(R.string.err_mount);
                callback.onResult(-1, "sdcard not mounted");
            } else {
                int request = Constant.REQ_TAKE_IMAGE;
                Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File file = CommonTool.getOutputMediaFile(false);
                it.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                try {
                    JSONObject info;
                    if (options != null && options.length() > 0)
                        info = new JSONObject(options);
                    else
                        info = new JSONObject();

                    registerRequest(request, new ImageResult(callback, info, file));
                    appContext().startActivityForResult(it, request);
                } catch (Exception e) {
                    CommonTool.showToast(e.getMessage());
                    callback.onResult(-1, e.getMessage());
                }
            }
        }
    }

    /**
     * Records video to a new .mp4 under BASE_FOLDER/Pictures. The "duration" option defaults to 60
     * and "maxsize" defaults to 131071, which is 1024*128 minus 1. The added "is_video" flag makes
     * ImageResult skip image processing and return the file unchanged.
     */
    public static void takeVideo(String options, IAsyncResult callback) {
        if (callback != null) {
            if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
                CommonTool.showToast(R.string.err_mount);
                callback.onResult(-1, "sdcard not mounted");
            } else {
                try {
                    JSONObject info;
                    if (options != null && options.length() > 0)
                        info = new JSONObject(options);
                    else
                        info = new JSONObject();

                    int request = Constant.REQ_TAKE_VIDEO;
                    int durationLimit = info.optInt("duration", 60);
                    int fileSizeLimit = info.optInt("maxsize", (1024 * 128) - 1);
                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    info.put("is_video", true);
                    // low quality video
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                    // The size limit goes into the intent as a long and the duration limit as an
                    // int.
                    intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, (long) fileSizeLimit);
                    intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, durationLimit);
                    File file = CommonTool.getOutputMediaFile(true);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                    registerRequest(request, new ImageResult(callback, info, file));
                    appContext().startActivityForResult(intent, request);
                } catch (Exception e) {
                    callback.onResult(-1, e.getMessage());
                }
            }
        }
    }

    /**
     * Parses the current value as year, month and day separated by "-", "/" or "."; a null value,
     * missing parts or non-numbers fall back to today. OK returns the date as zero-padded
     * yyyy-MM-dd; Cancel never calls the callback.
     */
    public static void pickDate(String current, String title, final IAsyncResult callback) {
        int year,month, day;
        try {
            String[] parts = current.split("-|/|\\.");
            year = Integer.parseInt(parts[0]);
            // DatePicker months are 0-based, so 1 is subtracted here and added back when
            // formatting, e.g. month "12" becomes index 11.
            month = Integer.parseInt(parts[1]) - 1;
            day = Integer.parseInt(parts[2]);
        } catch(Exception ex) {
            Calendar cd = Calendar.getInstance();
            year = cd.get(Calendar.YEAR);
            month = cd.get(Calendar.MONTH);
            day = cd.get(Calendar.DAY_OF_MONTH);
        }
        if (title == null)
            title = getString(R.string.str_seldate);

        final DatePicker picker = new DatePicker(appContext());
        picker.init(year, month, day, null);
        new AlertDialog.Builder(appContext())
            .setTitle(title)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichvalue) {
                    // Locale.US keeps the digits ASCII whatever the device language.
                    String result = String.format(Locale.US,"%04d-%02d-%02d",
                                picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth());
                    callback.onResult(0, result);
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichvalue) {
                    // do nothing
                }
            })
            .setView(picker).show();
    }

    /**
     * Parses "H:mm" and falls back to the current time when parsing fails. OK returns a 24-hour
     * value with no padding on the hour, e.g. 9:05; Cancel never calls the callback.
     */
    public static void pickTime(String current, String title, final IAsyncResult callback) {
        int hour, minute;
        try {
            String[] parts = current.split(":");
            hour = Integer.parseInt(parts[0]);
            minute = Integer.parseInt(parts[1]);
        } catch(Exception ex) {
            Calendar cd = Calendar.getInstance();
            hour = cd.get(Calendar.HOUR_OF_DAY);
            minute = cd.get(Calendar.MINUTE);
        }
        if (title == null)
            title = getString(R.string.str_seltime);

        final TimePicker picker = new TimePicker(appContext());
        picker.setIs24HourView(true);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);

        new AlertDialog.Builder(appContext())
            .setTitle(title)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichvalue) {
                    callback.onResult(0, String.format(Locale.US,
                            "%d:%02d", picker.getCurrentHour(), picker.getCurrentMinute()));
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichvalue) {
                    // do nothing
                }
            })
            .setView(picker).show();
    }

    /**
     * Maps a name to a file. A leading "/" with root true keeps the absolute path; with root false
     * the slash is dropped and the rest goes directly under BASE_FOLDER. Any other name gets the
     * APP_DIR_UPDATES prefix unless it already starts with it or with "Pictures/". Example:
     * "a.png" becomes BASE_FOLDER/APP_DIR_UPDATES + "a.png", while "Pictures/x.jpg" becomes
     * BASE_FOLDER/Pictures/x.jpg.
     */
    public static File fileByName(String name, boolean root) {
        if (name.startsWith("/")) {
            if (root)
                return new File(name);
            name = name.substring(1);
        }else if (!name.startsWith(Constant.APP_DIR_UPDATES)
                && !name.startsWith("Pictures/")) {
            name = Constant.APP_DIR_UPDATES + name;
        }
        return new File(Constant.BASE_FOLDER, name);
    }

    /**
     * Copies in 4 KB chunks and closes both streams on success; returns false for a null target or
     * any I/O error.
     */
    public static boolean copyFile(InputStream input, File newFile) {
        boolean result = false;
        if (newFile != null) try {
            int length;
            byte[] buffer = new byte[4096];
            FileOutputStream os = new FileOutputStream(newFile);
            while( (length = input.read(buffer)) != -1)
            {
                os.write(buffer, 0, length);
            }
            input.close();
            os.close();
            result = true;
        } catch (Exception ex) {}
        return result;
    }

    /**
     * Appends "\n" after every line, so "\r\n" endings become "\n" and non-empty text always ends
     * with a newline; a read error returns the text read so far. The stream is not closed here, so
     * callers close it.
     */
    public static String readStream(InputStream is, String charset) {
        StringBuilder res = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, charset));
            String line;
            while ((line = reader.readLine()) != null) {
                res.append(line).append("\n");
            }
        } catch(Exception ex) {}
        return res.toString();
    }

    public static Uri getUri(String url) {
        Uri uri = null;
        try {
            if (url.indexOf(":/") < 1) {
                try {
                    // The stream is opened and closed only to test whether the asset exists.
                    InputStream is = _appContext.getAssets().open(url);
                    is.close();
                    url = "file:///android_asset/" + url;
                } catch(Exception err) {
                    File file = new File(Constant.BASE_FOLDER, url);
                    if (!file.exists()) {
                        file = new File(Constant.BASE_FOLDER, Constant.APP_DIR_UPDATES + url);
                        if (!file.exists())
                            return uri;
                    }
                    url = "file://" + file.getAbsolutePath();
                }
            }
            uri = Uri.parse(url);
        } catch(Exception e) {}
        return uri;
    }

    /**
     * Turns a string into a JSON literal. Null or "null" gives null, an empty string gives "", and
     * true or false pass bare. Numeric text passes bare unless it is longer than 11 characters or
     * has a leading zero, so "007" or a 12-digit id stays a quoted string; text starting with [ or
     * { passes through as JSON. Anything else is quoted, escaping only backslash, double quote, CR
     * and LF.
     */
    public static String quote(final String str) {
        if (str == null || str.equals("null")) {
            return "null";
        } else if (str.length() == 0) {
            return "\"\"";
        } else if (str.equals("true") || str.equals("false")) {
            return str;
        }
        if (str.matches("[+-]?\\d*(\\.\\d+)?")) {
            if (str.length() > 11 || str.matches("^0\\d+"))
                return "\"" + str + "\"";
            return str;
        }
        char firstChar = str.charAt(0);
        if (firstChar == '[' || firstChar == '{')
            return str;

        int      i;
        char     c;
        char[] chars = str.toCharArray();
        int len      = chars.length;

        // The extra 200 characters of capacity leave room for escape sequences without growing the
        // buffer.
        StringBuilder sb = new StringBuilder(len + 200);
        sb.append('"');
        for (i = 0; i < len; i += 1) {
            c = chars[i];
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '"') {
                sb.append("\\\"");
            } else if (c == '\r') {
                sb.append("\\r");
            } else if (c == '\n') {
                sb.append("\\n");
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
        return sb.toString();
    }

    /**
     * Parses a JSON object or a query string into a map with lowercased keys. Input shorter than 2
     * characters, invalid JSON, or text with neither a leading "{" nor an "=" gives null. JSON
     * values are read as strings. Query parts split on "&" and then on the first "="; an empty key
     * is skipped, nothing is URL-decoded and a later duplicate wins. Example: "A=1&b=2=3" gives
     * a=1 and b="2=3".
     */
    public static Map<String, String> stringToMap(final String str) {
        if (str == null || str.length() < 2)
            return null;
        Map<String, String> ret = null;
        if (str.charAt(0) == '{') {
            JSONObject json;
            try {
                json = new JSONObject(str);
            } catch (Exception e) {
                return ret;
            }
            ret = new HashMap<String, String>();
            Iterator<?> it = json.keys();
            while (it.hasNext()) {
                String key = it.next().toString();
                try {
                    String value = json.getString(key);
                    ret.put(key.toLowerCase(Locale.US), value);
                } catch(Exception err) {}
            }
        } else if (str.indexOf('=') >= 0) {
            ret = new HashMap<String, String>();
            String[] parts = str.split("&");
            for (String part : parts) {
                int pos = part.indexOf('=');
                if (pos >= 1) {
                    String key = part.substring(0, pos);
                    String value = part.substring(pos + 1);
                    ret.put(key.toLowerCase(Locale.US), value);
                }
            }
        }
        return ret;
    }

    public static File cachePathOfURL(String url) {
        // The same URL always maps to the same cache file, which urlToStream reuses instead of
        // downloading again.
        String cacheKey = "Caches/" + CommonTool.md5(url);
        return new File(Constant.BASE_FOLDER, cacheKey);
    }

    public static InputStream urlToStream(String url) {
        InputStream stream = null;
        try {
            if (url.startsWith("file://")) {
                int extra = url.indexOf('?');
                if (extra < 0) {
                    extra = url.indexOf('#');
                }
                if (extra == 0)
                    return null;
                else {
                    if (extra > 0)
                        url = url.substring(0, extra);
                    if (url.startsWith("/android_asset", 7))
                        stream = _appContext.getAssets().open(url.substring(22));
                    else
                        stream = new FileInputStream(url.substring(7));
                }
            } else {
                File cacheFile = cachePathOfURL(url);
                if (!cacheFile.exists()) {
                    HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
                    conn.setRequestProperty("User-agent", "Mozilla/4.0");
                    conn.setDoInput(true);
                    if (conn.getResponseCode() != 200)
                        return null;
                    cacheFile.getParentFile().mkdirs();
                    // A failed copy deletes the partial cache file so the next call downloads
                    // again instead of reading a truncated cache.
                    if (!copyFile(conn.getInputStream(), cacheFile)) {
                        cacheFile.delete();
                        return null;
                    }
                }
                stream = new FileInputStream(cacheFile);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return stream;
    }

    /**
     * Extracts every entry under baseDir, creating directories as needed and overwriting existing
     * files. Any exception returns false and leaves already-extracted files in place.
     */
    public static boolean unzip(File zipFile, File baseDir) {
        boolean success = false;
        try {
            final int BUFFER_SIZE = 8192;
            byte data[] = new byte[BUFFER_SIZE];

            // The trailing separator makes the prefix test below match whole path segments, so
            // "/data/base2" does not pass as inside "/data/base".
            String basePath = baseDir.getCanonicalPath();
            if (!basePath.endsWith(File.separator))
                basePath += File.separator;

            FileInputStream fis = new FileInputStream(zipFile);
            ZipInputStream zis = new ZipInputStream(fis);
            ZipEntry ze;

            while ((ze = zis.getNextEntry()) != null) {
                File file = new File(baseDir, ze.getName());
                String filePath = file.getCanonicalPath();
                // An entry whose canonical path falls outside baseDir, such as "../x", is skipped.
                if (!filePath.startsWith(basePath) && !(filePath + File.separator).equals(basePath))
                    continue;
                if (ze.isDirectory()) {
                    if (!file.exists())
                        file.mkdirs();
                    continue;
                }

                File parent = file.getParentFile();
                if (parent != null) {
                    if (!parent.exists())
                        parent.mkdirs();
                }

                FileOutputStream fos = new FileOutputStream(file);
                BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER_SIZE);
                int count;
                while ((count = zis.read(data, 0, BUFFER_SIZE)) != -1) {
                    dest.write(data, 0, count);
                }
                dest.flush();
                dest.close();
            }
            zis.close();
            success = true;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * With charset "base64" the raw bytes are returned as Base64 text; otherwise they are decoded
     * with the named charset.
     */
    public static String readFile(File name, String charset) throws IOException {
        String result;
        InputStream is = new FileInputStream(name);
        int size = is.available();
        byte[] bytes = new byte[size];
        is.read(bytes);
        is.close();
        if (charset.equals("base64"))
            result = Base64.encodeToString(bytes, Base64.DEFAULT);
        else
            result = new String(bytes, charset);
        return result;
    }

    /**
     * Mirrors readFile: "base64" decodes the data to raw bytes before writing, and any other
     * charset encodes the text; an existing file is replaced.
     */
    public static void writeFile(File name, String data, String charset) throws IOException {
        OutputStream os = new FileOutputStream(name);
        if (charset.equals("base64"))
            os.write(Base64.decode(data, Base64.DEFAULT));
        else
            os.write(data.getBytes(charset));
        os.close();
    }

    /**
     * Builds a unique path BASE_FOLDER/Pictures/<random UUID>.jpg, or .mp4 for video; neither the
     * file nor its folder is created here.
     */
    public static File getOutputMediaFile(boolean video) {
        StringBuilder sb = new StringBuilder(64);
        sb.append("Pictures/");
        sb.append(UUID.randomUUID().toString());
        sb.append(video ? ".mp4" : ".jpg");
        return new File(Constant.BASE_FOLDER, sb.toString());
    }

    /**
     * Looks up the lowercased extension after the last dot; no dot, a dot at index 0 such as
     * ".hidden", or an unknown extension gives application/octet-stream.
     */
    public static String mimeOf(String name) {
        String mimeType;
        int pos = name.lastIndexOf('.');
        if (pos < 1)
            mimeType = "application/octet-stream";
        else {
            String ext = name.substring(pos + 1).toLowerCase(Locale.US);
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            mimeType = mime.getMimeTypeFromExtension(ext);
            if (mimeType == null)
                mimeType = "application/octet-stream";
        }
        return mimeType;
    }

    /**
     * Sits between the activity result and the caller's callback for pickImage, takeImage and
     * takeVideo. A non-zero error code is passed on unchanged. Videos return the recorded file as
     * is. Images are copied or resized into a new Pictures file, an optional PNG thumbnail is
     * written beside it, and then the callback gets either the File or its path relative to
     * BASE_FOLDER.
     */
    private static class ImageResult implements IAsyncResult {
        private File        _file;
        private IAsyncResult _callback;
        private JSONObject  _param;

        public ImageResult(IAsyncResult callback, JSONObject param, File file) {
            _callback = callback;
            _file  = file;
            _param = param;
        }

        public void onResult(int errcode, Object result) {
            if (errcode != 0)
                _callback.onResult(errcode, result);
            else {
                boolean returnFile = _param.optBoolean("returnFile");
                // A Uri result, from a gallery pick, replaces _file; a camera capture keeps the
                // file chosen in takeImage.
                if (result instanceof Uri)
                    _file = new File(getRealPath((Uri)result, null));
                // Only images are processed; for video the callback gets the _file object
                // directly.
                if (!_param.optBoolean("is_video")) try {
                    File newFile;
                    String fullPath = _file.getAbsolutePath();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap bm = null;
                    // The bounds-only pass reads the image size without allocating pixels; the
                    // later real decodes, at 1/2 or 1/4 sampling, reset outWidth and outHeight to
                    // the decoded bitmap's size, which the scale math and createBitmap then use.
                    options.inJustDecodeBounds = true;
                    options.inSampleSize = 2;
                    BitmapFactory.decodeFile(fullPath, options);
                    options.inJustDecodeBounds = false;
                    double scale, sw, sh;
                    // With neither width nor height set, the image is copied unchanged. Width
                    // alone scales to that width, height alone to that height, and both fit the
                    // image inside the box. Example: a 4000x3000 photo decodes at half size to
                    // 2000x1500, and width 800 gives scale 0.4 and an 800x600 JPEG.
                    if (_param.has("width") || _param.has("height")) {
                        sw = _param.optInt("width");
                        sh = _param.optInt("height");
                        newFile = CommonTool.getOutputMediaFile(false);
                        bm = BitmapFactory.decodeFile(fullPath, options);
                        scale = 1;
                        if (sw > 0 && sh <= 0) {
                            scale = sw / options.outWidth;
                        } else if (sh > 0 && sw <= 0) {
                            scale = sh / options.outHeight;
                        } else if (sw > 0 && sh > 0) {
                            double s1 = sw / options.outWidth, s2 = sh / options.outHeight;
                            if (s1 < s2)
                                scale = s1;
                            else
                                scale = s2;
                        }
                        Matrix matrix = new Matrix();
                        matrix.postScale((float)scale, (float)scale);
                        Bitmap image = Bitmap.createBitmap(bm, 0, 0, options.outWidth, options.outHeight, matrix, true);
                        if (!CommonTool.writeImage(newFile, image))
                            throw new Exception("cannot write " + newFile.getName());
                        image.recycle();
                    } else {
                        newFile = CommonTool.getOutputMediaFile(false);
                        if (!CommonTool.copyFile(new FileInputStream(_file), newFile))
                            throw new Exception("cannot write " + newFile.getName());
                    }
                    // Strips BASE_FOLDER and the following separator, e.g.
                    // "/sdcard/app/Pictures/u.jpg" under "/sdcard/app" becomes "Pictures/u.jpg".
                    int offset = Constant.BASE_FOLDER.getAbsolutePath().length();
                    String relativePath = newFile.getAbsolutePath().substring(offset + 1);

                    // Reuses the resized bitmap's decode when there is one, otherwise decodes the
                    // original at 1/4 size, and then applies the same fitting rules to the
                    // thumbnail's width and height. The thumbnail shares the new file's base name
                    // with a .png extension and is not reported to the callback.
                    if (_param.has("thumbnail")) {
                        JSONObject thumb = _param.getJSONObject("thumbnail");
                        sw = thumb.optInt("width");
                        sh = thumb.optInt("height");
                        if (bm == null) {
                            options.inSampleSize = 4;
                            bm = BitmapFactory.decodeFile(fullPath, options);
                        }
                        scale = 1;
                        if (sw > 0 && sh <= 0) {
                            scale = sw / options.outWidth;
                        } else if (sh > 0 && sw <= 0) {
                            scale = sh / options.outHeight;
                        } else if (sw > 0 && sh > 0) {
                            double s1 = sw / options.outWidth, s2 = sh / options.outHeight;
                            if (s1 < s2)
                                scale = s1;
                            else
                                scale = s2;
                        }
                        Matrix matrix = new Matrix();
                        matrix.postScale((float)scale, (float)scale);
                        Bitmap image = Bitmap.createBitmap(bm, 0, 0, options.outWidth, options.outHeight, matrix, true);
                        fullPath = newFile.getAbsolutePath();
                        // Drops the four-character ".jpg" ending from the new file's path and
                        // appends ".png".
                        fullPath = fullPath.substring(0, fullPath.length() - 4) + ".png";
                        FileOutputStream out = new FileOutputStream(fullPath);
                        // PNG is lossless, so the quality value 0 has no effect.
                        image.compress(Bitmap.CompressFormat.PNG, 0, out);
                        out.flush();
                        out.close();
                        image.recycle();
                    }
                    if (bm != null)
                        bm.recycle();
                    // "returnFile" decides whether the callback receives the File itself or the
                    // path relative to BASE_FOLDER.
                    if (returnFile)
                        _callback.onResult(0, newFile);
                    else
                        _callback.onResult(0, relativePath);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while decoding, writing or scaling reaches the callback as
                    // ERROR_EXCEPTION with the exception message.
                    _callback.onResult(Constant.ERROR_EXCEPTION, e.getMessage());
                } else
                    _callback.onResult(0, _file);
            }
        }
    }

};
