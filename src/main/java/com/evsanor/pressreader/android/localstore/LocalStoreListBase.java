/*
 * Contract for a local-store list: state, title, data refresh, service validity check, pause
 * handling.
 */
package com.evsanor.pressreader.android.localstore;

public interface LocalStoreListBase {

    LocalStoreDetailedListState getState();

    String getTitle();

    void refreshData();

    boolean isValidService();

    void onPause();
}
