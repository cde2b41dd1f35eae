/*
 * Builds the navigation drawer menu for this app variant on top of the shared drawer class.
 * fillSystemData derives whether the app is online and whether a profile is available, adds the
 * profile header once, then lists publications, an extra item, and settings through a fresh
 * adapter that draws shadows around runs of favorite rows. Clicks on the profile are ignored in
 * the free-app configuration.
 */
package com.evsanor.pressreader.android.se.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.hc.R;
import com.evsanor.pressreader.android.se.AppConfigurationSE;
import com.evsanor.pressreader.android.view.CommonListItem;

import java.util.ArrayList;
import java.util.List;

public class DrawerLayoutEx extends
        com.evsanor.pressreader.android.view.DrawerLayoutEx {

    public DrawerLayoutEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructs the drawer and calls refreshData on it before returning.
     */
    public static DrawerLayoutEx initWithSystemState(Context context,
                                                     AttributeSet attrs) {
        DrawerLayoutEx menu = new DrawerLayoutEx(context, attrs);
        menu.refreshData();
        return menu;
    }

    @Override
    protected void fillSystemData() {
        // Online requires both a network connection and at least one reachable online service.
        boolean networkOnline = NetworkConnectionManager.isNetworkAvailable()
                && (GApp
                .sInstance.getServiceReachability().getOnlineServices().size() > 0);
        // The null check on the primary service comes before isValid, so a missing service just
        // makes the profile unavailable.
        boolean profileAvailable = networkOnline
                && !GApp.sInstance.getServiceReachability().isOfflineAvailable()
                && ServiceManager.getPrimaryService() != null
                && ServiceManager
                .getPrimaryService().isValid();

        final CommonListItem.CommonListItemBaseAdapter listItemAdapter = new CommonListItem.CommonListItemBaseAdapter(
                GApp.sInstance,
                null,
                R.style.Theme_Pressreader) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                CommonListItem item = mData.get(position);
                View view = super.getView(position, convertView, parent);
                if (item.getCustomLayoutId() == R.layout.menu_list_item_favorite) {

                    // Shadows mark the edges of a run of favorite items
                    boolean showTopShadow = position == 0
                            || (position > 0 && mData.get(position - 1)
                            .getCustomLayoutId() != R.layout.menu_list_item_favorite);
                    // Example with rows favorite, favorite, other, favorite: row 0 has a top
                    // shadow only, row 1 has a bottom shadow only, and row 3 has both because it
                    // is the last row.
                    boolean showBottomShadow = position == mData.size() - 1
                            || (position < mData.size() + 1 && mData.get(position + 1)
                            .getCustomLayoutId() != R.layout.menu_list_item_favorite);

                    // INVISIBLE rather than GONE keeps every favorite row the same height whether
                    // or not its shadow shows.
                    view.findViewById(R.id.shadowTop).setVisibility(
                            showTopShadow ? View.VISIBLE : View.INVISIBLE);
                    view.findViewById(R.id.shadowBottom).setVisibility(
                            showBottomShadow ? View.VISIBLE : View.INVISIBLE);
                }
                return view;
            }
        };

        listItemAdapter.setLayouts(R.layout.menu_list_item, R.layout.menu_list_item_header);

        List<CommonListItem> data = new ArrayList<>();

        // The header is added only while the list has none, so repeated fills do not stack profile
        // headers; its profileAvailable value comes from the first fill.
        if (mDrawerList.getHeaderViewsCount() == 0) {
            View headerView = addProfile(profileAvailable);
            mDrawerList.addHeaderView(headerView);
        }

        addPublications(data, networkOnline);

        data.add(new CommonListItem(1, 0, null, null, null));

        addSettings(data);

        listItemAdapter.setData(data);
        // Each fill sets a new adapter, replacing all earlier menu rows.
        mDrawerList.setAdapter(listItemAdapter);
    }

    @Override
    protected void onProfileItemClicked() {
        // The free-app configuration ignores profile clicks.
        if (!((AppConfigurationSE) GApp.sInstance.getAppConfiguration()).isFreeApp()) {
            startActivityInternal(GApp.sInstance.getPageController().getProfileIntent());
        }
    }
}
