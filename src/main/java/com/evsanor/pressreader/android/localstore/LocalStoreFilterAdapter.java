/*
 * Builds the catalog filter menu as an expandable list of groups: countries or regions,
 * categories, languages and publication types. Each item in a group holds a clone of the adapter's
 * filter narrowed by one value, plus a publication count. buildData queries the newspaper provider
 * with the current filter and returns a GroupItems list. The constructor runs it on the calling
 * thread. notifyDataSetChanged redraws at once with the old data, then rebuilds on a background
 * thread and swaps mItems in on the UI thread. getGroupView and getChildView render rows through
 * per-type binders and pass clicks to the Listener.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import androidx.collection.LruCache;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.Category;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.catalog.Language;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspaperDbAdapter;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.view.CommonListItem;
import com.evsanor.pressreader.android.view.LogoLoaderDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * getServices is reached from the constructor through buildData, so a subclass implementation runs
 * before the subclass's own constructor body has assigned its fields.
 */
public abstract class LocalStoreFilterAdapter extends BaseExpandableListAdapter {

    protected final Context mContext;
    private final ImageLoaderManager mLoader;

    /**
     * An LruCache built with a plain int size counts entries, so this holds at most 20 issue
     * thumbnails. They are keyed by LoadIssueThumbnailParams.getUrlParams.
     */
    private final LruCache<String, Bitmap> mCache =
            new LruCache<>(20);

    /**
     * The adapter's own working filter: the setters and buildData's setServices change it, and
     * every built item takes its own clone of it.
     */
    protected NewspaperFilter mFilter;
    protected Listener mListener;
    /**
     * buildData never returns null, so after the constructor this always holds a list, possibly
     * empty, which the getters index directly.
     */
    private GroupItems mItems;
    /**
     * Only the most recent background rebuild is kept here; starting a new one cancels the
     * previous one.
     */
    private AsyncTask<Void, Void, GroupItems> mLoadTask;
    private final LocalStoreThumbnailSize mLocalStoreThumbnailSize;


    public LocalStoreFilterAdapter(Context context,
                                   ImageLoaderManager loaderManager,
                                   NewspaperFilter filter,
                                   LocalStoreThumbnailSize localStoreThumbnailSize) {
        mContext = context;
        mLoader = loaderManager;
        // Because this is a clone, assigning fields on mFilter changes this copy rather than the
        // caller's filter object.
        mFilter = (NewspaperFilter) filter.clone();
        mLocalStoreThumbnailSize = localStoreThumbnailSize;
        // The first build is synchronous, so the group counts are ready before the list first asks
        // for them.
        mItems = buildData();
    }

    public void setFilterKeyword(String filterKeyword) {
        // This only stores the keyword and triggers no rebuild, so it takes effect at the next
        // notifyDataSetChanged.
        mFilter.filterKeyword = filterKeyword;
    }

