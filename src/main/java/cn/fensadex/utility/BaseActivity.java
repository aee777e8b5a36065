/*
 * Hosts one content container whose fragments are started, stacked and removed through this
 * activity, and manages the window around them: status-bar padding on KitKat, fullscreen, toolbar
 * title and screen orientation. Fragment changes made while the activity is paused are held in a
 * single pending transaction and committed on the next onResume. _actived records which of the two
 * cases applies. _activeFragment is the fragment last started or shown, and it is updated again
 * when the back stack changes, so back presses and menu items reach it. The activity also relays
 * activity results to requests registered with CommonTool, reports connectivity changes to
 * NetworkStatus while resumed, and swaps in a full-screen custom view for web video.
 */
package cn.fensadex.utility;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import cn.fensadex.common.CommonTool;
import cn.fensadex.common.Constant;
import cn.fensadex.common.IAsyncResult;
import cn.fensadex.common.IShowVideo;
import cn.fensadex.common.NetworkStatus;
import cn.fensadex.jscript.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as back-stack listener in onCreate so that _activeFragment follows pops.
 * Subclasses can run code before the window is configured by overriding customSetup.
 */
abstract public class BaseActivity extends AppCompatActivity implements IShowVideo, FragmentManager.OnBackStackChangedListener {
    /**
     * Toolbar modes stored on each BaseFragment. DEFAULT means no mode has been chosen yet.
     * startFragment or showFragment replace it with HIDDEN for the first fragment, or with the
     * current fragment's mode otherwise.
     */
    public static final int TOOLBARMODE_DEFAULT = 0;
    public static final int TOOLBARMODE_VISIBLE = 1;
    public static final int TOOLBARMODE_HIDDEN = 2;

    // 屏幕方向
    public static final int ORIENTATION_DEFAULT = 0;
    /**
     * Each non-default value maps to one ActivityInfo request in setOrientation. getOrientation
     * also reports SENSOR for any configuration that is neither landscape nor portrait.
     */
    public static final int ORIENTATION_LANDSCAPE = 1;
    public static final int ORIENTATION_PORTRAIT = 2;
    public static final int ORIENTATION_SENSOR = 3;

    /**
     * Read in onCreate right after customSetup, so a subclass must set it there or earlier to skip
     * the KitKat translucent bars and the drawn status view.
     */
    protected boolean disableTranslucent = false;

    /**
     * Time in milliseconds of the last back press that showed the exit toast. A second press
     * within 2000 ms of it finishes the activity.
     */
    private long _exitTime = 0;
    /**
     * Holds one fragment transaction built while paused, and onResume commits it. A later deferral
     * replaces an earlier one, and showFragment refuses to run while one is pending.
     */
    private FragmentTransaction _transaction;
    private View _statusView;
    /**
     * Status bar height in pixels when the KitKat status view is drawn, otherwise 0. Every padding
     * and status-view step checks that it is positive first.
     */
    private int _contentHeight = 0;
    /**
     * False between onPause and onResume. It decides whether fragment transactions commit at once
     * or wait in _transaction.
     */
    private boolean _actived = true;
    private BaseFragment _activeFragment = null;

    /**
     * Custom view handed over by a WebChromeClient, plus its callback. A non-null callback means
     * the custom view is on screen, and back presses then close it.
     */
    private View _videoView = null;
    private WebChromeClient.CustomViewCallback _viewCallback = null;

    /**
     * Receivers registered through addReceiver, which onDestroy unregisters together.
     */
    private List<BroadcastReceiver> _receivers = new ArrayList<>();

    public void addReceiver(BroadcastReceiver receiver, IntentFilter intent) {
        this.registerReceiver(receiver, intent);
        _receivers.add(receiver);
    }

