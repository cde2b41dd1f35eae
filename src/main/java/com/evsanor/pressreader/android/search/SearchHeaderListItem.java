/*
 * Section header row for a search list: it inflates its layout into itself, exposes the title text
 * and the divider for the caller to fill, and is disabled and not clickable so it cannot be
 * selected.
 */
package com.evsanor.pressreader.android.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;

/**
 * List view item
 */
public class SearchHeaderListItem extends LinearLayout {
	public final TextView txtTitle;
	public final View divider;

	public SearchHeaderListItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.menu_list_item_header_light, this);
		txtTitle = (TextView) findViewById(R.id.title);
		divider = findViewById(R.id.divider);
		setEnabled(false);
		setClickable(false);
	}
}