    /**
     * buildData yields no groups while this flag is false, so changing it needs a full rebuild,
     * which notifyDataSetChanged starts.
     */
    public void setAllowDisplayFilterPanel(boolean value) {
        mFilter.allowDisplayFilterPanel = value;
        notifyDataSetChanged();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        // cancel(false) does not interrupt a running buildData, but a cancelled AsyncTask delivers
        // to onCancelled instead of onPostExecute. Only the newest task's result can therefore
        // replace mItems.
        if (mLoadTask != null) {
            mLoadTask.cancel(false);
        }
        // The list refreshes right away with the current items, then a second time once the
        // background rebuild finishes.
        notifyDataSetChangedSupper();
        // The thread pool executor lets this rebuild run alongside other AsyncTasks instead of
        // waiting on the serial default executor. buildData reads and writes mFilter on that
        // background thread.
        mLoadTask = new AsyncTask<Void, Void, GroupItems>() {
            @Override
            protected GroupItems doInBackground(Void... voids) {
                return buildData();
            }

            @Override
            protected void onPostExecute(GroupItems items) {
                if (!isCancelled()) {
                    mItems = items;
                    notifyDataSetChangedSupper();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * This calls the base notification without starting a load, so the two refreshes inside
     * notifyDataSetChanged don't recurse into further rebuilds.
     */
    protected void notifyDataSetChangedSupper() {
        super.notifyDataSetChanged();
    }

    /**
     * It returns an empty list when the filter has a parent item, is in Favorites mode, hides the
     * panel, or getServices is empty. Otherwise groups are added in order: countries or regions,
     * categories, languages (only if none is chosen), then types. Each builder adds its group only
     * when there are at least two choices.
     */
    protected GroupItems buildData() {
        GroupItems items = new GroupItems();

        if (mFilter.parentItem == null
            && !NewspaperFilter.Mode.Favorites.equals(mFilter.mode)
            && mFilter.allowDisplayFilterPanel) {
            List<Service> list = new ArrayList<>(getServices());
            if (!list.isEmpty()) {
                // The services are set on mFilter before any provider query, so every query and
                // every cloned item filter carries them.
                mFilter.setServices(list);

                if (mFilter.country == null) {
                    buildCountryList(items);
                }
                else{
                    buildRegionsList(mFilter, items);
                }

                buildCategoryList(items);

                if (mFilter.language == null) {
                    buildLanguageList(items);
                }

                buildTypes(items);
                // A task to cache country flags is queued on every build that reaches this point.
                mLoader.execute(new ImageLoaderManager.CacheCountryFlagsTask());
            }
        }
        return items;
    }

    /**
     * This is skipped once a type is chosen. On tablets the group heading uses the longer
     * publication-types string.
     */
    private void buildTypes(GroupItems items) {
        if (mFilter.type == null) {
            List<NewspaperDbAdapter.NewspaperTypeItem> list = GApp.sInstance.getNewspaperProvider().getTypes(mFilter);
            if (list.size() > 1) {
                Group group = new Group(Item.TYPES,
                        GlobalConfiguration.isTablet() ? GApp.sInstance.getString(R.string.publication_types) : GApp.sInstance.getString(R.string.types), true);
                items.add(group);
                for (NewspaperDbAdapter.NewspaperTypeItem t : list) {
                    String newspaperType = t.type.getLocalizedName();
                    Item item = new Item(Item.TYPES, newspaperType);

                    // Each item gets its own clone narrowed by this type, so picking it applies
                    // the current filter plus the type. The label is stored both as the item title
                    // and as the filter title.
                    item.filter = (NewspaperFilter) mFilter.clone();
                    item.filter.type = t.type;
                    item.count = t.count;
                    item.filter.title = newspaperType;
                    group.items.add(item);
                }
            }
        }
    }

    /**
     * This is only called while no country is chosen. Each item narrows the filter to one country
     * and shows that country's newspaper count.
     */
    private void buildCountryList(GroupItems items) {
        List<Country> list = GApp.sInstance.getNewspaperProvider().getCountries(mFilter);
        if (list.size() > 1) {
            Group group = new Group(Item.COUNTRY, GApp.sInstance.getString(R.string.countries), true);
            items.add(group);
            for (Country country : list) {
                Item item = new Item(Item.COUNTRY);
                item.filter = (NewspaperFilter) mFilter.clone();
                item.filter.country = country;
                item.filter.title = country.getName();
                item.count = country.getNewspapersCount();
                group.items.add(item);
            }
        }
    }

    /**
     * The group heading is the chosen region's name, or the country's name when no region is set.
     * For example, if the country has exactly one region and none is chosen, the method recurses
     * with that region set, so its sub-regions are listed under its name. If that level also
     * returns one entry, the region is now non-null, so nothing is added.
     */
    private void buildRegionsList(NewspaperFilter filter, GroupItems items) {
        List<Category> list = GApp.sInstance.getNewspaperProvider().getCategories(filter, true);
        if (list.size() > 1) {
            Group group = new Group(Item.REGION, filter.region != null ? filter.region.getDisplayName(): filter.country.getName(), true);
            items.add(group);
            for (Category region : list) {
                Item item = new Item(Item.REGION);
                // This clones the filter passed in, not mFilter. After a descent, items start from
                // the descended filter before their own region replaces it.
                item.filter = (NewspaperFilter) filter.clone();
                item.filter.region = region;
                item.filter.title = region.getDisplayName();
                item.count = region.getNewspaperCount();
                group.items.add(item);
            }
        }
        else if (list.size() == 1 && filter.region == null)
        {
            // A single region: descend into it to list its sub-regions
            NewspaperFilter newFilter = (NewspaperFilter) filter.clone();
            newFilter.region = list.get(0);
            buildRegionsList(newFilter, items);

        }
    }

    /**
     * On tablets with a category already chosen, the heading shows that category's name instead of
     * the generic categories label.
     */
    private void buildCategoryList(GroupItems items) {
        List<Category> categoryList = GApp.sInstance.getNewspaperProvider().getCategories(mFilter);
        if (categoryList.size() > 1) {
            Group group = new Group(Item.CATEGORY,
                    (mFilter.category != null && GlobalConfiguration.isTablet())
                            ? mFilter.category.getDisplayName()
                            : GApp.sInstance.getString(R.string.categories), true);
            items.add(group);
            for (Category category : categoryList) {
                Item item = new Item(Item.CATEGORY);
                item.filter = (NewspaperFilter) mFilter.clone();
                item.filter.category = category;
                item.filter.title = category.getDisplayName();
                item.count = category.getNewspaperCount();
                group.items.add(item);
            }
        }
    }

    /**
     * This is only called while no language is chosen. Each item narrows the filter to one
     * language.
     */
    private void buildLanguageList(GroupItems items) {
        List<Language> countryList = GApp.sInstance.getNewspaperProvider().getLanguages(mFilter);
        if (countryList.size() > 1) {
            Group group = new Group(Item.LANGUAGE, GApp.sInstance.getString(R.string.languages), true);
            items.add(group);
            for (Language language : countryList) {
                Item item = new Item(Item.LANGUAGE);
                item.filter = (NewspaperFilter) mFilter.clone();
                item.filter.language = language;
                item.filter.title = language.getName();
                item.count = language.getNewspaperCount();
                group.items.add(item);
            }
        }
    }

    /**
     * The flag is shown only on phones or on tablets in landscape. The count is shown only when
     * positive; otherwise it stays invisible, as reset by getChildView.
     */
    private void buildCountry(Item item, CommonListItem.CommonListItemHolder holder) {
        final Country country = item.filter.country;
        holder.view.setTag(country);

        if (!GlobalConfiguration.isTablet() || mLocalStoreThumbnailSize.getIsLandscape()) {
            // The square image side is 32 scaled by DPI; for example, DPI 2.0 gives 64 pixels.
            int w = (int) (32 * GlobalConfiguration.DPI);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.image.getLayoutParams();
            layoutParams.width = w;
            layoutParams.height = w;
            layoutParams.bottomMargin = 0;
            layoutParams.topMargin = 0;
            holder.image.setVisibility(View.VISIBLE);
            holder.image.setImageBitmap(country.getBitmap());
            // If the country has no bitmap yet, the image is left cleared and the loader is asked
            // to fetch the flag into this ImageView.
            if (country.getBitmap() == null) {
                mLoader.loadFlag(holder.image, country);
            }
        }
        holder.txtTitle.setText(country.getName());
        if (item.count > 0) {
            holder.txtCount.setText(String.format("%d", item.count));
            holder.txtCount.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A region row has no image, only its display name and a positive count.
     */
    private void buildRegion(Item item, CommonListItem.CommonListItemHolder holder) {
        final Category region = item.filter.region;
        holder.view.setTag(region);
        holder.txtTitle.setText(item.filter.region.getDisplayName());
        if (item.count > 0) {
            holder.txtCount.setText(String.format("%d", item.count));
            holder.txtCount.setVisibility(View.VISIBLE);
        }
    }

    private void buildLanguage(Item item, CommonListItem.CommonListItemHolder holder) {
        final Language language = item.filter.language;
        holder.view.setTag(language);
        holder.txtTitle.setText(language.getName());
        if (item.count > 0) {
            holder.txtCount.setText(String.format("%d", item.count));
            holder.txtCount.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The thumbnail comes from the category's newspaper. The image stays invisible, over a loading
     * placeholder background, unless that newspaper has a latest issue date.
     */
    private void buildCategory(Item item, CommonListItem.CommonListItemHolder holder) {
        final Category category = item.filter.category;
        holder.txtCount.setVisibility(View.INVISIBLE);
        holder.view.setTag(category);
        holder.txtTitle.setText(category.getDisplayName());

        Newspaper latestIssueNewspaper = category.getNewspaper();
        if (!GlobalConfiguration.isTablet() || mLocalStoreThumbnailSize.getIsLandscape()) {
            holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.image.setVisibility(View.INVISIBLE);
            holder.image.setBackgroundDrawable(new LogoLoaderDrawable());
            final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.image.getLayoutParams();
            // This side is used for both the layout square and the requested thumbnail width,
            // which ties the crop check below to the displayed size.
            final int imageWidth = GlobalConfiguration.getDimensionSize(72);
            layoutParams.width = imageWidth;
            layoutParams.height = imageWidth;
            layoutParams.topMargin = layoutParams.bottomMargin = (int) (10 * GlobalConfiguration.DPI);
            if (latestIssueNewspaper != null && latestIssueNewspaper.latestIssueDate != null) {
                holder.image.setVisibility(View.VISIBLE);
                ImageLoaderManager.LoadIssueThumbnailParams params = new ImageLoaderManager.LoadIssueThumbnailParams(latestIssueNewspaper, latestIssueNewspaper.latestIssueDate) {
                    @Override
                    public Bitmap prepareImage(Bitmap image) {
                        // h is the image height scaled to imageWidth. For example, with imageWidth
                        // 144 and a 200x300 image, h is 216, which is more than 144, so the top
                        // 200x200 square is cut out. Wider-than-tall images give h below
                        // imageWidth and go to the default preparation.
                        if (image != null) {
                            if (image.getWidth() != image.getHeight()) {
                                // Crop tall thumbnails to a square from the top
                                int h = (int) (imageWidth * 1.f * image.getHeight() / image.getWidth());
                                if (h > imageWidth) {
                                    image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getWidth());
                                    return image;
                                }
                            }
                        }
                        return super.prepareImage(image);
                    }
                };
                params.width = imageWidth;
                // The local cache is checked first by URL params. On a miss the cache is attached
                // to the params before the loader is called.
                Bitmap bitmap = mCache.get(params.getUrlParams());
                if (bitmap != null) {
                    holder.image.setImageBitmap(bitmap);
                }
                else {
                    params.cache = mCache;
                    mLoader.loadIssueThumbnail(holder.image, params, null);
                }
            }
        }

        if (item.count > 0) {
            holder.txtCount.setText(String.format("%d", item.count));
            holder.txtCount.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This drops any pending rebuild so its result is never applied, and clears the reference so a
     * later cancel does nothing.
     */
    public void cancel() {
        if (mLoadTask != null) {
            mLoadTask.cancel(false);
            mLoadTask = null;
        }
    }

    @Override
    public int getGroupCount() {
        return mItems.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mItems.get(groupPosition).items.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mItems.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mItems.get(groupPosition).items.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every group and child reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean expanded, View convertView, ViewGroup parent) {
        final Group group = mItems.get(groupPosition);
        if (convertView == null) {
            // The header is inflated with no parent, so it gets no layout params; they are set
            // explicitly on every bind at a fixed height of 44 scaled by DPI.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.local_store_menu_list_item_header, null);
        }
        convertView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (44 * GlobalConfiguration.DPI)));
        TextView txtTitle = (TextView) convertView.findViewById(R.id.title);
        txtTitle.setText(group.title);
        // A group with an empty or null title shows no title view at all.
        txtTitle.setVisibility(!TextUtils.isEmpty(group.title) ? View.VISIBLE : View.GONE);
        prepareGroupView(groupPosition, convertView, expanded);
        return convertView;
    }

    /**
     * This is public so the accordion view can restyle a header when it expands or collapses. An
     * expanded group's arrow is dimmer (alpha .15 against .5). An ALL_PUBLICATIONS group swaps the
     * arrow for its count when positive, and a tap on its header reports the group itself to the
     * listener.
     */
    public void prepareGroupView(final int groupPosition, View view, boolean expanded) {
        TextView txtCount = (TextView) view.findViewById(R.id.count);
        txtCount.setVisibility(View.GONE);
        View arrow = view.findViewById(R.id.imageArrowDown);
        arrow.setVisibility(View.VISIBLE);
        arrow.setAlpha(expanded ? .15f : .5f);
        // For example, with four groups, the splitter under group 3 is hidden only while that
        // group is collapsed, so the last collapsed header has no trailing line.
        view.findViewById(R.id.bottomSplitter).setVisibility((!expanded && groupPosition == getGroupCount()-1) ? View.INVISIBLE : View.VISIBLE);
        final Group group = mItems.get(groupPosition);
        if (group.type == Item.ALL_PUBLICATIONS) {
            if (group.count > 0) {
                txtCount.setText(String.format("%d", group.count));
                txtCount.setVisibility(View.VISIBLE);
                arrow.setVisibility(View.GONE);
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.setPressed(true);
                    if (mListener != null) {
                        mListener.onItemClick(group);
                    }
                }
            });
        }
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final Group group = mItems.get(groupPosition);
        final Item item = group.items.get(childPosition);
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.local_store_menu_list_item, null);
        }
        // The listener is replaced on every bind, so a recycled view always reports the item it
        // currently shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setPressed(true);
                if (mListener != null) {
                    mListener.onItemClick(item);
                }
            }
        });
        CommonListItem.CommonListItemHolder holder = new CommonListItem.CommonListItemHolder(convertView);
        // Recycled views keep earlier state, so image, tags, background, count and title are reset
        // before the per-type binder fills in only what applies.
        holder.image.setVisibility(View.GONE);
        holder.view.setTag(null);
        holder.image.setTag(null);
        holder.image.setBackgroundDrawable(null);
        holder.txtCount.setVisibility(View.INVISIBLE);
        holder.txtTitle.setText(null);
        switch (item.type) {
            case Item.COUNTRY:
                buildCountry(item, holder);
                break;
            case Item.TYPES:
                buildType(item, holder);
                break;
            case Item.REGION:
                buildRegion(item, holder);
                break;
            case Item.CATEGORY:
                buildCategory(item, holder);
                break;
            case Item.LANGUAGE:
                buildLanguage(item, holder);
                break;
            // An ALL_PUBLICATIONS child is left as the blank, reset row.
            case Item.ALL_PUBLICATIONS:
                break;
        }
        return convertView;
    }

