/*
 * Base for dialog-styled form activities. It tracks whether the soft keyboard is up by comparing
 * the root view height with the visible frame. A touch-down outside the window either hides the
 * keyboard or finishes the activity. On tablets, requestDialogAdjustment arranges a one-shot
 * onLayout callback with window parameters and display metrics after layout, and it is repeated
 * after each configuration change. It also keeps a single progress dialog whose cancel calls
 * onTaskCanceled, and copies text and checkbox values into mRegistrationFieldsMapping entries
 * keyed by view id.
 */
package com.evsanor.pressreader.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.registration.RegistrationFieldData;
import com.evsanor.pressreader.android.registration.RegistrationViewAnalyser;
import com.evsanor.pressreader.android.view.LabeledEditTextLayout;

public abstract class BaseDialogActivity extends BaseActivity {
    
	/**
	 * Field data keyed by view id; the read methods expect an entry for every id they receive.
	 */
	protected final SparseArray<RegistrationFieldData> mRegistrationFieldsMapping = new SparseArray<RegistrationFieldData>();
	/**
	 * The one progress dialog tracked at a time; initProgressDialog dismisses any earlier one
	 * before replacing it.
	 */
	protected volatile Dialog mProgressDialog;
	protected RegistrationViewAnalyser mAnalyser = new RegistrationViewAnalyser();
	/**
	 * Once set, each configuration change subscribes again for a new layout callback.
	 */
	private boolean mLayoutAdjustmentRequested;
	protected boolean mIsKeyboardVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        final View activityRootView = findViewById(android.R.id.content);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                activityRootView.getWindowVisibleDisplayFrame(r);
                
