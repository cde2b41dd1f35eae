/*
 * A drop-down row that inflates a title-and-count layout into itself. It keeps a second click
 * listener, which SearchLayout's suggestion listener reads and runs when the row is tapped.
 */
package com.evsanor.pressreader.android.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;

public class SearchListItem extends LinearLayout implements SearchListItemListener {

	public final TextView txtTitle;
	public final TextView txtDescription;
	/**
	 * Kept apart from View's own click listener; nothing here calls it.
	 */
	private OnClickListener mOnClickListener2;

	public SearchListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.menu_list_item_light_noicon, this);
		txtTitle = (TextView) findViewById(R.id.title);
		// The description uses the layout's count view.
		txtDescription = (TextView) findViewById(R.id.count);
	}

	@Override
	public void setOnClickListener2(OnClickListener onClickListener) {
		mOnClickListener2 = onClickListener;
	}

	@Override
	public OnClickListener getOnClickListener2() {
		return mOnClickListener2;
	}

}
