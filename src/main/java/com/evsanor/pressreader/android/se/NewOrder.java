/*
 * Order screen variant. Favorites visibility comes from configuration, and radio menu visibility
 * comes from the order state and the selected newspaper. Related newspapers load on a background
 * task and are then added as the first sub-item group when one to four exist. A ComScore view is
 * sent when issue data arrives, and a hidden event when an order is confirmed.
 */
package com.evsanor.pressreader.android.se;

import android.os.AsyncTask;
import android.view.MenuItem;

import com.evsanor.pressreader.android.core.catalog.IssueDateInfo;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.hc.R;
import com.evsanor.pressreader.android.se.core.analytics.ComScore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class NewOrder extends com.evsanor.pressreader.android.NewOrder {

    @Override
    protected boolean isFavoritesVisible() {
        return ((AppConfigurationSE) GApp.sInstance.getAppConfiguration()).isShowFavorites();
    }

    @Override
    protected void setRadioButtonVisibility(MenuItem menuRadio) {
        // Visible only when the state is not Download, a newspaper is selected, its language is
        // supported and radio is not disabled.
        menuRadio.setVisible(getNewspaperState() != NewspaperStateEnum.Download
                && mSelectedNewspaper != null
                && mSelectedNewspaper.isLanguageSupported() && !mSelectedNewspaper.isRadioDisabled());
    }

    @Override
    protected void selectDate(IssueDateInfo info) {
        super.selectDate(info);
        // Re-evaluated after the base class handles the new date, so visibility follows the
        // resulting state.
        setRadioButtonVisibility(mMenuRadioItem);
    }

    @Override
    protected void buildExtraItems() {
        // The selected newspaper is excluded by cid, and the group is inserted at index 0 only if
        // anything remains: related [A, B, C] with B selected gives [A, C].
        if (isShowRelatedIssues()) {
            final SubItems subItems = createSubItems();
            subItems.title = getString(R.string.related_issues);
            for (final Newspaper np : mRelatedIssues) {
                if (!np.getCid().equals(mSelectedNewspaper.getCid())) {
                    subItems.items.add(np);
                }
            }

            if (!subItems.items.isEmpty()) {
                mSubItems.add(0, subItems);
            }
        }
    }

    private boolean isShowRelatedIssues() {
        // True only for one to four related newspapers; five or more, or none, hide the group.
        return mRelatedIssues != null && !mRelatedIssues.isEmpty() && mRelatedIssues.size() < 5;
    }

    @Override
    protected void populateExtraItems() {
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // queuing behind them.
        new LoadRelatedAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onIssueDataFetched() {
        final Date date = mResult.getSelectedDate().date;
        // The map keys are string resources; a null selected date is sent as an empty string.
        ComScore.getInstance().view(new HashMap<String, String>() {{
            put("name", "order");
            put(getString(R.string.cid), mResult.getCid());
            put(getString(R.string.issuedate), date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date));
            put(getString(R.string.titleid), getIntent().getExtras().getString("title"));
        }});
    }

    @Override
    protected void confirmOrder() {
        super.confirmOrder();
        // One format is shared by the issue date and the download date.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        ComScore.getInstance().hidden(new HashMap<String, String>() {{
            put("name", "download");
            put(getString(R.string.cid), mResult.getCid());
            put(getString(R.string.issuedate), dateFormat.format(mResult.getSelectedDate().date));
            put(getString(R.string.titleid), mMain.getTitle());
            put(getString(R.string.auto_delivery), mResult.isSubscription() ? "yes" : "no");
            // Both values carry a leading space.
            put(getString(R.string.issue_type), (mMain.isFree() ? " free" : " payable"));
            // Formats the current time in the device's default time zone.
            put(getString(R.string.downloaddate), dateFormat.format(System.currentTimeMillis()));
            put(getString(R.string.downloadtime), new SimpleDateFormat("HH:mm:ss").format(System.currentTimeMillis()));
            put(getString(R.string.download_step), mOrderBtnOk.getText().toString());
        }});
    }

    private class LoadRelatedAsyncTask extends AsyncTask<Void, Void, List<Newspaper>> {
        @Override
        protected List<Newspaper> doInBackground(Void... params) {
            // Sorted by rate, with countries filled and supplements skipped; the service is
            // restricted only when a preferred service is set.
            final NewspaperFilter filter = new NewspaperFilter();
            if (mPreferedService != null) {
                filter.setService(mPreferedService);
            }
            filter.sort = NewspaperFilter.SortType.Rate;
            filter.fillCountries = true;
            filter.skipSupplements = true;
            return com.evsanor.pressreader.android.GApp.sInstance.getNewspaperProvider().filter(filter);
        }

        @Override
        protected void onPostExecute(List<Newspaper> result) {
            // Runs on the UI thread, so the field and sub-items are updated there; the rebuild
            // happens only when the count is in range.
            mRelatedIssues = result;
            if (isShowRelatedIssues()) {
                buildSubItems(true);
            }
        }
    }
}
