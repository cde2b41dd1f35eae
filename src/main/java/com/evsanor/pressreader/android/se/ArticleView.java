/*
 * Reports a ComScore view named "textview" each time an article view is created, with the issue's
 * cid, issue date and page number.
 */
package com.evsanor.pressreader.android.se;

import android.os.Bundle;

import com.evsanor.pressreader.android.se.core.analytics.ComScore;

import java.util.HashMap;

public class ArticleView extends com.evsanor.pressreader.android.ArticleView{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Every key except "name" comes from string resources, and the date pattern keeps spaces
		// around its dashes.
		ComScore.getInstance().view(new HashMap<String, String>(){
			{
				put("name", "textview");
				put(getString(R.string.cid), mItem.getCid());
				put(getString(R.string.issuedate), mItem.getIssueDateString("yyyy - MM - dd"));
				put(getString(R.string.page), Integer.toString(mArticle.getPage().getNumber()));
			}
		});
	}

}
