/*
 * Plays Android's and the WebView engine's side for the app under Robolectric. Shadow classes
 * queue loadUrl and loadDataWithBaseURL calls, let services bind by implicit intent, accept
 * GpsStatus listeners, pop platform fragments on back and fake a microphone, while a content
 * provider acts as the device gallery. An AppRunner instance keeps the started activities, the
 * output buffer and the connections already bound. run(line) either handles a '!' directive or
 * passes the line to the main browser's _jself bridge, and it returns what was printed meanwhile.
 * Most steps end in pump, which advances the main looper in 10 ms slices, and after each slice
 * engine serves and finishes queued loads while android starts activities, records broadcasts and
 * binds the push service.
 */
package com.torlerel.zpt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import cn.fensadex.common.PluginManager;
import cn.fensadex.service.PushService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: runs MainActivity under Robolectric and plays the host's part (the WebView engine,
 * the user, the device and Android's service binding) for a script of page calls and directives
 * (see README). Run with: mvn -q test -Dtest=AppRunner -Dapp.script=FILE
 * Tests use the same calls: AppRunner.start(), then run(line) returns what the line printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
    /** The WebView engine's part: every URL or HTML a browser is asked to load is noted. */
    @Implements(WebView.class)
    public static class EngineWebView extends ShadowWebView {
        /**
         * Lets the shadow record the URL first, then queues the real view and URL in LOADS for
         * engine. javascript: URLs take the same path and are later printed rather than served.
         */
        @Implementation
        protected void loadUrl(String url) {
            super.loadUrl(url);
            LOADS.add(new Object[] { realView, url });
        }

        /**
         * Draws the real view into a Picture. Math.max keeps the recording at least 1x1 when the
         * view is not laid out yet, so a width of 0 records as 1.
         */
        @Implementation
        protected android.graphics.Picture capturePicture() {
            android.graphics.Picture picture = new android.graphics.Picture();
            realView.draw(picture.beginRecording(Math.max(1, realView.getWidth()), Math.max(1, realView.getHeight())));
            picture.endRecording();
            return picture;
        }

        /**
         * Queued with a "data:" prefix and the base URL as a third element. engine prints the HTML
         * and finishes the load under the base URL, or under about:blank when base is null.
         */
        @Implementation
        protected void loadDataWithBaseURL(String base, String data, String mime, String enc, String history) {
            super.loadDataWithBaseURL(base, data, mime, enc, history);
            LOADS.add(new Object[] { realView, "data:" + data, base });
        }
    }

    /** Android binds a service by an implicit intent for apps that target SDK 19, as this one does. */
    @Implements(className = "android.app.ContextImpl")
    public static class AndroidContext extends ShadowContextImpl {
        /**
         * The shadow's check runs only when targetSdkVersion is 21 or more; below that, the intent
         * is let through whether implicit or not.
         */
        @Override
        protected void validateServiceIntent(Intent intent) {
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21)
                super.validateServiceIntent(intent);
        }
    }

    /** Android takes GpsStatus listeners from apps that target SDK 19, as this one does. */
    @Implements(LocationManager.class)
    public static class AndroidLocation extends ShadowLocationManager {
        /**
         * Every listener is accepted without being kept, so no GPS status callback is delivered
         * from here.
         */
        @Implementation
        @Override
        protected boolean addGpsStatusListener(android.location.GpsStatus.Listener listener) {
            return true;
        }

        @Implementation
        @Override
        protected void removeGpsStatusListener(android.location.GpsStatus.Listener listener) {
        }
    }

    /** Android's back key: the platform fragments' back stack pops before the activity finishes. */
    @Implements(Activity.class)
    public static class AndroidActivity extends ShadowActivity {
        /**
         * One platform back stack entry is popped if there is one, and the activity stays. A saved
         * state or an empty stack falls through to the normal back handling. isStateSaved is
         * tested first because popping after the state is saved throws.
         */
        @Implementation
        @Override
        protected void onBackPressed() {
            android.app.FragmentManager fragments = realActivity.getFragmentManager();
            if (fragments.isStateSaved() || !fragments.popBackStackImmediate())
                super.onBackPressed();
        }
    }

    /** The device's gallery (MediaStore's "media" provider): each inserted image is a file in Pictures, each scanned file an item. */
    public static class Gallery extends android.content.ContentProvider {
        /**
         * Shared by all instances. An item's content id is its 1-based position here, so id 1 maps
         * to IMAGES.get(0). The AppRunner constructor clears it.
         */
        static final List<File> IMAGES = new ArrayList<File>();

        public boolean onCreate() {
            return true;
        }

        /**
         * Names the file after the next position, so the first insert gives gallery1.jpg and id 1.
         * Only the entry is added; the file is written later through openFile.
         */
        public Uri insert(Uri uri, android.content.ContentValues values) {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            dir.mkdirs();
            IMAGES.add(new File(dir, "gallery" + (IMAGES.size() + 1) + ".jpg"));
            return android.content.ContentUris.withAppendedId(uri, IMAGES.size());
        }

        /** The media scanner (MediaStore.scanFile): the file becomes a gallery item and its content URI comes back. */
        public Bundle call(String method, String arg, Bundle extras) {
            if (!"scan_file".equals(method))
                return null;
            // The scanned path is appended, so a scan after two inserts returns an id of 3 under
            // the external images URI.
            IMAGES.add(new File(arg));
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, android.content.ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGES.size()));
            return out;
        }

        /**
         * parseId minus one turns the id back into a list index, and an id with no entry throws
         * IndexOutOfBoundsException.
         */
        File file(Uri uri) {
            return IMAGES.get((int) android.content.ContentUris.parseId(uri) - 1);
        }

        public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return android.os.ParcelFileDescriptor.open(file(uri), android.os.ParcelFileDescriptor.parseMode(mode));
        }

        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns one row holding the file path in the DATA column, whatever projection,
            // selection or order is asked for.
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
            cursor.addRow(new Object[] { file(uri).getPath() });
            return cursor;
        }

        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 1;
        }

        public int delete(Uri uri, String selection, String[] args) {
            // Deletes the file on disk but keeps its list entry, so the ids of later items stay
            // the same.
            return file(uri).delete() ? 1 : 0;
        }

        public String getType(Uri uri) {
            return "image/jpeg";
        }
    }

    /** The microphone: a loud level, and a recording that stops leaves sound bytes in its file. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        @Implementation
        protected int getMaxAmplitude() {
            return 20000;
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            // 8000 bytes of a sine wave, where each byte is 100*sin(i/4) and so stays within
            // -100..100. For example, i = 6 gives 100*sin(1.5) = 99.7, which the cast truncates to
            // 99.
            byte[] sound = new byte[8000];
            for (int i = 0; i < sound.length; i++)
                sound[i] = (byte) (100 * Math.sin(i / 4.0));
            // Written after super.stop, so the recording file is non-empty once stop returns. A
            // write failure becomes an IllegalStateException.
            try (FileOutputStream os = new FileOutputStream(getOutputPath())) {
                os.write(sound);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Filled by the WebView shadow and drained by engine. Each entry is {view, url} or {view,
     * "data:" + html, base}. It is static because the shadows have no reference to an AppRunner,
     * and the constructor clears it.
     */
    static final List<Object[]> LOADS = new ArrayList<Object[]>();
    /**
     * Synchronized because the server reader threads append to it while the test thread reads it.
     */
    static final List<String> SERVER_LOG = java.util.Collections.synchronizedList(new ArrayList<String>());
    /**
     * Index 0 is the first activity started. front() searches from the end for one that is not
     * finishing.
     */
    final List<Activity> activities = new ArrayList<Activity>();
    /**
     * Connections already handed the push service, so each one is connected only once.
     */
    final Set<ServiceConnection> bound = new HashSet<ServiceConnection>();
    final StringBuilder out = new StringBuilder();
    /**
     * The last activity intent seen, or the last broadcast other than time ticks and connectivity
     * changes; !intent prints it.
     */
    Intent lastIntent;
    /**
     * How many broadcast intents have already been examined, so android looks only at new ones.
     */
    int broadcasts;
    /**
     * Created on the first bind and shared by every later connection.
     */
    PushService pushService;

    @Test
    public void run() throws Exception {
        // The script path comes from -Dapp.script. Without it, the run only starts MainActivity
        // and prints its start output.
        String script = System.getProperty("app.script");
        AppRunner app = this;
        restart();
        System.out.print(take());
        if (script == null || script.length() < 1)
            return;
        for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
            // Blank lines and lines starting with # are skipped. Every other line is echoed with
            // "> " before its output.
            if (line.trim().length() < 1 || line.startsWith("#"))
                continue;
            System.out.println("> " + line);
            System.out.print(app.run(line));
        }
    }

    /** The device: storage mounted, a gallery, media that plays, GPS on. */
    public AppRunner() {
        // The static LOADS and IMAGES outlive instances, so each runner starts with both empty.
        LOADS.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Gallery.IMAGES.clear();
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        // Every data source reports a 1000 ms duration with no preparation delay, so any media the
        // app plays can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Starts MainActivity as Android would and runs until its home page has finished. */
    public static AppRunner start() {
        AppRunner app = new AppRunner();
        app.restart();
        return app;
    }

    /** Finishes the running MainActivity, if any, and starts a new one until its home page has finished. */
    void restart() {
        // The old activities are finished before the list is cleared, so front() and !back then
        // act on the new MainActivity at index 0.
        for (Activity a : activities)
            a.finish();
        activities.clear();
        activities.add(Robolectric.buildActivity(MainActivity.class).setup().get());
        pump(1500);
    }

    /** Starts a stand-in server of stubs/server (java stubs/server/NAME.java ARGS) and waits until it is up. */
    public static Process server(String name, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        // Runs the server's source file directly with the current JDK's java launcher.
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        cmd.add("stubs/server/" + name + ".java");
        cmd.addAll(java.util.Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The shutdown hook kills the server process when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()));
        String first = r.readLine();
        if (first == null || !first.contains(" on 127.0.0.1:"))
            throw new IllegalStateException(name + ": " + first);
        // Later lines are read on their own thread, added to SERVER_LOG and echoed with the server
        // name. The thread ends quietly when the stream closes or fails.
        new Thread(() -> {
            try {
                for (String l; (l = r.readLine()) != null;) {
                    SERVER_LOG.add(l);
                    System.out.println(name + ": " + l);
                }
            } catch (Exception e) {
            }
        }).start();
        return p;
    }

    /**
     * Returns and clears the buffer, so each call sees only the output printed since the last one.
     */
    String take() {
        String s = out.toString();
        out.setLength(0);
        return s;
    }

    void print(String s) {
        out.append(s).append('\n');
    }

    /** Runs one script line and returns what it printed. */
    public String run(String line) throws Exception {
        // Drops any output left from before, so the returned text holds only this line's prints.
        out.setLength(0);
        // w[0] selects the directive. A directive given too few words throws
        // ArrayIndexOutOfBoundsException when its argument is read.
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
        case "!wait": pump(Integer.parseInt(w[1])); break;
        // Reports on activities.get(0) after 100 ms, not on the front activity that received the
        // key.
        case "!back": back(); pump(100); print("finishing: " + activities.get(0).isFinishing()); break;
        case "!toast": print("toast: " + ShadowToast.getTextOfLatestToast()); break;
        case "!intent": printIntent(lastIntent); break;
        case "!dialog": dialog(w.length > 1 ? w[1] : null); break;
        case "!activity": activity(); break;
        case "!screen": screen(w[1]); break;
        case "!result": result(Integer.parseInt(w[1]), w.length > 2 ? w[2] : null); break;
        case "!notify": notifications(); break;
        case "!restart": restart(); break;
        case "!tick": context().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK)); pump(100); break;
        case "!network": network(w[1]); break;
        case "!location": location(Double.parseDouble(w[1]), Double.parseDouble(w[2])); break;
        case "!click": view(w[1]).performClick(); pump(100); break;
        case "!touch": touch(view(w[1]), w[2].equals("down") ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP); break;
        // Any line that is not a known directive is sent as a page call on the main browser.
        default: bridge(line.trim());
        }
        return take();
    }

    Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A page's call: _jself.bridge("jself:/" + line) on the main browser. */
    void bridge(String line) throws Exception {
        bridge("main", line);
    }

    /** A call of the page in the browser with that name. */
    void bridge(String browser, String line) throws Exception {
        // Looks the browser up by name in PluginManager's shared registry, where it must be a
        // WebView. Its _jself JavaScript interface is then invoked by reflection, as a page script
        // would call it.
        WebView view = (WebView) PluginManager.shared().objectForKey(browser);
        Object jself = shadowOf(view).getJavascriptInterface("_jself");
        Method bridge = jself.getClass().getMethod("bridge", String.class);
        // setAccessible lets the reflective call through even when the interface class is not
        // public.
        bridge.setAccessible(true);
        print("=> " + bridge.invoke(jself, "jself:/" + line));
        // For a line such as obj/7/..., part[1] is the call id 7, and the runner pumps in 20 ms
        // steps until out contains "obj._result(7," or 10 s pass. A line without a numeric second
        // part gets one 50 ms pump.
        String[] part = line.split("/");
        int callid = part.length > 1 && part[1].matches("\\d+") ? Integer.parseInt(part[1]) : 0;
        if (callid > 0) {
            String answer = part[0] + "._result(" + callid + ",";
            long end = System.currentTimeMillis() + 10000;
            while (out.indexOf(answer) < 0 && System.currentTimeMillis() < end)
                pump(20);
        } else
            pump(50);
    }

    /** Runs the main looper for ms (and at least as much real time), playing the engine and Android. */
    void pump(long ms) {
        // ms is walked in 10 ms steps, so pump(25) runs three steps (0, 10, 20), giving 30 ms of
        // looper time and about as much real time.
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            engine();
            android();
            try {
                // The real sleep gives background threads and server processes wall time to answer
                // between looper slices.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Serves each page a browser loads through its WebViewClient, then finishes it. */
    void engine() {
        // The loop rereads LOADS until it is empty, so loads queued while serving, for example by
        // onPageFinished, are handled in the same call.
        while (!LOADS.isEmpty()) {
            Object[] load = LOADS.remove(0);
            WebView view = (WebView) load[0];
            String url = (String) load[1], name = name(view);
            // javascript: URLs are only printed, shortened after the 11-character prefix, and are
            // never finished.
            if (url.startsWith("javascript:")) {
                print("script " + name + ": " + shorten(url.substring(11)));
                continue;
            }
            WebViewClient client = shadowOf(view).getWebViewClient();
            if (url.startsWith("data:")) {
                print("html " + name + ": " + shorten(url.substring(5)));
                // HTML loads are finished under their base URL, or under about:blank when none was
                // given.
                url = load.length > 2 && load[2] != null ? (String) load[2] : "about:blank";
            } else {
                // With no client, or when the app returns null or a response without data, the
                // page is reported as not served. It is still finished below if a client is set.
                WebResourceResponse page = client == null ? null : client.shouldInterceptRequest(view, url);
                if (page == null || page.getData() == null)
                    print("page " + name + ": " + url + " -> not served by the app");
                else {
                    // The body is read whole and printed as UTF-8 after the MIME type and byte
                    // count; a read failure prints the exception instead.
                    try (InputStream in = page.getData()) {
                        byte[] body = readAll(in);
                        print("page " + name + ": " + url + " -> 200 " + page.getMimeType() + " " + body.length
                                + " bytes\n" + new String(body, StandardCharsets.UTF_8).trim());
                    } catch (Exception e) {
                        print("page " + name + ": " + url + " -> " + e);
                    }
                }
            }
            // Each non-script load ends with onPageFinished, which for a browser set up by
            // WebViewHelper reaches completeNavigate.
            if (client != null) {
                client.onPageFinished(view, url);
                print("finished " + name + ": " + url);
            }
        }
    }

    /** Android's part: starts the app's own activities and binds the push service. */
    void android() {
        Application app = (Application) context();
        Intent intent;
        // Each started intent becomes lastIntent. Only intents whose component is in the app's
        // package are built and set up as new entries in activities.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            lastIntent = intent;
            ComponentName c = intent.getComponent();
            if (c != null && c.getPackageName().equals(app.getPackageName())) {
                try {
                    Class<? extends Activity> cls = Class.forName(c.getClassName()).asSubclass(Activity.class);
                    activities.add(Robolectric.buildActivity(cls, intent).setup().get());
                } catch (Exception e) {
                    print("cannot start " + c.getClassName() + ": " + e);
                }
            }
        }
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Each broadcast is examined once. Time ticks and connectivity changes, which the runner
        // sends itself, do not replace lastIntent.
        for (; broadcasts < sent.size(); broadcasts++) {
            String action = sent.get(broadcasts).getAction();
            if (!Intent.ACTION_TIME_TICK.equals(action) && !ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
                lastIntent = sent.get(broadcasts);
        }
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            // Set.add returns false for a connection already handled, which skips it.
            if (!bound.add(connection))
                continue;
            if (pushService == null)
                pushService = Robolectric.buildService(PushService.class).create().get();
            ComponentName name = new ComponentName(app, PushService.class);
            connection.onServiceConnected(name, pushService.onBind(new Intent(PushService.class.getName())));
            print("bound " + name.getClassName());
        }
    }

    void back() {
        // A showing dialog takes the back key before any activity does.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing())
            d.onBackPressed();
        else
            front().onBackPressed();
    }

    Activity front() {
        // Searches from the newest activity down to index 1 for one that is not finishing.
        // Otherwise index 0 is returned, even if it is finishing.
        for (int i = activities.size() - 1; i > 0; i--) {
            if (!activities.get(i).isFinishing())
                return activities.get(i);
        }
        return activities.get(0);
    }

    View window() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Views are looked up in a showing dialog first, and otherwise in the front activity.
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : front().getWindow().getDecorView();
    }

    View view(String name) {
        // Resolves the name as an id resource in the app package. An unknown name gives id 0,
        // findViewById then returns null, and the error is thrown.
        int id = context().getResources().getIdentifier(name, "id", context().getPackageName());
        View v = window().findViewById(id);
        if (v == null)
            throw new IllegalArgumentException("no view " + name);
        return v;
    }

    void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        // A single event at the view's centre, for example (50, 25) for a 100x50 view, with down
        // time and event time both set to now.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        pump(100);
    }

    void dialog(String press) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null) {
            print("dialog: none");
            return;
        }
        if (press == null) {
            print("dialog: " + (d.isShowing() ? "showing" : "closed") + texts(d.getWindow().getDecorView()));
            return;
        }
        // "ok" presses the positive button, "cancel" the negative, and any other word the neutral
        // one; the latest dialog must be an AlertDialog for the cast.
        int which = press.equals("ok") ? android.content.DialogInterface.BUTTON_POSITIVE
                : press.equals("cancel") ? android.content.DialogInterface.BUTTON_NEGATIVE
                : android.content.DialogInterface.BUTTON_NEUTRAL;
        ((android.app.AlertDialog) d).getButton(which).performClick();
        pump(100);
    }

    void activity() {
        Activity a = front();
        print("activity: " + a.getClass().getName() + texts(a.getWindow().getDecorView()));
    }

    /**
     * Only visible views count, and a hidden group hides all of its children. Non-empty texts are
     * listed depth-first, each as " [text]".
     */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE)
            return "";
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(" [").append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    void screen(String file) throws Exception {
        View v = window();
        // A window not yet laid out has size 0 and is drawn at 480x800 instead.
        int w = v.getWidth() > 0 ? v.getWidth() : 480, h = v.getHeight() > 0 ? v.getHeight() : 800;
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Areas the view leaves transparent come out white in the PNG.
        b.eraseColor(Color.WHITE);
        v.draw(new Canvas(b));
        try (FileOutputStream os = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        print("screen: " + file + " " + w + "x" + h);
    }

    /** Answers the latest startActivityForResult; as the camera it first writes a small image into the asked output. */
    void result(int code, String uri) throws Exception {
        Activity a = front();
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        if (r == null) {
            print("result: nothing asked");
            return;
        }
        Uri output = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // For an image capture request with EXTRA_OUTPUT, a 64x48 blue JPEG is written to that URI
        // through the content resolver before the result is delivered.
        if (output != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(r.intent.getAction())) {
            Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            b.eraseColor(Color.BLUE);
            try (java.io.OutputStream os = context().getContentResolver().openOutputStream(output)) {
                b.compress(Bitmap.CompressFormat.JPEG, 90, os);
            }
        }
        // A uri argument becomes the result's data; without one, the result carries an empty
        // intent.
        Intent data = uri == null ? new Intent() : new Intent().setData(Uri.parse(uri));
        shadowOf(a).receiveResult(r.intent, code, data);
        pump(200);
    }

    void printIntent(Intent i) {
        if (i == null) {
            print("intent: none");
            return;
        }
        StringBuilder sb = new StringBuilder("intent: action=" + i.getAction() + " data=" + i.getData()
                + " type=" + i.getType() + " component=" + (i.getComponent() == null ? null : i.getComponent().getClassName()));
        appendExtras(sb, i.getExtras());
        print(sb.toString());
    }

    static void appendExtras(StringBuilder sb, Bundle extras) {
        if (extras == null)
            return;
        for (String key : extras.keySet()) {
            Object v = extras.get(key);
            // Nested intents print as their action and extras, and string arrays are comma-joined;
            // other values print through string concatenation.
            if (v instanceof Intent)
                v = ((Intent) v).getAction() + " " + ((Intent) v).getExtras();
            else if (v instanceof String[])
                v = String.join(",", (String[]) v);
            sb.append(' ').append(key).append('=').append(v);
        }
    }

    void notifications() {
        NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // With no notifications, one line says so and the loop below prints nothing.
        if (all.isEmpty())
            print("notifications: none");
        for (Notification n : all) {
            StringBuilder sb = new StringBuilder("notification:");
            appendExtras(sb, n.extras);
            if (n.contentIntent != null) {
                // The intent saved in the pending intent is shown after "tap=", with its action,
                // component class and extras.
                Intent tap = shadowOf(n.contentIntent).getSavedIntent();
                sb.append(" tap=").append(tap.getAction()).append(' ').append(tap.getComponent() == null ? "" : tap.getComponent().getClassName());
                appendExtras(sb, tap.getExtras());
            }
            print(sb.toString());
        }
    }

    void network(String kind) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // "none" clears the active network, "wifi" sets a connected wifi network, and any other
        // word a connected mobile one; the broadcast then announces the change.
        NetworkInfo info = kind.equals("none") ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                kind.equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        pump(200);
    }

    void location(double lat, double lng) {
        LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        // The fix is reported through the GPS provider, which the constructor enabled, with the
        // current wall time as its time.
        shadowOf(lm).simulateLocation(l);
        pump(200);
    }

    static String name(WebView view) {
        // Browsers that are not a BrowserView print as "?".
        return view instanceof cn.fensadex.common.BrowserView ? ((cn.fensadex.common.BrowserView) view).getName() : "?";
    }

    static String shorten(String s) {
        // Strings of up to 1500 characters print whole. Longer ones keep the first 100 and last
        // 120, so a 2000-character script prints 100 + " ... " + 120 characters.
        return s.length() <= 1500 ? s : s.substring(0, 100) + " ... " + s.substring(s.length() - 120);
    }

    static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // read returns -1 at the end of the stream, and the loop also stops on 0.
        for (int n; (n = in.read(buf)) > 0;)
            bos.write(buf, 0, n);
        return bos.toByteArray();
    }
}
