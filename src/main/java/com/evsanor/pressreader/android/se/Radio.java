/*
 * Reports a "radio" view to the analytics tracker when the radio screen is created, along with the
 * issue's id, date and title.
 */
package com.evsanor.pressreader.android.se;

import android.os.Bundle;

import com.evsanor.pressreader.android.hc.R;
import com.evsanor.pressreader.android.se.core.analytics.ComScore;

import java.text.SimpleDateFormat;
import java.util.HashMap;

public class Radio extends com.evsanor.pressreader.android.Radio {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inside the anonymous map below, this refers to the map itself, so the activity is held
		// as me to read its fields and resources.
		final Radio me = this;
		ComScore.getInstance().view(new HashMap<String, String>() {
			{
				put("name", "radio");
				put(me.getString(R.string.cid), me.mCid);
				put(me.getString(R.string.issuedate), new SimpleDateFormat("yyyy-MM-dd").format(me.mIssueDate));
				put(me.getString(R.string.titleid), me.getIntent().getStringExtra("issue_title"));
			}
		});		
	}
}
