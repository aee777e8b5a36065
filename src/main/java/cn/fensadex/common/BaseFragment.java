/*
 * Supplies fragment behaviour shared by the app's screens: status-bar visibility and a preferred
 * orientation, both applied again in onResume, string/boolean/int arguments, keyboard hiding, and
 * OK/Cancel dialog builders. Navigation helpers hand off to the hosting BaseActivity when there is
 * one and do nothing otherwise. The object-based dialog builder calls back into the overridable
 * onDialogSubmit and onDialogCancel hooks, so subclasses react to the buttons without writing
 * listeners.
 */
package cn.fensadex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public abstract class BaseFragment extends Fragment {
	
	/**
	 * The fragment's own orientation codes; all but DEFAULT are turned into
	 * ActivityInfo.SCREEN_ORIENTATION_* requests on the activity.
	 */
	public final static int ORIENTATION_DEFAULT = 0;
	public final static int ORIENTATION_LANDSCAPE = 1;
	public final static int ORIENTATION_PORTRAIT = 2;
	public final static int ORIENTATION_SENSOR = 3;

	/**
	 * False asks for fullscreen (status bar hidden) each time the fragment resumes.
	 */
	protected boolean _statusVisible = true;
	protected int _orientation = ORIENTATION_DEFAULT;
	
	
	public boolean isStatusVisible() {
		return _statusVisible;
	}

	public void setStatusVisible(boolean statusVisible) {
		this._statusVisible = statusVisible;
	}
	
	public int getOrientation() {
		return _orientation;
	}

	/**
	 * Applies at once only if the value changed, is not DEFAULT and the fragment is attached;
	 * otherwise it is only recorded for onResume. Setting DEFAULT leaves the activity's current
	 * request as it is.
	 */
	public void setOrientation(int orientation) {
		if (_orientation != orientation) {
			_orientation = orientation;
			if (orientation != ORIENTATION_DEFAULT) {
				Activity activity = getActivity();
				if (activity != null) {
					if (orientation == ORIENTATION_LANDSCAPE) {
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
					else if (orientation == ORIENTATION_PORTRAIT) {
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
					else {
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					}
				}
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Activity activity = getActivity();
		
		// A BaseActivity is told through setFullscreen; any other activity gets the
		// FLAG_FULLSCREEN window flag set or cleared directly.
		if (activity instanceof BaseActivity) {
			((BaseActivity)activity).setFullscreen(!_statusVisible);
		}
		else {
			if (_statusVisible) {
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			else {
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
		
		int orientation = ORIENTATION_DEFAULT;
		
		// Maps the current configuration into the same codes; anything not landscape or portrait
		// counts as SENSOR.
		switch (getResources().getConfiguration().orientation)
		{
		case Configuration.ORIENTATION_LANDSCAPE:
			orientation = ORIENTATION_LANDSCAPE; break;
		case Configuration.ORIENTATION_PORTRAIT:
			orientation = ORIENTATION_PORTRAIT; break;
		default:
			orientation = ORIENTATION_SENSOR;
		}
		
		// Requests a change only on a mismatch, e.g. _orientation LANDSCAPE while the
		// configuration reports portrait; a preferred SENSOR with a landscape configuration also
		// differs, so SENSOR is requested again.
		if (_orientation != ORIENTATION_DEFAULT && _orientation != orientation) {
			if (_orientation == ORIENTATION_LANDSCAPE) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			else if (_orientation == ORIENTATION_PORTRAIT) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			else {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		}
	}
	
	/**
	 * Does nothing before the fragment's view exists, since the window token is taken from it.
	 */
	public void hideKeyboard() {
		View view = getView();
		if (view != null) {
			InputMethodManager inputMgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMgr.hideSoftInputFromWindow(view.getWindowToken(), 0); 
		}
	}
	
	public void setTitle(String title) {
		Activity activity = getActivity();
		if (activity != null) {
			activity.setTitle(title);
		}
	}
	
	
	/**
	 * Default result false; subclasses override it and return true when they deal with the back
	 * press themselves.
	 */
	protected boolean onBackPressed() {
		return false;
	}

	public String getArgument(String name) {
		Bundle argv = getArguments();
		return (argv == null) ? null : argv.getString(name);
	}
	
	/**
	 * Ignored once the fragment is added, because setArguments can throw after the fragment is
	 * active; a null value is dropped, so the key stays absent. New keys merge into any existing
	 * Bundle.
	 */
	public void putArgument(String name, String value) {
		if (isAdded() || value == null) return;
		
		Bundle argv = getArguments();
		
		if (argv == null) argv = new Bundle();
		
		argv.putString(name, value);
		setArguments(argv);
	}
	
	public void putArgument(String name, boolean value) {
		if (isAdded()) return;
		
		Bundle argv = getArguments();
		
		if (argv == null) argv = new Bundle();
		
		argv.putBoolean(name, value);
		setArguments(argv);
	}
	
	public void putArgument(String name, int value) {
		if (isAdded()) return;
		
		Bundle argv = getArguments();
		
		if (argv == null) argv = new Bundle();
		
		argv.putInt(name, value);
		setArguments(argv);
	}
	
	/**
	 * Pops the most recent back-stack entry of the fragment manager, whatever fragment it holds.
	 */
	public void dismiss() {
		FragmentManager fm = getFragmentManager();
		if (fm != null) {
			fm.popBackStack();
		}
	}
	
	protected void removeMyself() {
		Activity activity = getActivity();
		if (activity instanceof BaseActivity) {
			((BaseActivity)activity).removeFragment(this);
		}
	}
	
	protected void showFragment(BaseFragment fragment, String name) {
		Activity activity = getActivity();
		if (activity instanceof BaseActivity) {
			((BaseActivity)activity).showFragment(fragment, name);
		}
	}
	
	/**
	 * Resolves the string resource and builds the same dialog as the String overload.
	 */
	public AlertDialog.Builder dialogBuilder(int message, final DialogInterface.OnClickListener onOK) {
		return dialogBuilder(getString(message), onOK);
	}
	
	/**
	 * Returns an unshown builder; the caller calls create and show. Cancel only cancels the
	 * dialog, and OK runs onOK.
	 */
	public AlertDialog.Builder dialogBuilder(String message, final DialogInterface.OnClickListener onOK) {
		return new AlertDialog.Builder(getActivity())
		.setMessage(message)
		.setCancelable(true)
		.setPositiveButton(android.R.string.ok, onOK)
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
	}
	
	public AlertDialog.Builder dialogBuilder(int message, Object object) {
		return dialogBuilder(getString(message), object);
	}
	
	/**
	 * OK dismisses only when onDialogSubmit returns true for the object; Cancel cancels and then
	 * reports to onDialogCancel. A View passed as object also becomes the dialog's content.
	 */
	public AlertDialog.Builder dialogBuilder(String message, final Object object) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
		.setMessage(message)
		.setCancelable(true)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (onDialogSubmit(object))
					dialog.dismiss();
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				onDialogCancel(object);
			}
		});
		
		if (object instanceof View)
			builder.setView((View)object);
		
		return builder;
	}
	
	/**
	 * Default accepts the submission, so the dialog closes.
	 */
	public boolean onDialogSubmit(Object object) {
		return true;
	}
	
	public void onDialogCancel(Object object) {
		
	}
}
