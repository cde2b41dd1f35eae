/*
 * Turns the My Library catalog into a flat list of filter rows for a ListView, with optional
 * section headers such as My publications, Newspapers and Magazines. buildPanel groups the
 * filtered library items under their main title's cid, and buildData splits those groups by cid,
 * sorts them by title and distributes them across sections via getGroupTitle and addItem. It then
 * tags each row with a matching online publication if one exists. The constructor builds the rows
 * synchronously. Each notifyDataSetChanged call rebuilds them on a background AsyncTask that
 * replaces mItems only if it was not cancelled. getView renders a row and reports clicks to the
 * Listener.
 */
package com.evsanor.pressreader.android.mylibrary;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.view.CommonListItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

public class MyLibraryFilterAdapter extends BaseAdapter {

    public interface Listener {
        void onItemClick(Item item);
    }

    /**
     * One row of the filter list; rows built here use type 0, count holds the owned issues of the
     * row's cid, and sectionTitle, when non-empty, is shown as a header above the row.
     */
    public static class Item {
        public final int type;
        public String title;
        public String sectionTitle;
        public int count;
        public boolean isNew;
        public MyLibraryItem item;
        public boolean isSupplement;
        public Newspaper virtualPurchaseAdvice;

        public Item(int type) {
            this(type, null);
        }

        public Item(int type, String title) {
            this.type = type;
            this.title = title;
        }
    }

    private final MyLibraryFilter mFilter;
    protected final Context mContext;
    private List<Item> mItems;
    protected Listener mListener;

