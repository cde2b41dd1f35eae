/*
 * Adds a comScore view report to the article web view's setup. After the base class initializes,
 * init builds a field map with name set to "smartflow". When a library item is given, the map also
 * gets the item's cid and its issue date as yyyy-MM-dd, under keys read from string resources. The
 * map is then sent through the ComScore singleton.
 */
package com.evsanor.pressreader.android.se.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.hc.R;
import com.evsanor.pressreader.android.se.core.analytics.ComScore;
import com.evsanor.pressreader.android.smartflow.ArticleHtmlController;

import java.util.HashMap;

public class ArticleHtmlWebViewRoot extends com.evsanor.pressreader.android.view.ArticleHtmlWebViewRoot{

	public ArticleHtmlWebViewRoot(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void init(ViewGroup menuContainer, MyLibraryItem mylibraryItem, Issue currentLayout, ArticleHtmlController.Mode previousMode){
		super.init(menuContainer, mylibraryItem, currentLayout, previousMode);
		// A null library item still reports a view, with only the name field.
		HashMap<String,String> comScoreFields = new HashMap<String, String>();
		comScoreFields.put("name", "smartflow");
		//issue details added to comScore
		if(mylibraryItem != null){
			comScoreFields.put(GApp.sInstance.getString(R.string.cid), mylibraryItem.getCid());
			comScoreFields.put(GApp.sInstance.getString(R.string.issuedate), mylibraryItem.getIssueDateString("yyyy-MM-dd"));
		}
		
		ComScore.getInstance().view(comScoreFields);
	}
}