    /**
     * unregisterReceiver runs before the list removal, so if it throws, the receiver stays in the
     * list.
     */
    public void removeReceiver(BroadcastReceiver receiver) {
        this.unregisterReceiver(receiver);
        _receivers.remove(receiver);
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets CommonTool's context before anything else, so customSetup and later code can
        // already use it.
        CommonTool.setAppContext(this);

        customSetup();

        int attr = 0;

        // On Lollipop and later only the system-bar-background flag is picked and no status view
        // is created, so _contentHeight stays 0 and no padding is ever added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            attr = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
        } else if (!disableTranslucent && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            attr = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;

            _statusView = new View(this);

            Resources resources = this.getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();

            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");

            // With no status_bar_height resource the height falls back to 25 dp, e.g. 50 px at
            // density 2.0.
            if (resourceId == 0) {
                _contentHeight = (int) (25 * dm.density);
            } else {
                _contentHeight = resources.getDimensionPixelSize(resourceId);
            }

            ViewGroup.LayoutParams statusParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, _contentHeight);

            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);

            _statusView.setBackgroundColor(typedValue.data);
            ViewGroup decorViewGroup = (ViewGroup) getWindow().getDecorView();

            decorViewGroup.addView(_statusView, statusParams);

            // If the window already starts fullscreen the painted bar is hidden, but
            // _contentHeight keeps its value for later toggles.
            if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
                _statusView.setVisibility(View.GONE);
            }
        }

        if (attr > 0) {
            getWindow().addFlags(attr);
        }

        // Attached before super.onCreate, so the back-stack listener is in place before
        // FragmentActivity restores saved fragments.
        this.getSupportFragmentManager().addOnBackStackChangedListener(this);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Every receiver added through addReceiver is unregistered here. One that is no longer
        // registered throws, and the exception is ignored so the remaining receivers are still
        // processed.
        super.onDestroy();

        for (BroadcastReceiver receiver : _receivers) {
            try {
                this.unregisterReceiver(receiver);
            } catch (Exception e) {
                continue;
            }
        }
    }

    /**
     * Hook for subclasses, called in onCreate before the window flags are chosen and before
     * super.onCreate.
     */
    protected void customSetup() {
    }

    /**
     * Toggles FLAG_FULLSCREEN. With the painted KitKat status bar it also hides or shows that view
     * and sets rootView's top padding to 0 or _contentHeight, so content leaves room for the bar
     * only while the bar is visible.
     */
    public void setFullscreen(boolean full) {
        if (full) {
            if (_contentHeight > 0) {
                _statusView.setVisibility(View.GONE);

                View rootView = findViewById(R.id.rootView);
                if (rootView != null) {
                    rootView.setPadding(0, 0, 0, 0);
                }
            }

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            if (_contentHeight > 0) {
                _statusView.setVisibility(View.VISIBLE);

                View rootView = findViewById(R.id.rootView);
                if (rootView != null) {
                    rootView.setPadding(0, _contentHeight, 0, 0);
                }
            }

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Reads the live window flag, so it also reflects fullscreen set by onShowCustomView.
     */
    public boolean isFullscreen() {
        int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;

        return (getWindow().getAttributes().flags & bits) != 0;
    }

    /**
     * Both overloads prefer the toolbar in the current layout and fall back to the activity title
     * when there is no R.id.toolbar.
     */
    @Override
    public void setTitle(CharSequence title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(title);
        } else {
            super.setTitle(title);
        }
    }

    @Override
    public void setTitle(int resId) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(resId);
        } else {
            super.setTitle(resId);
        }
    }

    /**
     * Starts a new root fragment. The first call inflates activity_default, pads it below the
     * painted status bar, installs the toolbar as action bar with up navigation, and defaults the
     * fragment to portrait with a hidden toolbar. Later calls copy unset modes from the current
     * fragment and, when active, clear the whole back stack first. _activeFragment is updated even
     * when the commit is deferred.
     */
    public void startFragment(BaseFragment fragment, boolean fadeIn) {
        if (_activeFragment == null) {
            if (fragment._orientation == ORIENTATION_DEFAULT) {
                fragment._orientation = ORIENTATION_PORTRAIT;
            }

            if (fragment._toolbarMode == TOOLBARMODE_DEFAULT) {
                fragment._toolbarMode = TOOLBARMODE_HIDDEN;
            }

            setContentView(R.layout.activity_default);

            if (_contentHeight > 0) {
                View t = findViewById(R.id.rootView);
                t.setPadding(0, _contentHeight, 0, 0);
            }

            Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(mToolbar);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            mToolbar.setTitle(R.string.app_name);
        } else {
            if (fragment._orientation == ORIENTATION_DEFAULT) {
                fragment._orientation = _activeFragment._orientation;
            }

            if (fragment._toolbarMode == TOOLBARMODE_DEFAULT) {
                fragment._toolbarMode = _activeFragment._toolbarMode;
            }

            if(_actived) {
                // Popping inclusively with a null name empties the back stack, so the new fragment
                // becomes the root. While paused, the stack is left as it is.
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (fadeIn) {
            transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        }

        int delayed = 0;

        if (_activeFragment == null) {
            // The first fragment uses replace and later ones use add, so later fragments are
            // layered into the same container.
            transaction.replace(R.id.content, fragment);
            // Only the first fragment schedules clearing the window background: after 600 ms with
            // the fade animation, 300 ms without. Later fragments leave the background alone.
            delayed = fadeIn ? 600 : 300;
        } else {
            transaction.add(R.id.content, fragment);
        }

        if(_actived) {
            transaction.commit();
        } else {
            _transaction = transaction;
        }

        _activeFragment = fragment;

        if (delayed > 0) {
            Handler mHandler = new Handler();

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getWindow().setBackgroundDrawable(null);
                }
            }, delayed);
        }
    }

    public BaseFragment activeFragment() {
        return _activeFragment;
    }

    /**
     * A null or empty tag returns null without a lookup, and a fragment that is not a BaseFragment
     * also yields null.
     */
    public BaseFragment findFragment(String tag) {
        if (tag == null || tag.length() < 1) {
            return null;
        }

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);

        return (fragment instanceof BaseFragment) ? (BaseFragment) fragment : null;
    }

    /**
     * Leaves _activeFragment and the back stack unchanged. The commit waits for onResume when the
     * activity is paused.
     */
    public void removeFragment(BaseFragment fragment) {
        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(fragment);

            if(_actived) {
                transaction.commit();
            } else {
                _transaction = transaction;
            }
        }
    }

    /**
     * Pushes a fragment onto the back stack under name, which serves as both its tag and its
     * back-stack entry name. Ignored while a paused transaction is pending. With no fragment yet,
     * it becomes the first root through startFragment with fade-in, and name is not used.
     */
    public void showFragment(BaseFragment fragment, String name) {
        if (fragment == null || _transaction != null) {
            return;
        }

        if (_activeFragment == null) {
            startFragment(fragment, true);
        } else {
            if (fragment._orientation == ORIENTATION_DEFAULT) {
                fragment._orientation = _activeFragment._orientation;
            }

            if (fragment._toolbarMode == TOOLBARMODE_DEFAULT) {
                fragment._toolbarMode = _activeFragment._toolbarMode;
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            // Set before committing, so the new fragment is active even if the commit waits.
            // onBackStackChanged moves it back when this entry is popped.
            _activeFragment = fragment;

            transaction.add(R.id.content, fragment, name).addToBackStack(name);

            if(_actived) {
                transaction.commit();
            } else {
                _transaction = transaction;
            }
        }
    }

    /**
     * DEFAULT does nothing, and any value other than 0, 1 or 2 falls through to the sensor
     * request.
     */
    public void setOrientation(int orientation) {
        if (orientation == ORIENTATION_DEFAULT) {
            return;
        } else if (orientation == ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (orientation == ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    /**
     * Never returns DEFAULT. As a result BaseFragment.onResume, when its orientation is unset,
     * calls setOrientation(0), which does nothing.
     */
    public int getOrientation() {
        int orientation = getResources().getConfiguration().orientation;

        return (orientation == Configuration.ORIENTATION_LANDSCAPE) ? ORIENTATION_LANDSCAPE : (orientation == Configuration.ORIENTATION_PORTRAIT ? ORIENTATION_PORTRAIT : ORIENTATION_SENSOR);
    }

    @Override
    protected void onResume() {
        super.onResume();

        _actived = true;

        // Commits the transaction saved while paused, once super.onResume has run.
        if (_transaction != null) {
            _transaction.commit();
            _transaction = null;
        }

        // The connectivity receiver is registered only while resumed, paired with the unregister
        // in onPause.
        IntentFilter intent = new IntentFilter();
        intent.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        this.registerReceiver(_networkReceiver, intent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        _actived = false;

        // Any error from unregistering is ignored.
        try {
            this.unregisterReceiver(_networkReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Handling order: close a custom video view, hide the keyboard, let the content fragment
     * consume the press, pop the back stack, and finally exit on a second press within 2000 ms.
     */
    @Override
    public void onBackPressed() {
        if (_viewCallback != null) {
            this.onHideCustomView();
        } else {
            try {
                // When nothing has focus, getCurrentFocus returns null and the resulting exception
                // is swallowed.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            } catch (Exception e) {
            }

            // The cast assumes R.id.content only ever holds BaseFragment instances.
            BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.content);

            if (fragment != null && fragment.onBackPressed()) {
                return;
            }

            if (0 < getSupportFragmentManager().getBackStackEntryCount()) {
                super.onBackPressed();
            } else {
                // Example: a press at 10000 ms shows the toast and stores that time. A press at
                // 11500 ms is 1500 ms later and finishes the activity, while one at 12500 ms would
                // show the toast again.
                long endTime = System.currentTimeMillis();
                if (endTime - _exitTime > 2000) {
                    Toast.makeText(this, R.string.str_exiting, Toast.LENGTH_SHORT).show();
                    _exitTime = endTime;
                } else {
                    this.finish();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // The up arrow acts like back only when the back stack has entries. On the root it is
        // still reported as handled and does nothing.
        if (item.getItemId() == android.R.id.home) {
            if (0 < getSupportFragmentManager().getBackStackEntryCount()) {
                this.onBackPressed();
            }

            result = true;
        } else {
            result = _activeFragment != null ? _activeFragment.onOptionsItemSelected(item) : false;
        }

        return result;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for a request registered in CommonTool and with RESULT_OK reach a callback.
        // Cancelled or unknown requests are dropped. Every branch passes 0 as the first argument.
        IAsyncResult result = CommonTool.findRequest(requestCode);
        if (result == null || resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == Constant.REQ_SELECT_FILE) {
            Uri uri = data.getData();

            if (uri.getScheme().equals("content")) {
                result.onResult(0, CommonTool.getRealPath(uri, null));
            } else {
                result.onResult(0, uri.getPath());
            }
        } else if (requestCode == Constant.REQ_PICK_IMAGE) {
            result.onResult(0, data.getData());
        } else if (requestCode == Constant.REQ_SCAN_QRCODE) {
            result.onResult(0, data.getStringExtra("result"));
        } else if (requestCode == Constant.REQ_TAKE_IMAGE) {
            // Camera requests report completion only, with null data.
            result.onResult(0, null);
        } else if (requestCode == Constant.REQ_TAKE_VIDEO) {
            result.onResult(0, null);
        } else {
            // Unrecognised request codes receive the whole Intent.
            result.onResult(0, data);
        }
    }

    /**
     * After a pop, the fragment now in the container becomes active. Its onResume is called
     * directly so it re-applies fullscreen, orientation and toolbar mode.
     */
    @Override
    public void onBackStackChanged() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);

        if (fragment != null && fragment != _activeFragment) {
            fragment.onResume();

            _activeFragment = (BaseFragment) fragment;
        }
    }

    /**
     * Passes the active network info to NetworkStatus on each connectivity broadcast. Failures are
     * printed and otherwise ignored.
     */
    private BroadcastReceiver _networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                ConnectivityManager connMgr = (ConnectivityManager) BaseActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkStatus.shared().updateStatus(connMgr.getActiveNetworkInfo());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Replaces the app content with a web video view. A previous custom view is first reported
     * hidden and removed. The new view then fills android.R.id.content, rootView is hidden, and
     * the window is kept on and fullscreen.
     */
    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback myCallback) {
        ViewGroup parent = (ViewGroup) findViewById(android.R.id.content);

        if (_viewCallback != null) {
            _viewCallback.onCustomViewHidden();
            _viewCallback = null;

            parent.removeView(_videoView);
        }

        _videoView = view;
        _viewCallback = myCallback;

        parent.addView(_videoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        findViewById(R.id.rootView).setVisibility(View.GONE);

        int bits = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN;

        getWindow().addFlags(bits);
    }

    @Override
    public void onHideCustomView() {
        // Does nothing unless a custom view is showing. Otherwise it reverses onShowCustomView and
        // clears both window flags.
        if (_viewCallback != null) {
            _viewCallback.onCustomViewHidden();
            _viewCallback = null;

            ViewGroup parent = (ViewGroup) findViewById(android.R.id.content);

            findViewById(R.id.rootView).setVisibility(View.VISIBLE);

            parent.removeView(_videoView);
            _videoView = null;

            int bits = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN;

            getWindow().clearFlags(bits);
        }
    }
}
