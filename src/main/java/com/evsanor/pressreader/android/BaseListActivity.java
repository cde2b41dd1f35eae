/*
 * A ListActivity whose getResources returns the application's resources instead of the activity's
 * own.
 */
package com.evsanor.pressreader.android;

import android.app.ListActivity;
import android.content.res.Resources;
import android.os.Bundle;

public class BaseListActivity extends ListActivity {
	 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public Resources getResources() {
        return GApp.sInstance.getResources();
    }
}
