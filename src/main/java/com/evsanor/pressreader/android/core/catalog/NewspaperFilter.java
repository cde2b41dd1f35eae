/*
 * Describes one catalog query as a mutable set of public criteria (mode, country, region,
 * language, category, type, keyword, sort, limit, services) that is passed between components and
 * compared by value. The main constructor takes the sort order from the user settings and, for
 * some modes, a display title from string resources; Featured forces featured ordering instead.
 * Parcelling turns the whole object into one Gson JSON string and reads it back the same way, so
 * every non-transient field travels. Equality rests on the text built by toString, so two filters
 * are equal when their printed criteria match.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;

import java.util.ArrayList;
import java.util.List;

public class NewspaperFilter implements Cloneable, Parcelable {

    /**
     * Selects which family of catalog items the filter targets; Favorites, Free, Recently and
     * Featured also turn off supplement support in supportsSupplements.
     */
    public enum Mode {
        All, 
        Favorites,
        Free,
        Recently,
        Featured,
        LinkedService,
        LinkedServiceWithDates,
        Downloaded,
        PurchaseAdvices
    }

    public enum SortType {
        Title, Rate, Date, FeaturedOrder
    }
    
    public boolean addSupplementCount;
    public Category category;
    public Country country;
    public Language language;
    public Category region;

    public int expectedCount;

    public boolean fillCountries;
    public boolean filterSupplements;
    public String filterKeyword;
    public String group;
    public boolean groupData;
    public int maxCount;
    public Mode mode;
    public Newspaper parentItem;
    public String cid;
    public String title;
    public Newspaper.NewspaperType type;
    public SortType sort;
    public String[] columns;
    public List<String> cidList;
    public boolean skipSupplements;
    /**
     * Defaults to true, and toString prints it only when it is false.
     */
    public boolean allowDisplayFilterPanel = true;
    /**
     * Starts as an empty list so that toString and clone can walk it directly; setServices stores
     * the caller's list itself, so later changes to that list show through here.
     */
    private List<Service> services = new ArrayList<>();

    /**
     * Reads the sort type from the app-wide user settings, so GApp.sInstance must be ready before
     * any filter is built. Featured replaces that sort with FeaturedOrder and gets no title;
     * LinkedService, Downloaded and the other unlisted modes leave title null.
     */
    public NewspaperFilter(Mode mode, int maxCount, Newspaper.NewspaperType type) {
        this.mode = mode;
        this.maxCount = maxCount;
        this.type = type;
        this.sort = GApp.sInstance.getUserSettings().getNewspaperSortType();
        
        switch (mode) {
            case Favorites:
                title = GApp.sInstance.getString(R.string.my_publications);
                break;
            case Free:
                title = GApp.sInstance.getString(R.string.top_free);
                break;
            case Recently:
                title = GApp.sInstance.getString(R.string.recently_read);
                break;
            case Featured:
                sort = SortType.FeaturedOrder;
                break;
            case All:
                title = GApp.sInstance.getString(R.string.all);
            default:
                break;
        }
    }

    /**
     * Passes no newspaper type, so type stays null and toString leaves out Type=.
     */
    public NewspaperFilter(Mode mode, int maxCount) {
        this(mode, maxCount, null);
    }

    public NewspaperFilter(Mode mode) {
        this(mode, 0);
    }

    /**
     * Builds an All filter with maxCount 0; toString leaves out Max= whenever maxCount is not
     * positive.
     */
    public NewspaperFilter() {
        this(Mode.All, 0);
    }

    public void setServices(List<Service> list) {
        services = list;
    }

    /**
     * Clears and refills the current list in place, so a list handed in earlier through
     * setServices is changed as well; a null service leaves the list untouched.
     */
    public void setService(Service s) {
        if (s != null) {
            services.clear();
            services.add(s);
        }
    }

    public List<Service> getServices() {
        return services;
    }

    /**
     * Returns null, not an empty array, when there are no services; for example, services with ids
     * 3 and 7 give {3, 7} in list order.
     */
    public Long[] getServicesIds() {
        Long[] servicesIds = null;
        List<Service> services = getServices();
        if (services != null && !services.isEmpty()) {
            servicesIds = new Long[services.size()];
            for (int i = 0; i < services.size(); i++) {
                servicesIds[i] = services.get(i).getId();
            }
        }
        return  servicesIds;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Gson gson = new Gson();
        out.writeString(gson.toJson(this));
    }

    public static final Parcelable.Creator<NewspaperFilter> CREATOR = new Parcelable.Creator<NewspaperFilter>() {
        @Override
        public NewspaperFilter createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        @Override
        public NewspaperFilter[] newArray(int size) {
            return new NewspaperFilter[size];
        }
    };

    /**
     * Inverse of writeToParcel: reads one string and lets Gson fill a NewspaperFilter from it.
     */
    public static NewspaperFilter readFromParcel(Parcel in) {
        Gson gson = new Gson();
        return gson.fromJson(in.readString(), NewspaperFilter.class);
    }

    @Override
    public Object clone() {
        NewspaperFilter clone = null;

        try {
            clone = (NewspaperFilter) super.clone();
            clone.services = new ArrayList<Service>(services);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return clone;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof NewspaperFilter)) {
            return false;
        }

        return o == this || o.toString().equals(this.toString());
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(mode).append(" ");
        if (country != null) {
            builder.append("Country=").append(country.getName()).append(" ");
        }
        if (region != null) {
            builder.append("Region=").append(region.getName()).append(" ");
        }
        if (language != null) {
            builder.append("Language=").append(language.getName()).append(" ");
        }
        if (type != null) {
            builder.append("Type=").append(type.name()).append(" ");
        }
        if (category != null) {
            builder.append("Category=").append(category.getName()).append(" ");
        }
        if (!TextUtils.isEmpty(group)) {
            builder.append("Group=").append(group + " ");
        }

        // GroupData and LoadSupplements are always printed, so they always take part in equals.
        builder.append("GroupData=").append(groupData + " ");

        if (!TextUtils.isEmpty(filterKeyword)) {
            builder.append("Title=").append(filterKeyword).append(" ");
        }
        if (parentItem != null) {
            builder.append("Selected=").append(parentItem.getTitle()).append(" ");
        }
        if (!TextUtils.isEmpty(cid)) {
            builder.append("SelectedCid=").append(cid).append(" ");
        }
        if (maxCount > 0) {
            builder.append("Max=").append(maxCount).append(" ");
        }
        if (sort != null) {
            builder.append("Sort=").append(sort).append(" ");
        }
        // Adds one Service= entry per service in list order, so the same services in a different
        // order make two filters unequal.
        if (!services.isEmpty()) {
            for (Service s: services) {
                builder.append("Service=").append(s.getName()).append(" ");
            }
        }

        if (!allowDisplayFilterPanel) {
            builder.append("allowDisplayFilterPanel=").append(allowDisplayFilterPanel).append(" ");
        }

        if (fillCountries) {
            builder.append("fillCountries=").append(fillCountries).append(" ");
        }

        builder.append("LoadSupplements=").append(addSupplementCount).append(" ");
        
        return builder.toString();
    }

    /**
     * True only in All mode with no category, language, country or type; region, keyword and
     * services are not checked.
     */
    public boolean isTextFilteredOnly() {
        return mode.equals(Mode.All) && category == null && language == null && country == null && type == null;
    }

    /**
     * Supplements apply only outside the Favorites, Free, Recently and Featured modes, and only
     * when no keyword is set.
     */
    public boolean supportsSupplements() {
        return !Mode.Favorites.equals(mode)
                && !Mode.Free.equals(mode)
                && !Mode.Recently.equals(mode)
                && !Mode.Featured.equals(mode)
                && TextUtils.isEmpty(filterKeyword);
    }
}
