/*
 * Splits the localized remaining-issues message across three text views. The credit count from
 * UserSubscriptionStatus goes in the middle view, between the text before and after the string's
 * %d placeholder. A null status leaves the views unchanged.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.UserSubscriptionStatus;

public class IssuesRemaining extends LinearLayout {

	final private TextView txtIssuesRemaining1;
	final private TextView txtIssuesRemaining2;
	final private TextView txtIssuesRemaining3;

	public IssuesRemaining(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.issues_remaining, this);
		txtIssuesRemaining1 = (TextView) findViewById(R.id.txtIssuesRemaining1);
		txtIssuesRemaining2 = (TextView) findViewById(R.id.txtIssuesRemaining2);
		txtIssuesRemaining3 = (TextView) findViewById(R.id.txtIssuesRemaining3);
	}

	public void update(UserSubscriptionStatus accountStatus) {
		if (accountStatus != null) {
			// For "You have %d issues left", pos is 9, so the views show "You have", the count and
			// "issues left", and the one character on each side of %d is dropped. The string must
			// hold %d after at least one character, or substring throws.
			String s = getContext().getString(R.string.remaining_issues);
			String placeHolder = "%d";
			int pos = s.indexOf(placeHolder);
			txtIssuesRemaining1.setText(s.substring(0, pos - 1).trim());
			txtIssuesRemaining2.setText(String.format("%d", accountStatus.getRemainigCredits()));
			txtIssuesRemaining3.setText(s.substring(pos + placeHolder.length() + 1).trim());
		}
	}
}