    private void buildType(Item item, CommonListItem.CommonListItemHolder holder) {
        // Type rows read the title given to the Item constructor, which buildTypes sets, instead
        // of reading from the filter.
        holder.txtTitle.setText(item.title);
        if (item.count > 0) {
            holder.txtCount.setText(String.format("%d", item.count));
            holder.txtCount.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Supplies the services placed on the filter. An empty list makes buildData return no groups.
     */
    protected abstract List<Service> getServices();

    public interface Listener {
        /**
         * Receives either a child Item from getChildView or a Group from an ALL_PUBLICATIONS
         * header.
         */
        void onItemClick(Item group);
    }

    /**
     * type is one of the constants below, and getChildView switches on it. title is set only for
     * type items and groups; filter and count are filled in by the builders.
     */
    static public class Item {

        public static final int ALL_PUBLICATIONS = 0;
        public static final int TYPES = 1;
        public static final int COUNTRY = 2;
        public static final int CATEGORY = 3;
        public static final int LANGUAGE = 4;
        public static final int REGION = 5;
        public final int type;
        public final String title;
        public NewspaperFilter filter;
        public int count;

        public Item(int type) {
            this(type, null);
        }

        public Item(int type, String title) {
            this.type = type;
            this.title = title;
        }
    }

    /**
     * A menu section whose items are its children. Every builder here creates it with header set
     * to true.
     */
    static public class Group extends Item {
        public final List<Item> items = new ArrayList<>();
        public final boolean header;

        public Group(int type, String title, boolean header) {
            super(type, title);
            this.header = header;
        }
    }

    static protected class GroupItems extends ArrayList<Group> {

    }

}
