/*
 * Lets a WebView's file inputs open the system content picker and returns the chosen item to the
 * page. The openFileChooser variants store a single-Uri callback, and onShowFileChooser stores a
 * Uri-array callback. Both launch the picker with the same request code. The hosting activity must
 * forward its onActivityResult here; that method hands the result to whichever callback is pending
 * and clears it. At most one callback of each kind is held, and a new request completes the
 * earlier one with null first.
 */
package com.evsanor.pressreader.android.smartflow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.evsanor.pressreader.android.R;

/**
 * Override methods to enable the browser to upload files
 *
 */
public class FileHandlerWebChromeClient extends WebChromeClient {	
	/**
	 * Request code shared by both picker paths; onActivityResult ignores results carrying any
	 * other code.
	 */
	private final static int SF_PICK_IMAGE = 1985;
	/**
	 * Pending callback from the openFileChooser path; null when no such request is waiting.
	 */
	private ValueCallback<Uri> mFileUploadCallbackFirst;
	/**
	 * Pending callback from onShowFileChooser; cleared once a result, null or not, is delivered.
	 */
	private ValueCallback<Uri[]> mFileUploadCallbackSecond;
	private final Activity mActivity;

	// Construct
	public FileHandlerWebChromeClient(Activity activity) {
		mActivity = activity;
	}
	
	//Build out the upload functionality offered by most gallery select applications
	public void openFileChooser(ValueCallback<Uri> uploadMsg) {
		// Without an accept type, the picker defaults to images and takes its chooser title from a
		// string resource.
		openFileInput(uploadMsg, "image/*", mActivity.getString( R.string.select_from_gallery ));
	}

	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
		openFileInput(uploadMsg, acceptType, mActivity.getString( R.string.select_from_gallery ));
	}

	@Override
	public void openFileChooser(ValueCallback<Uri> uploadMsg,
			String acceptType, String capture) {
		// The capture argument is passed on as the chooser title, not used as a capture mode.
		openFileInput(uploadMsg, acceptType, capture);
	}

	protected void openFileInput(ValueCallback<Uri> fileUploadCallbackFirst, String acceptType, String title) {
		// Completing the earlier callback with null releases the page's previous request so it is
		// not left waiting forever.
		if (mFileUploadCallbackFirst != null) {
			// for old pre 5.0 api
			mFileUploadCallbackFirst.onReceiveValue(null);
		}
		mFileUploadCallbackFirst = fileUploadCallbackFirst;

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(acceptType);
		// If the activity is finishing, no picker opens, but the callback stays stored until the
		// next request or result replaces or clears it.
		if(mActivity != null && !mActivity.isFinishing())
			mActivity.startActivityForResult(Intent.createChooser(intent, title), SF_PICK_IMAGE);
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

		if (mFileUploadCallbackSecond != null) {
			// release the previous pending callback
			mFileUploadCallbackSecond.onReceiveValue(null);
		}

		mFileUploadCallbackSecond = filePathCallback;

		if(mActivity != null && !mActivity.isFinishing())
			mActivity.startActivityForResult(fileChooserParams.createIntent(), SF_PICK_IMAGE);

		// Returning true tells the WebView this client will answer filePathCallback itself.
		return true;
	}

	@SuppressLint("NewApi")
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results for other request codes pass through untouched, so the activity can forward
		// every result here.
		if (requestCode == SF_PICK_IMAGE) {
			//------ using the Android Photo Gallery -----------------------------------
			if (resultCode == Activity.RESULT_OK) {

				// An OK result with a null intent neither answers nor clears either callback.
				if (intent != null) {
					// for 5.0+ when mFileUploadCallbackFirst == null
					if (mFileUploadCallbackFirst != null) {
						mFileUploadCallbackFirst.onReceiveValue(intent.getData());
						mFileUploadCallbackFirst = null;
					} else if (mFileUploadCallbackSecond != null) {
						try {
							// parseResult turns the intent into a Uri array; the finally clears
							// the callback even if parsing throws.
							mFileUploadCallbackSecond.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
						} catch (Exception e) {
							e.printStackTrace();
						}
                        finally {
							mFileUploadCallbackSecond = null;
						}
					}
				}
			}
			//---------------------------------------------------------------------------
			else {
				// for old pre 5.0 api
				if (mFileUploadCallbackFirst != null) {
					// On a cancelled or failed pick the pending callback gets null; only one of
					// the two is cleared per result.
					mFileUploadCallbackFirst.onReceiveValue(null);
					mFileUploadCallbackFirst = null;
				}
				// for 5.0+
				else if (mFileUploadCallbackSecond != null) {
					mFileUploadCallbackSecond.onReceiveValue(null);
					mFileUploadCallbackSecond = null;
				}
			}
		}
	}
}
