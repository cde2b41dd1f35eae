/*
 * Turns a list of catalog bundles into rows for an Android list. The constructor can sort the
 * bundles by view type and builds a flat list of view models in which a section header comes
 * before each run of one type. getCount, getItem and getView all index into that flat list, so
 * positions count header rows as well as bundle rows. Each bundle row shows its name, newspaper
 * count, an optional expiry period and an issue limit or date range, and the row at the selected
 * position gets a highlighted background.
 */
package com.evsanor.pressreader.android.se.bundle;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.catalog.Bundle;
import com.evsanor.pressreader.android.hc.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BundleAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private SimpleDateFormat formatter;
    private List<Bundle> mBundles;
    /**
     * Flat row list built once by createViewModel; each entry holds either a bundle or a section
     * title, never both.
     */
    private List<BundleViewModel> mViewItems;
    /**
     * Position in mViewItems to highlight; -1 matches no row, so nothing is highlighted until
     * select is called.
     */
    private int mSelectedItem = -1;

    /**
     * Defaults to grouped rows with section headers.
     */
    public BundleAdapter(Context context, List<Bundle> bundles) {
        this(context, bundles, true);
    }

    public BundleAdapter(Context context, List<Bundle> bundles, boolean createSections) {
        mContext = context;
        // Formats the bounds of date-range bundles in getView, using a pattern from a string
        // resource and the device locale.
        formatter = new SimpleDateFormat(mContext.getString(R.string.date_format_2), Locale.getDefault());
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mBundles = bundles;
        createViewModel(createSections);
    }

    private void createViewModel(boolean createSections) {
        mViewItems = new ArrayList<BundleViewModel>();
        if (createSections) {

            // Sorts the caller's list in place; enum compareTo follows declaration order, so
            // bundles of one view type become adjacent and each type gets a single header below.
            Collections.sort(mBundles, new Comparator<Bundle>() {

                @Override
                public int compare(Bundle bundle1, Bundle bundle2) {
                    return bundle1.getViewType().compareTo(bundle2.getViewType());
                }
            });
            Bundle.BundleViewTypeEnum current = null;
            for (Bundle bundle : mBundles) {
                // A header is added before the first bundle and whenever the type changes, e.g.
                // types [Flexible, Flexible, SingleCopy] give rows [header, bundle, bundle,
                // header, bundle].
                if (current == null || current != bundle.getViewType()) {
                    mViewItems.add(new BundleViewModel(getLabel(bundle.getViewType())));
                }
                current = bundle.getViewType();
                mViewItems.add(new BundleViewModel(bundle));

            }
        } else {
            // Without sections the rows keep the list's existing order and there are no header
            // rows.
            for (Bundle bundle : mBundles) {
                mViewItems.add(new BundleViewModel(bundle));
            }
        }
    }

    @Override
    public int getCount() {
        return mViewItems.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the Bundle for a bundle row and the section title String for a header row, so
        // callers must check which type they got.
        BundleViewModel item = mViewItems.get(i);
        return item.getBundle() != null ? item.getBundle() : item.getSectionName();
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the id.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Rows are recycled, so each branch below sets the visibility of both the info block and
        // the section label.
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.bundle_list_item, viewGroup, false);
        }
        BundleViewModel item = mViewItems.get(position);
        TextView title = (TextView) view.findViewById(R.id.bundle_title);

        View bundleInfo = view.findViewById(R.id.bundle_info);
        TextView bundleSectionName = (TextView) view.findViewById(R.id.bundle_section);

        // Header rows hide the bundle details and show only the title.
        if (item.getSectionName() != null) {
            bundleInfo.setVisibility(View.GONE);

            bundleSectionName.setVisibility(View.VISIBLE);
            bundleSectionName.setText(item.getSectionName());

        } else {
            Bundle bundle = item.getBundle();
            title.setText(bundle.getName());
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);

            bundleInfo.setVisibility(View.VISIBLE);

            bundleSectionName.setVisibility(View.GONE);

            TextView items = (TextView) view.findViewById(R.id.bundle_items);
            // The item count is the number of newspaper ids in the bundle, followed by a localized
            // word.
            items.setText(bundle.getNewspaperIds().size() + " " + mContext.getString(R.string.subscriptions_items));

            TextView expiredAfter = (TextView) view.findViewById(R.id.bundle_prepaid_issues_expired_after);
            // A period of exactly "1200m" gets no expiry text; otherwise the "m" is replaced by
            // the localized month word, e.g. "6m" becomes "; 6" followed by that word.
            if (!"1200m".equals(bundle.getPrepaidIssuesExpiredAfter())) {
                expiredAfter.setText("; " + bundle.getPrepaidIssuesExpiredAfter().replace("m", mContext.getString(R.string.bundles_month)));
            }

            TextView limits = (TextView) view.findViewById(R.id.bundle_limits);
            limits.setVisibility(View.VISIBLE);
            // Prepaid-issue bundles show their issue count, date-based ones show a from–to range
            // computed from relative periods by getDate, and any other type hides the limits view.
            if (Bundle.BundleTypeEnum.PrepaidIssues.equals(bundle.getBundleType())) {
                limits.setText("; " + Integer.toString(bundle.getIssuesLimit()));
            } else if (Bundle.BundleTypeEnum.PrepaidIssueDates.equals(bundle.getBundleType())) {
                Date issueDateFrom = getDate(bundle.getIssueDateFrom());
                Date issueDateTo = getDate(bundle.getIssueDateTo());

                limits.setText("; " + formatter.format(issueDateFrom) + " - " + formatter.format(issueDateTo));
            } else {
                limits.setVisibility(View.GONE);
            }

            // The tag lets click handlers read the bundle straight from the row view.
            view.setTag(bundle);
            view.setBackgroundResource(position == mSelectedItem
                    ? R.color.pressreader_main_green_light
                    : R.color.transparent);
        }

        return view;
    }

    /**
     * Stores the highlighted position and redraws, so getView paints the new row green and the old
     * one transparent.
     */
    public void select(int position) {
        mSelectedItem = position;
        this.notifyDataSetChanged();
    }

    // Applies a relative period such as "3d", "-2m" or "6" (months) to the current date.
    public static Date getDate(String period) {
        Calendar calendar = Calendar.getInstance();
        // A "-" anywhere sets the sign to -1 and skips the first character, so "-2m" parses "2"
        // and moves back two months, while "3d" parses "3" and adds three days.
        int k = 1;
        if (period.contains("-"))
            k = -1;
        if (period.endsWith("d"))
            calendar.add(Calendar.DAY_OF_MONTH, k * Integer.valueOf(period.substring(k > 0 ? 0 : 1, period.indexOf("d"))));
        else {
            // Without an "m" the whole remaining text is the month count, e.g. "6" adds six
            // months.
            int index = period.indexOf("m");
            if (-1 == index)
                index = period.length();
            calendar.add(Calendar.MONTH, k * Integer.valueOf(period.substring(k > 0 ? 0 : 1, index)));

        }
        return calendar.getTime();
    }

    /**
     * Maps a view type to its section title: Flexible and SingleCopy have their own strings and
     * every other type falls back to the monthly label. Resources come from the application
     * instance rather than mContext.
     */
    public String getLabel(Bundle.BundleViewTypeEnum viewType) {
        Resources res = GApp.sInstance.getResources();
        String label;
        switch (viewType) {
            case Flexible:
                label = res.getString(R.string.bundles_flexible);
                break;
            case SingleCopy:
                label = res.getString(R.string.bundles_single_copy);
                break;
            default:
                label = res.getString(R.string.bundles_monthly);
        }
        return label;
    }


    /**
     * Row model built either with a bundle for a data row or with a title for a header row; the
     * unused field stays null, which getView and getItem use to tell the two kinds apart.
     */
    private class BundleViewModel {

        private Bundle mBundle;
        private String mSectionName;

        public BundleViewModel(Bundle bundle) {
            mBundle = bundle;
        }

        public BundleViewModel(String section) {
            mSectionName = section;
        }

        public Bundle getBundle() {
            return mBundle;
        }

        public String getSectionName() {
            return mSectionName;
        }


    }
}
