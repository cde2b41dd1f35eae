/*
 * Local store activity variant. It plugs in HubPage as the main page and a detailed list without a
 * filter panel, and leaves title updates empty. After the base menu is built it hides the
 * downloaded and search items, and shows profile only for non-free configurations. With no
 * network, it opens the library's downloaded view, but only if the newspaper provider has any
 * newspapers.
 */
package com.evsanor.pressreader.android.se;

import android.content.Intent;
import android.view.Menu;

import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.hc.R;
import com.evsanor.pressreader.android.localstore.LocalStoreDetailedListState;
import com.evsanor.pressreader.android.localstore.LocalStoreMain;

import java.util.List;

public class LocalStore extends com.evsanor.pressreader.android.LocalStore {

    @Override
    protected com.evsanor.pressreader.android.localstore.LocalStoreDetailedList createLocalStoreDetailedList(LocalStoreDetailedListState state) {
        return new LocalStoreDetailedList(this, mController, state);
    }


    @Override
    protected void updateTitle() {
    }

    @Override
    protected void networkNotAvailable() {
        // With zero newspapers under the All filter, nothing happens and the user stays on this
        // screen.
        if (GApp.sInstance.getNewspaperProvider().getCount(new NewspaperFilter(NewspaperFilter.Mode.All)) > 0) {
            Intent intent = GApp.sInstance.getPageController().getMyLibrary(NewspaperFilter.Mode.Downloaded);
            startActivity(intent);
        }
    }

    @Override
    protected boolean isOpenPurchasePage(List<Newspaper> newspaperList) {
        // Always false, turning off the base purchase-page behavior for any list.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final boolean result = super.onCreateOptionsMenu(menu);
        // The items exist only after the base class inflates the menu, so hiding must follow the
        // super call; the field is then cleared.
        mDownloadedMenuItem.setVisible(false);
        mDownloadedMenuItem = null;
        menu.findItem(R.id.menu_search).setVisible(false);
        menu.findItem(R.id.menu_profile).setVisible(!((AppConfigurationSE) GApp.sInstance.getAppConfiguration()).isFreeApp());
        return result;
    }

    @Override
    protected LocalStoreMain createMainPage() {
        return new HubPage(this, mController);
    }

    @Override
    protected boolean moveToRootOnTextEmpty() {
        // Always false, so an empty search text does not return to the root page.
        return false;
    }
}
