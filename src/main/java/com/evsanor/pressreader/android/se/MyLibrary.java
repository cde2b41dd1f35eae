/*
 * Library activity variant. It records an analytics view on create and builds the layout with the
 * filter mode taken from the intent. It hides the add and search menu items and shows profile only
 * for non-free configurations.
 */
package com.evsanor.pressreader.android.se;

import android.os.Bundle;
import android.view.Menu;

import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.hc.R;
import com.evsanor.pressreader.android.se.core.analytics.ComScore;

public class MyLibrary extends com.evsanor.pressreader.android.MyLibrary {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ComScore.getInstance().view("name", "my library");
    }

    @Override
    protected MyLibraryLayout createMyLibraryLayout(String title, String cid) {
        // A missing "mode" extra yields null, which the layout treats as the downloaded list and
        // title.
        final NewspaperFilter.Mode mode = (NewspaperFilter.Mode) getIntent().getSerializableExtra("mode");
        return new MyLibraryLayout(this, null, mMyLibraryController, title, cid, mode);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final boolean result = super.onCreateOptionsMenu(menu);
        // Hidden after super builds the menu, since the item exists only then; the field is
        // cleared afterwards.
        mMenuAdd.setVisible(false);
        mMenuAdd = null;
        menu.findItem(R.id.menu_search).setVisible(false);
        menu.findItem(R.id.menu_profile).setVisible(!((AppConfigurationSE) GApp.sInstance.getAppConfiguration()).isFreeApp());
        return result;
    }
}
