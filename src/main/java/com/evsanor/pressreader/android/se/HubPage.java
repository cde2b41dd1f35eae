/*
 * Customizes the local-store main page. It shows an RSS side panel only when the app configuration
 * enables RSS and supplies a URL, and it reports that panel's width as the left panel width. The
 * action bar title is replaced with a centered custom text view holding the visible service name.
 * When the configuration's group flag is set, the loaded newspaper list is narrowed to the cids
 * found in the primary service's bundles. After each catalog load a layout update is posted to the
 * view's message queue.
 */
package com.evsanor.pressreader.android.se;

import android.content.Context;
import androidx.appcompat.app.ActionBar;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.BaseActivity;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.catalog.Bundle;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.hc.R;
import com.evsanor.pressreader.android.localstore.LocalStoreController;
import com.evsanor.pressreader.android.localstore.LocalStoreMain;
import com.evsanor.pressreader.android.se.bundle.BundleCatalog;
import com.evsanor.pressreader.android.se.view.rss.RssVerticalView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class HubPage extends LocalStoreMain {
    private RssVerticalView mRssVerticalView;

    public HubPage(Context context, LocalStoreController controller) {
        super(context, controller);
        // The view may be absent from the inflated layout, so every later use of it checks for
        // null.
        mRssVerticalView = (RssVerticalView) mRootView.findViewById(R.id.rss_vertical_view);
        if (mRssVerticalView != null) {
            mRssVerticalView.setImageLoaderManager(mImageLoaderManager);
            final AppConfigurationSE appConfiguration = (AppConfigurationSE) GApp.sInstance.getAppConfiguration();
            // The panel is visible only when the RSS flag is on and the URL is non-empty;
            // otherwise it is GONE and takes no space.
            mRssVerticalView.setVisibility(appConfiguration.isRssSupport() && !Extensions.isNullOrEmpty(appConfiguration.getRssUrl()) ? VISIBLE : GONE);
        }
    }

    @Override
    protected void createTips() {
        // The setting for this tip key is written before the base class builds its tips, so the
        // base sees the value already set.
        GApp.sInstance.getUserSettings().setShowTips("localstore_accordion_tools_invisibility", true);
        super.createTips();
    }

    @Override
    public String[] getMainSections() {
        // A fixed list of section ids, returned as strings in this order, for the base page to
        // use.
        return new String[]{
                "8", "2", "7", "9"};
    }

    @Override
    public void onCatalogLoaded(Catalog sender, boolean full, List<Newspaper> newspapers) {
        super.onCatalogLoaded(sender, full, newspapers);
        // Posting, rather than calling directly, runs the layout update on the UI thread after the
        // current message, once the base class has finished handling the load.
        post(new Runnable() {
            @Override
            public void run() {
                onLayoutChanged();
            }
        });
    }

    @Override
    protected int getLeftPanelWidth() {
        // Returns zero when the RSS view is missing, so the left panel then takes no width.
        return mRssVerticalView == null ? 0 : mRssVerticalView.getWidth();
    }

    @Override
    public void updateTitle(final com.evsanor.pressreader.android.LocalStore activity) {
        // Assumes the hosting context is a BaseActivity; any other context makes this cast throw.
        final ActionBar ab = ((BaseActivity) getContext()).getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayShowCustomEnabled(true);

            final TextView title = new TextView(getContext());
            title.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            title.setBackgroundResource(R.drawable.abc_item_background_holo_dark);
            title.setGravity(Gravity.CENTER);
            title.setTextAppearance(getContext(), R.style.TextAppearance_AppCompat_Widget_ActionBar_Title);
            title.setTextColor(getResources().getColor(R.color.white));
            title.setPadding(getResources().getDimensionPixelOffset(R.dimen.default_padding), 0, getResources().getDimensionPixelOffset(R.dimen.default_padding), 0);
            // The text comes from the app configuration, not from the activity passed in.
            title.setText(GApp.sInstance.getAppConfiguration().getVisibleServiceName());
            ab.setCustomView(title);
        }
    }

    @Override
    protected List<Newspaper> loadNewspapers(com.evsanor.pressreader.android.GApp app, NewspaperFilter filter) {
        final List<Newspaper> newspapers = super.loadNewspapers(app, filter);

        final HashSet<String> filterCids = new HashSet<>();
        if (((AppConfigurationSE) GApp.sInstance.getAppConfiguration()).isLaNacionGroup()) {
            final Service primary = ServiceManager.getPrimaryService();
            // Called before the bundles are read, on whatever thread runs loadNewspapers.
            BundleCatalog.getSync(primary);
            final ArrayList<Bundle> bundleList = Bundle.getBundles(primary.getId());
            for (final Bundle b : bundleList) {
                filterCids.addAll(b.getNewspaperIds());
            }
        }
        // No collected cids, because the flag is off or the bundles list no ids, means the base
        // list is returned unchanged. Otherwise order is kept and non-matching papers are dropped:
        // bundle ids {A, B} over papers [A, C, D] gives [A].
        if (!filterCids.isEmpty()) {
            final List<Newspaper> filteredList = new ArrayList<>();
            for (Newspaper np : newspapers) {
                if (filterCids.contains(np.getCid())) {
                    filteredList.add(np);
                }
            }

            return filteredList;
        }

        return newspapers;
    }
}
