/*
 * Lets a drop-down row store a click action for later invocation.
 */
package com.evsanor.pressreader.android.search;

import android.view.View;

public interface SearchListItemListener {

	void setOnClickListener2(View.OnClickListener onClickListener);
	View.OnClickListener getOnClickListener2();
}
