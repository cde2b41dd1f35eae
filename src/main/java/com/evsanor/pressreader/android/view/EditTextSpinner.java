/*
 * Combines an EditText with a ListPopupWindow: tapping the field hides the soft keyboard and opens
 * a modal list anchored to it, and picking an entry writes that item's toString into the field.
 * Items come from setItems, which builds an adapter with black, ellipsized rows, or from
 * setAdapter, which takes a caller's adapter plus a matching list. mListItems must line up with
 * the popup rows, because selection indexes into it.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.utils.Extensions;

import java.util.ArrayList;
import java.util.List;

public class EditTextSpinner<T> extends RelativeLayout {

	private ListPopupWindow mItemsPopup;
	private EditText mTextView;
	private List<T> mListItems;
	private AdapterView.OnItemClickListener mOnItemClickListener;
	private int mSelectedItemPosition;

	public EditTextSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(getContext()).inflate(R.layout.edit_text_spinner, this);
		mItemsPopup = new ListPopupWindow(getContext());
		mItemsPopup.setAnchorView(findViewById(R.id.spinner_view));
		// The cast applies to DPI alone, so a DPI of 1.5 gives 1 * 200 = 200, and the floor below
		// lifts the popup height to 400 pixels.
		int height = (int) GlobalConfiguration.DPI * 200;
		if (height < 400) {
			height = 400;
		}
		mItemsPopup.setHeight(height);
		mItemsPopup.setModal(true);
		mTextView = (EditText) findViewById(R.id.spinner_view);

		mTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) GApp.sInstance
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mTextView.getWindowToken(), 0);
				int width = findViewById(R.id.spinner_view).getWidth();
				if (!GlobalConfiguration.isTablet()) {
					// On phones these two fields get a popup 1.6 times the field width, so a width
					// of 250 becomes 400.
					if (Extensions.oneOf(getId(), R.id.user_credit_card_country, R.id.payment_credit_card_expire_month)) {
						width = (int) (width * 1.6);
					}
				}
				mItemsPopup.setWidth(width);
				mItemsPopup.show();
				// Dismissing and showing again repositions the popup against the field's new
				// bounds; nothing happens while it is closed.
				mTextView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
							int oldTop, int oldRight, int oldBottom) {
						if (mItemsPopup.isShowing()) {
							mItemsPopup.dismiss();
							mItemsPopup.show();
						}
					}
				});
			}
		});

		mItemsPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// With an outside listener the spinner does not update its own selection, so that
				// listener must call setSelection itself.
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onItemClick(parent, view, position, id);
				} else {
					setSelection(position);
				}
				mItemsPopup.dismiss();
			}
		});
	}

	public void setItems(ArrayList<T> list) {
		mListItems = list;
		mItemsPopup.setAdapter(new ArrayAdapter<T>(GApp.sInstance, android.R.layout.simple_list_item_1, list) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView textView = (TextView) super.getView(position, convertView, parent);
				textView.setTextColor(Color.BLACK);
				textView.setEllipsize(TextUtils.TruncateAt.END);
				return textView;
			}
		});
	}

	public void setAdapter(ArrayAdapter<T> adapter, List<T> list) {
		mItemsPopup.setAdapter(adapter);
		mListItems = list;
		setSelection(0);
	}

	/**
	 * An index past the list falls back to item 0; with an empty list that fallback throws too.
	 */
	public void setSelection(int i) {
		try {
			setItemText(i);
			mSelectedItemPosition = i;
		} catch (IndexOutOfBoundsException e) {
			setItemText(0);
			mSelectedItemPosition = 0;
		}
	}

	public void setItemText(int i) {
		mTextView.setText(mListItems.get(i).toString());
	}

	/**
	 * Before any setSelection the position is 0, so this returns the first item.
	 */
	public T getSelectedItem() {
		return mListItems.get(mSelectedItemPosition);
	}

	public int getSelectedItemPosition() {
		return mSelectedItemPosition;
	}
}