    public MyLibraryFilterAdapter(Context context, MyLibraryFilter filter) {
        // Keeps its own clone of the filter, which buildData reads both on the constructor's
        // thread and inside background tasks.
        mFilter = (MyLibraryFilter) filter.clone();
        mContext = context;

        // The first build is synchronous, so getCount and getView work before any
        // notifyDataSetChanged call.
        mItems = buildData();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    private AsyncTask<Void, Void, List<Item>> mLoadTask;

    @Override
    public void notifyDataSetChanged() {
        // A still-running earlier build is cancelled so its result is dropped in onPostExecute
        // instead of overwriting a newer one.
        if (mLoadTask != null) {
            mLoadTask.cancel(false);
        }

        // The list is refreshed at once with the current rows, then again when the background
        // rebuild delivers new ones.
        notifyDataSetChangedSupper();

        mLoadTask = new AsyncTask<Void, Void, List<Item>>() {
            @Override
            protected List<Item> doInBackground(Void... voids) {
                return buildData();
            }

            @Override
            protected void onPostExecute(List<Item> items) {
                // This guard is what keeps a superseded build, or one stopped through cancel(),
                // from replacing mItems.
                if (!isCancelled()) {
                    mItems = items;
                    notifyDataSetChangedSupper();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Notifies observers without starting a rebuild; calling the overridden notifyDataSetChanged
     * from onPostExecute would loop forever.
     */
    protected void notifyDataSetChangedSupper() {
        super.notifyDataSetChanged();
    }

    /**
     * Appends the item, wrapped in a MyLibraryGroup, to the list stored under cid, creating that
     * list on first use.
     */
    private static void add(Hashtable<String, MyLibraryGroup.MyLibraryGroupList> panels, String cid, MyLibraryItem item) {
        MyLibraryGroup.MyLibraryGroupList list = panels.get(cid);
        if (list == null) {
            list = new MyLibraryGroup.MyLibraryGroupList();
            panels.put(cid, list);
        }

        list.add(new MyLibraryGroup(item));
    }

    private static Hashtable<String, MyLibraryGroup.MyLibraryGroupList> buildPanel(MyLibraryFilter filter) {
        // Filters the catalog and sorts it with the newest issue date first, so every panel list
        // keeps newest-first order.
        List<MyLibraryItem> items = new ArrayList<>(MyLibrarySorter.filter(filter, GApp.sInstance.getMyLibraryCatalog().getItems()));
        Collections.sort(items, new Comparator<MyLibraryItem>() {
            @Override
            public int compare(MyLibraryItem lhs, MyLibraryItem rhs) {
                return rhs.getIssueDate().compareTo(lhs.getIssueDate());
            }
        });

        Hashtable<String, MyLibraryGroup.MyLibraryGroupList> panels = new Hashtable<>();

        // Main titles are filed under their own cid and removed from items, so the second loop
        // files only the remaining entries, under their parent's cid; a main title A and an item
        // whose parent cid is A both end up in panel "A".
        Collection<MyLibraryItem> subitems = MyLibrarySorter.filterMainTitleOnly(items);
        for (MyLibraryItem item : subitems) {
            items.remove(item);
            add(panels, item.getCid(), item);
        }

        subitems = items;
        for (MyLibraryItem item : subitems) {
            add(panels, item.getParentCid(), item);
        }

        return panels;
    }

    private List<Item> buildData() {
        List<Item> items = new ArrayList<>();
        // Rows are built only when the filter has no cid and supports the panel; otherwise the
        // adapter gets an empty list.
        if ((TextUtils.isEmpty(mFilter.cid) && mFilter.isFilterPanelSupported())) {
            Hashtable<String, MyLibraryGroup.MyLibraryGroupList> panels = buildPanel(mFilter);

            Hashtable<String, Newspaper> panelNewspapers = new Hashtable<>();
            // Fetches the Newspaper for each panel key, which getGroupTitle needs for the
            // favourite flag and as a fallback for the type.
            if (!panels.isEmpty()) {
                NewspaperFilter filter = new NewspaperFilter();
                filter.cidList = new ArrayList<>(panels.keySet());
                List<Newspaper> panelsList = GApp.sInstance.getNewspaperProvider().filter(filter);

                for (Newspaper n : panelsList) {
                    panelNewspapers.put(n.getCid(), n);
                }
            }

            List<MyLibraryGroup.MyLibraryGroupList> globalList = new ArrayList<>();
            for (MyLibraryGroup.MyLibraryGroupList list : panels.values()) {
                // Splits each panel by cid, so every group in globalList holds entries of a single
                // cid, still newest first.
                Hashtable<String, MyLibraryGroup.MyLibraryGroupList> splitedTable = new Hashtable<>();
                for (int i = 0; i < list.size(); i++) {
                    String cid = list.get(i).item.getCid();

                    if (splitedTable.containsKey(cid))
                        splitedTable.get(cid).add(list.get(i));
                    else {
                        MyLibraryGroup.MyLibraryGroupList l = new MyLibraryGroup.MyLibraryGroupList();
                        l.add(list.get(i));
                        splitedTable.put(cid, l);
                    }
                }

                for (MyLibraryGroup.MyLibraryGroupList list1 : splitedTable.values()) {
                    globalList.add(list1);
                }
            }

            // Groups are ordered by the title of their first entry, and this alphabetical order is
            // kept inside every section.
            Collections.sort(globalList, new Comparator<MyLibraryGroup.MyLibraryGroupList>() {
                @Override
                public int compare(MyLibraryGroup.MyLibraryGroupList lhs, MyLibraryGroup.MyLibraryGroupList rhs) {
                    return lhs.get(0).item.getTitle().compareTo(rhs.get(0).item.getTitle());
                }
            });

            // The four passes are 0 for favourites, 1 for newspapers, 2 for magazines and 3 for
            // everything left, which has a null title. A group leaves globalList in the first pass
            // that accepts it, so a favourite newspaper appears only under My publications. i
            // advances only on a skip, because remove(i) shifts the next group into slot i.
            for (int featuredType = 0; featuredType < 4; featuredType++) {
                boolean isFeaturedTitleSet = false;

                for (int i = 0; i < globalList.size(); ) {
                    MyLibraryGroup.MyLibraryGroupList group = globalList.get(i);
                    MyLibraryItem mainTitle = group.get(0).item;

                    Newspaper newspaper = panelNewspapers.get(mainTitle.getCid());
                    // The item's own type wins; the Newspaper's type is used only when the item
                    // has none.
                    Newspaper.NewspaperType type = mainTitle.getType();
                    if (type == null && newspaper != null) {
                        type = newspaper.getType();
                    }

                    String title = getGroupTitle(newspaper, featuredType, type);

                    if (featuredType < 3 && TextUtils.isEmpty(title)) {
                        i++;
                        continue;
                    }

                    globalList.remove(i);

                    // Only the first row placed in a pass gets the header; in pass 3 the title is
                    // null, so those rows get no header.
                    Item pivot = addItem(items, group.get(0), group, false);
                    if (!isFeaturedTitleSet) {
                        isFeaturedTitleSet = true;
                        pivot.sectionTitle = title;
                    }

                    if (!group.isEmpty()) {
                        // Sort group by supplementName
                        Collections.sort(group, new Comparator<MyLibraryGroup>() {
                            @Override
                            public int compare(MyLibraryGroup lhs, MyLibraryGroup rhs) {
                                return lhs.item.getSupplementName().compareTo(rhs.item.getSupplementName());
                            }
                        });

                        while (!group.isEmpty()) {
                            addItem(items, group.get(0), group, true);
                        }
                    }
                }
            }

            // Counts the rows that carry a section header, which is at most one per pass.
            int groupsWithFeaturedTitle = 0;
            for (Item it : items) {
                if (!TextUtils.isEmpty(it.sectionTitle)) {
                    groupsWithFeaturedTitle++;
                }
            }

            // if only one section has featured section $sectionTitle then we need to remove it at all
            // in other leave it as is
            if (groupsWithFeaturedTitle == 1) {
                for (Item it : items) {
                    it.sectionTitle = null;
                }
            }

            // With several sections, every row falls back to its main title and is not marked as a
            // supplement.
            if (groupsWithFeaturedTitle > 1) {
                for (Item it : items) {
                    it.title = it.item.getTitle();
                    it.isSupplement = false;
                }
            }

            // A single row is dropped, leaving getCount at 0.
            if (items.size() == 1) {
                items.clear();
            }

            if (!panels.isEmpty() && !items.isEmpty()) {
                // For rows whose cid is offered by a currently online service, the matching
                // Newspaper is stored as virtualPurchaseAdvice. Rows without a match get null.
                List<Service> services = GApp.sInstance.getServiceReachability().getOnlineServices();

                if (!services.isEmpty()) {
                    NewspaperFilter filter = new NewspaperFilter();
                    filter.setServices(services);
                    filter.cidList = new ArrayList<>(items.size());
                    for (Item item : items) {
                        filter.cidList.add(item.item.getCid());
                    }

                    Hashtable<String, Newspaper> all_virtualPublications = new Hashtable<>(items.size());
                    List<Newspaper> virtualPublications = GApp.sInstance.getNewspaperProvider().filter(filter);
                    for (Newspaper n : virtualPublications) {
                        all_virtualPublications.put(n.getCid(), n);
                    }

                    for (Item item : items) {
                        Newspaper n = all_virtualPublications.get(item.item.getCid());
                        item.virtualPurchaseAdvice = n;
                    }
                }
            }
        }

        return items;
    }

    /**
     * Returns the localized header for the pass if the group qualifies, otherwise null. Pass 3 and
     * any other value always give null.
     */
    private String getGroupTitle(Newspaper newspaper, int featuredType, Newspaper.NewspaperType newspaperType) {
        switch (featuredType) {
            case 0:
                if (newspaper != null && newspaper.isFavorite()) {
                    return GApp.sInstance.getString(R.string.my_publications);
                }
                return null;
            case 1:
                if (newspaperType != null && Newspaper.NewspaperType.Newspaper.equals(newspaperType)) {
                    return GApp.sInstance.getString(R.string.newspapers);
                }
                return null;
            case 2:
                if (newspaperType != null && Newspaper.NewspaperType.Magazine.equals(newspaperType)) {
                    return GApp.sInstance.getString(R.string.magazines);
                }
                return null;
            default:
                return null;
        }
    }

    /**
     * Creates a row for the entry's cid and then removes every panel entry with that cid. For
     * example, three entries of cid X, one of them advice, give count 2, and all three are
     * removed. isNew is set if any of them needs the new label.
     */
    private Item addItem(List<Item> items, MyLibraryGroup item, MyLibraryGroup.MyLibraryGroupList panel, boolean isSup) {
        Item it = new Item(0, isSup ? item.item.getSupplementName() : item.item.getTitle());
        for (MyLibraryGroup t : panel) {
            if (t.item.getCid().equals(item.item.getCid()) && t.item.needShowNewLabel()) {
                it.isNew = true;
                break;
            }
        }

        it.count = panel.getCount(item.item.getCid(), false);
        it.item = item.item;
        it.isSupplement = isSup;

        items.add(it);

        // Removing by cid shrinks the panel, and that shrinking is what ends the caller's while
        // loop.
        panel.removeByCid(item.item.getCid());

        return it;
    }

    /**
     * Stops a pending rebuild so its result is never applied; mItems keeps its current rows.
     */
    public void cancel() {
        if (mLoadTask != null) {
            mLoadTask.cancel(false);
            mLoadTask = null;
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int i) {
        return mItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        final Item item = mItems.get(i);

        // A fresh layout is inflated only when there is no view to reuse.
        if (view == null) {
            final LayoutInflater li = LayoutInflater.from(mContext);
            view = li.inflate(R.layout.my_library_filter_list_item, null);
        }

        View vSection = view.findViewById(R.id.section);
        TextView tvSectionTitle = (TextView) view.findViewById(R.id.sectionTitle);
        tvSectionTitle.setText(item.sectionTitle);
        vSection.setVisibility(TextUtils.isEmpty(item.sectionTitle) ? View.GONE : View.VISIBLE);

        TextView tvSupplement = (TextView) view.findViewById(R.id.titleSupplementIndicator);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                view.setPressed(true);
                if (mListener != null) {
                    mListener.onItemClick(item);
                }
            }
        });

        CommonListItem.CommonListItemHolder holder = new CommonListItem.CommonListItemHolder(view);

        // Recycled views may still show the previous row's icon and count, so both are hidden
        // before being set again.
        holder.image.setVisibility(View.INVISIBLE);
        holder.txtCount.setVisibility(View.INVISIBLE);

        SpannableStringBuilder builder = new SpannableStringBuilder(item.title);

        if (item.isNew) {
            // Appends a non-breaking space and a dot, then lays the new-label image span over the
            // final character, the dot, aligned to the baseline.
            builder.append(Html.fromHtml("&#160;."))
                    .setSpan(new ImageSpan(mContext, R.drawable.i_label_new, DynamicDrawableSpan.ALIGN_BASELINE),
                            builder.length() - 1, builder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        if (item.isSupplement) {
            tvSupplement.setVisibility(View.VISIBLE);
            holder.txtTitle.setTextColor(mContext.getResources().getColor(R.color.grey_light));
            holder.txtTitle.setText(builder, TextView.BufferType.SPANNABLE);
        } else {
            tvSupplement.setVisibility(View.GONE);
            holder.txtTitle.setTextColor(mContext.getResources().getColorStateList(R.drawable.menu_list_item_text));
            holder.txtTitle.setText(builder, TextView.BufferType.SPANNABLE);
        }

        // A zero count leaves the count view hidden from the reset above.
        if (item.count > 0) {
            holder.txtCount.setText(String.format("%d", item.count));
            holder.txtCount.setVisibility(View.VISIBLE);
        }

        // The icon appears for advice items, or when the online publication has an issue newer
        // than the row's issue, and only while the network is available.
        if (item.item != null && item.item.getIssueDate() != null) {
            boolean removeIcon = false;
            if (item.item.isAdvice()) {
                removeIcon = true;
            } else if (item.virtualPurchaseAdvice != null &&
                    item.virtualPurchaseAdvice.getMaxIssueDate() != null &&
                    item.virtualPurchaseAdvice.getMaxIssueDate().after(item.item.getIssueDate())) {
                removeIcon = true;
            }

            if (removeIcon && NetworkConnectionManager.isNetworkAvailable()) {
                holder.image.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }

    /**
     * True when the network is available and some row has an online publication whose newest issue
     * is after that row's issue date, the same test getView uses for its icon.
     */
    public boolean containsVirtual() {
        if (!NetworkConnectionManager.isNetworkAvailable())
            return false;

        for (Item it : mItems) {
            if (it.virtualPurchaseAdvice != null &&
                    it.virtualPurchaseAdvice.getMaxIssueDate() != null &&
                    it.item != null &&
                    it.item.getIssueDate() != null &&
                    it.virtualPurchaseAdvice.getMaxIssueDate().after(it.item.getIssueDate()))
                return true;
        }

        return false;
    }
}