                // Example: a 1920 px root with a 1100 px visible frame gives 820, counted as
                // keyboard shown; a gap of only a status bar stays under the 100 px threshold.
                final int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                if (heightDiff > 100) {
                    mIsKeyboardVisible = true;
                } else {
                    mIsKeyboardVisible = false;
                }
            }
        });
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	
    	// The layout listener removes itself after one run, so it has to be added again for the
    	// new configuration.
    	if (mLayoutAdjustmentRequested) {
    		subscribeOnLayoutChanges();
    	}
    }
	
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Here we are trying to close the activity if the user cancels it
        // by touching activity's outside area. To prevent this behavior
        // override this method and return just "return true".

        // hitRect() expects that Rect's size is greater than zero,
        // otherwise it always returns false.
        final Rect dialogBounds = new Rect();
        getWindow().getDecorView().getHitRect(dialogBounds);
        // Returning false without calling super keeps the outside touch from reaching the views.
        // The first outside tap only hides an open keyboard, and a later one finishes the
        // activity.
        if (!dialogBounds.contains((int)ev.getX(), (int)ev.getY()) && ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (mIsKeyboardVisible) {
                final InputMethodManager imm = (InputMethodManager)GApp.sInstance.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
            } else {
                finish();
            }
            return false;
        }

        return super.dispatchTouchEvent(ev);
    }
    
	protected void requestDialogAdjustment() {
		mLayoutAdjustmentRequested = true;
		subscribeOnLayoutChanges();
	}
	
    private void subscribeOnLayoutChanges() {
		// Small trick. To adjust activity width for huge screens we have
		// to know height of the visible activity area, that can be calculated
		// when views are already added into layout.
		final View root = findViewById(R.id.root_view);
		if (root != null) {
			listenLayoutChanged(root);
		}
    }

	private void listenLayoutChanged(final View view) {
		// Only tablets get the size-adjustment callback; on phones onLayout is never called.
		if (GlobalConfiguration.isTablet()) {
			view.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {

						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() {
							// Removing itself makes each subscription deliver exactly one onLayout
							// call.
							view.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);

							final WindowManager.LayoutParams params = getWindow().getAttributes();

							final DisplayMetrics dm = new DisplayMetrics();
							getWindowManager().getDefaultDisplay().getMetrics(dm);

							onLayout(params, dm);
						}
					});
		}
	}

	public void onLayout(android.view.WindowManager.LayoutParams params,
			DisplayMetrics dm) {
		// Does nothing by default
		// Can be overridden for example for adjusting size for huge screens
	}

	/**
	 * Does nothing while finishing; otherwise replaces any current progress dialog. Cancelling it
	 * calls onTaskCanceled, and touches outside it do not cancel it.
	 */
	protected void initProgressDialog() {
		if (!isFinishing()) {
			dismissProgressDialog();

			mProgressDialog = GApp.sInstance.getUserNotification().showProgressDialog(this, "",
					getString(R.string.dlg_processing), true, true, null);

			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					onTaskCanceled();
				}
			});

			mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
									 KeyEvent event) {

					// Only the search key is consumed; all other keys get the dialog's default
					// handling.
					return keyCode == KeyEvent.KEYCODE_SEARCH;
				}

			});

			mProgressDialog.setCanceledOnTouchOutside(false);
		}
	}

	protected void showAlertDialog(String msg) {
		showAlertDialog(getString(R.string.error_dialog_title), msg, null);
	}

	/**
	 * Not cancelable, so it closes only through OK, which dismisses it and then runs onDismiss if
	 * one is given; nothing is shown while finishing.
	 */
	protected void showAlertDialog(String title, String msg, final Runnable onDismiss) {
		if (!isFinishing()) {
			new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(msg)
			.setCancelable(false)
			.setPositiveButton( getString(R.string.btn_ok), 
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (onDismiss != null) {
						onDismiss.run();
					}
				}
			}
					).show();
		}
	}

	protected void dismissProgressDialog() {
		// The reference is cleared only when this call dismisses the dialog; a dialog that is
		// already hidden stays referenced until initProgressDialog replaces it.
		if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
    
    /**
     * A String argument selects this overload instead of the inherited CharSequence one, so it
     * updates the dialog_title view rather than the action bar.
     */
    protected void setTitle(String title) {
    	final TextView titleText = (TextView)findViewById(R.id.dialog_title);
    	if (titleText != null) {
    		titleText.setText(title);
    	}
    }
	
    protected void onConfirmClicked() {
    	
    }
    
	protected void readTextValue(int viewId) {
		mRegistrationFieldsMapping.get(viewId).setXmlEntryValue(getTextValue(viewId));
	}

	/**
	 * Each id gets the same lookup and copy as readTextValue.
	 */
	protected void readTextValues(int... viewIds) {
		for (int viewId : viewIds) {
			mRegistrationFieldsMapping.get(viewId).setXmlEntryValue(getTextValue(viewId));
		}
	}

	/**
	 * Unwraps a LabeledEditTextLayout to its inner text view; any other view is cast to TextView
	 * directly.
	 */
	protected String getTextValue(int viewId) {

		View view = findViewById(viewId);
		if (view instanceof LabeledEditTextLayout) {
			view = ((LabeledEditTextLayout)view).getTextView();
		} else {
			view = (TextView)view;
		}

		return ((TextView)view).getText().toString();
	}

	protected void readCheckBoxValue(int viewId) {
		// Stores a checked box as "1" and an unchecked one as "0".
		mRegistrationFieldsMapping.get(viewId).setXmlEntryValue(((CheckBox)findViewById(viewId)).isChecked() ? "1" : "0");
	}
    
	/**
	 * Hides the close control and shows the back control; both views must exist in the layout.
	 */
	protected void backButtonSupport() {
		findViewById(R.id.dialog_close).setVisibility(View.GONE);
		findViewById(R.id.dialog_back).setVisibility(View.VISIBLE);
	}
	
    protected void initToolbarConfirmButton(String label) {
    	final View confirmButton = findViewById(R.id.dialog_confirm);    	
    	if (confirmButton != null) {    		
    		((TextView)confirmButton).setText(label);
    		confirmButton.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				onConfirmClicked();
    			}
    		});
    	}
    }
    
    /**
     * Returns 0 when the view is absent, and also before layout has given it a size.
     */
    protected int getViewHeightSafe(int id) {
    	final View view = findViewById(id);
    	return view != null ? view.getHeight() : 0;
    }
    
    protected int getHeightPaddingsSafe(int id) {
    	final View view = findViewById(id);
    	return view != null ? view.getPaddingBottom() + view.getPaddingTop() : 0;
    }
    
    /**
     * Unlike the safe helpers, this expects a toolbar view in the layout.
     */
    protected int getToolbarHeight() {
    	return findViewById(R.id.toolbar).getHeight();
    }
    
    /**
     * Finishes the activity whatever view is passed in.
     */
    public void close(View view) {
		finish();
	}
    
    /**
     * Empty hook run when the progress dialog is cancelled; subclasses override it to stop their
     * pending work.
     */
    public void onTaskCanceled() {
    	
    }
}
