/*
 * Base for fragments hosted by BaseActivity. Each fragment carries its own status-bar visibility,
 * toolbar mode and orientation; BaseActivity fills in whichever are left at DEFAULT, and onResume
 * applies them to the activity window. Setters store the value and, when attached, update the live
 * activity at once. The class also forwards fragment navigation to the host, offers back-press and
 * dialog hooks for subclasses, and writes arguments only while the fragment is not yet added.
 */
package cn.fensadex.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cn.fensadex.jscript.R;

abstract public class BaseFragment extends Fragment {
    /**
     * When false, onResume switches the activity to fullscreen. It is only read on resume, so
     * setStatusVisible takes effect at the next resume.
     */
    protected boolean _statusVisible = true;
    /**
     * Stays DEFAULT until BaseActivity's startFragment or showFragment assigns a concrete mode.
     */
    protected int _toolbarMode = BaseActivity.TOOLBARMODE_DEFAULT;
    protected int _orientation = BaseActivity.ORIENTATION_DEFAULT;

    public boolean isStatusVisible() {
        return _statusVisible;
    }

    public void setStatusVisible(boolean visible) {
        _statusVisible = visible;
    }

    /**
     * DEFAULT counts as visible here.
     */
    public boolean isToolbarVisible() {
        return (_toolbarMode != BaseActivity.TOOLBARMODE_HIDDEN);
    }

    /**
     * Touches the toolbar view only when the mode actually changes and the fragment is attached.
     */
    public void setToolbarVisible(boolean visible) {
        int mode = visible ? BaseActivity.TOOLBARMODE_VISIBLE : BaseActivity.TOOLBARMODE_HIDDEN;

        if (_toolbarMode != mode) {
            _toolbarMode = mode;

            Activity activity = getActivity();
            if (activity != null) {
                View v = activity.findViewById(R.id.toolbar);

                if (v != null) {
                    v.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    public int getOrientation() {
        return _orientation;
    }

    /**
     * A DEFAULT orientation is stored but not sent to the activity, which keeps its current
     * request.
     */
    public void setOrientation(int orientation) {
        if (_orientation != orientation) {
            _orientation = orientation;

            if (orientation != BaseActivity.ORIENTATION_DEFAULT) {
                BaseActivity activity = (BaseActivity) getActivity();

                if (activity != null) {
                    activity.setOrientation(orientation);
                }
            }
        }
    }

    /**
     * Re-applies this fragment's window settings on every resume, and also when
     * BaseActivity.onBackStackChanged calls it after a pop. The cast assumes an attached
     * BaseActivity host.
     */
    @Override
    public void onResume() {
        super.onResume();

        BaseActivity activity = (BaseActivity) getActivity();

        activity.setFullscreen(!_statusVisible);

        // getOrientation reports the current configuration, so a matching orientation is not
        // requested again. DEFAULT never matches, but the activity ignores it.
        if (_orientation != activity.getOrientation()) {
            activity.setOrientation(_orientation);
        }

        // A DEFAULT toolbar mode leaves the toolbar as the previous fragment set it.
        if (_toolbarMode != BaseActivity.TOOLBARMODE_DEFAULT) {
            View view = activity.findViewById(R.id.toolbar);
            if (view != null) {
                if (_toolbarMode == BaseActivity.TOOLBARMODE_HIDDEN) {
                    view.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Does nothing before the fragment's view exists.
     */
    public void hideKeyboard() {
        View view = getView();
        if (view == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void setTitle(String title) {
        Activity activity = getActivity();

        if (activity != null) {
            Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

            if (toolbar != null) {
                toolbar.setTitle(title);
            }
        }
    }

    /**
     * Return true to consume the back press, and BaseActivity then stops handling it.
     */
    protected boolean onBackPressed() {
        return false;
    }

    public String getArgument(String name) {
        Bundle bundle = getArguments();

        return bundle != null ? bundle.getString(name) : null;
    }

    /**
     * Arguments change only before the fragment is added; afterwards these calls are ignored. The
     * String overload also ignores null values. Existing arguments are kept and the new key is
     * added to them.
     */
    public void putArgument(String name, String val) {
        if (!isAdded() && val != null) {
            Bundle bundle = getArguments();

            if (bundle == null) bundle = new Bundle();
            bundle.putString(name, val);

            setArguments(bundle);
        }
    }

    public void putArgument(String name, boolean val) {
        if (!isAdded()) {
            Bundle bundle = getArguments();

            if (bundle == null) bundle = new Bundle();
            bundle.putBoolean(name, val);

            setArguments(bundle);
        }
    }

    public void putArgument(String name, int val) {
        if (!isAdded()) {
            Bundle bundle = getArguments();

            if (bundle == null) bundle = new Bundle();
            bundle.putInt(name, val);

            setArguments(bundle);
        }
    }

    /**
     * Pops the top back-stack entry, which is this fragment only if showFragment pushed it and it
     * is on top.
     */
    public void dismiss() {
        FragmentManager manager = getFragmentManager();

        if (manager != null) {
            manager.popBackStack();
        }
    }

    /**
     * Removal goes through BaseActivity, so it is deferred while the activity is paused.
     */
    protected void removeMyself() {
        Activity activity = getActivity();

        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).removeFragment(this);
        }
    }

    protected void showFragment(BaseFragment fragment, String name) {
        Activity activity = getActivity();

        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).showFragment(fragment, name);
        }
    }

    public AlertDialog.Builder dialogBuilder(int promptId, DialogInterface.OnClickListener handler) {
        return dialogBuilder(getString(promptId), handler);
    }

    /**
     * OK runs the given handler, and Cancel only cancels the dialog.
     */
    public AlertDialog.Builder dialogBuilder(String message, DialogInterface.OnClickListener handler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage(message).setCancelable(true).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        return builder;
    }

    public AlertDialog.Builder dialogBuilder(int promptId, Object passData) {
        return dialogBuilder(getString(promptId), passData);
    }

    /**
     * OK calls onDialogSubmit with passData and dismisses the dialog when that returns true.
     * Cancel cancels the dialog and then calls onDialogCancel. A View passed as passData also
     * becomes the dialog's content.
     */
    public AlertDialog.Builder dialogBuilder(String message, final Object passData) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage(message).setCancelable(true).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (onDialogSubmit(passData)) {
                    dialog.dismiss();
                }
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                onDialogCancel(passData);
            }
        });

        if (passData instanceof View) {
            builder.setView((View) passData);
        }

        return builder;
    }

    /**
     * Hooks for the passData dialogs. By default submit returns true and cancel does nothing.
     */
    public boolean onDialogSubmit(Object passData) {
        return true;
    }

    public void onDialogCancel(Object passData) {
    }
}
