/*
 * Supplies the tiles of a horizontal list (AbsHListView) of shortcut filters: one tile per
 * newspaper type, then one per country that has matching newspapers. The constructor builds the
 * item list at once from its own clone of the given filter. notifyDataSetChanged rebuilds the list
 * on an AsyncTask and swaps it in on the UI thread. getView sizes each tile from
 * LocalStoreThumbnailSize and the device configuration, then measures the title with a
 * StaticLayout to pick its width and line count and to decide whether a flag is shown.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.UserSocialProfile;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspaperDbAdapter;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.localstore.LocalStoreFilterAdapter.Item;

import it.sephiroth.android.library.widget.AbsHListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class LocalStoreBannerAdapter extends BaseAdapter {
	
	
	/**
	 * Replaced as a whole, never edited in place: buildData returns a fresh list and onPostExecute
	 * assigns it.
	 */
	private List<LocalStoreFilterAdapter.Item> mItems;
	/**
	 * The pending rebuild; null before the first notifyDataSetChanged and after cancel.
	 */
	private AsyncTask<Void, Void, List<LocalStoreFilterAdapter.Item>> mLoadTask;
	/**
	 * Filled once in the constructor from the padding of the shadow2 drawable; getView adds it to
	 * tile height, counter padding and title padding, and takes it off the text width.
	 */
	private Rect shadowPadding = new Rect();
	private final Context mContext;
	private final ImageLoaderManager mLoader;
	private final NewspaperFilter mFilter;
	private final LocalStoreThumbnailSize mLocalStoreThumbnailSize;
	private final LocalStoreController mController;
	
	public LocalStoreBannerAdapter(Context context, ImageLoaderManager loader, LocalStoreController controller, NewspaperFilter filter, LocalStoreThumbnailSize localStoreThumbnailSize) {
		mContext = context;
		mLoader = loader;
		// Kept as a clone because buildData sets services on it and clears its keyword.
		mFilter = (NewspaperFilter) filter.clone();
		mLocalStoreThumbnailSize = localStoreThumbnailSize;
		mController = controller;
		
		Resources r = GApp.sInstance.getResources();
		r.getDrawable(R.drawable.shadow2).getPadding(shadowPadding);
		
		mItems = buildData();
	}
	
	/**
	 * Returns an empty list when the controller has no services; otherwise type items come first,
	 * then country items, and flag caching is started.
	 */
	private List<LocalStoreFilterAdapter.Item> buildData() {
		List<LocalStoreFilterAdapter.Item> items = new ArrayList<LocalStoreFilterAdapter.Item>(3);
		List<Service> services = new ArrayList<Service>(mController.getServices());
		if(!services.isEmpty()) {
			mFilter.setServices(services);
			// Cleared before any item filter is cloned from mFilter, so no item filter carries a
			// keyword.
			mFilter.filterKeyword = null;
			buildTypes(items);
			addCountries(items);
			mLoader.execute(new ImageLoaderManager.CacheCountryFlagsTask());
		}
		return items; 	
	}
	
	/**
	 * Type items (type 1) are added only when the filter has no type fixed yet; each gets its own
	 * clone with the type, title and provider count set.
	 */
	private void buildTypes(List<LocalStoreFilterAdapter.Item> items) {
		if(mFilter.type == null) {
			List<NewspaperDbAdapter.NewspaperTypeItem> types = GApp.sInstance.getNewspaperProvider().getTypes(mFilter);
			for(NewspaperDbAdapter.NewspaperTypeItem newspaperTypeItem : types) {
				String title = newspaperTypeItem.type.getLocalizedName();
				
				Item item = new Item(1, title);
				item.filter = (NewspaperFilter) mFilter.clone();;
				item.filter.type = newspaperTypeItem.type;
				item.count = newspaperTypeItem.count;
				item.filter.title = title;
				items.add(item);
			}
		}
	}
	
	
	/**
	 * Collects candidate countries in priority order in a LinkedHashSet, lowercased so repeats
	 * collapse. The order is the current hotzone country, then the registered countries from user
	 * profiles on online services, then countries of favorites by newspaper count, and the device
	 * country only if nothing was found. For example, hotzone "CA" and profile "ca" give one
	 * entry, "ca".
	 */
	private void addCountries(List<LocalStoreFilterAdapter.Item> items) {
		Set<String> countries = new LinkedHashSet<String>();
		if(Country.isValidIsoCode(GApp.sInstance.getHotzoneController().getCurrentCountry())) {
			countries.add(GApp.sInstance.getHotzoneController().getCurrentCountry().toLowerCase());
		}
		
		List<Service> onlineServices = GApp.sInstance.getServiceReachability().getOnlineServices();
		for (Service service : onlineServices) {
			UserSocialProfile status = PRRequests.getUserSocialProfile(service, false);
			if (status != null) {
				if (Country.isValidIsoCode(status.getUserRegisteredCountry())) {
					countries.add(status.getUserRegisteredCountry().toLowerCase());
				}
			}
		}
		
		NewspaperFilter newsfilter = new NewspaperFilter(NewspaperFilter.Mode.Favorites);
		 
		List<Country> filter = GApp.sInstance.getNewspaperProvider().getCountries(newsfilter);
		 
		// Sorts by newspaper count, largest first; Collections.sort is stable, so equal counts
		// keep the provider's order.
		Collections.sort(filter, new Comparator<Country>() {

			@Override
			public int compare(Country lhs, Country rhs) {
				return lhs.getNewspapersCount() > rhs.getNewspapersCount() ? -1 : (lhs.getNewspapersCount() < rhs.getNewspapersCount() ? 1 : 0);
			}
		});
		 
		for (Country newspaper : filter) {
			countries.add(newspaper.getISOCode().toLowerCase());
		}
		
		if(countries.isEmpty()) {
			Country deviceCountry = Country.getDeviceCountry();
			if (deviceCountry != null) {
				countries.add(deviceCountry.getISOCode().toLowerCase());
			}
		}
		
		// A code becomes a country item (type 2) only if Country yields a non-empty name and the
		// count under the controller's services is above zero.
		for(String isoCode : countries) {
			
			if(TextUtils.isEmpty(isoCode)) {
				continue;
			}
			
			Country c = new Country(isoCode, null, 0);

			if(!TextUtils.isEmpty(c.getName())) {
				Item item = new Item(2, c.getName());
				item.filter = (NewspaperFilter) mFilter.clone();
				item.filter.country = c;
				item.filter.title = c.getName();
				item.filter.setServices(mController.getServices());
				item.count = GApp.sInstance.getNewspaperProvider().getCount(item.filter);
				if (item.count > 0) {
					items.add(item);
				}
			}
		}
	}
	
	
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Runs only for a freshly inflated view; a recycled view keeps its height, text size and
		// paddings, and only width, texts and flag are set again below.
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.filter_button, null);
			
			
			// On tablets the height is 100 scaled units. On phones it is 68 units plus the
			// shadow's top and bottom padding, so the visible tile keeps its size.
			AbsHListView.LayoutParams lp = new AbsHListView.LayoutParams(
					AbsHListView.LayoutParams.WRAP_CONTENT, GlobalConfiguration.isTablet() ? GlobalConfiguration.getDimensionSize(100) :
					(GlobalConfiguration.getDimensionSize(68)  + shadowPadding.top + shadowPadding.bottom));
			view.setLayoutParams(lp);

			// Text is 16sp on tablets and 14sp on phones. It drops to 13sp on phones whose width
			// is at most 800, and on tablets with DPI at most 1.5 and SCREEN_SIZE below 4.
			float textSize = GlobalConfiguration.isTablet() ? 16 : 14;
			
			if(!GlobalConfiguration.isTablet() && mLocalStoreThumbnailSize.getWidth() <= 800) {
				textSize = 13;
			}

			if(GlobalConfiguration.isTablet() && GlobalConfiguration.DPI <= 1.5F 
					&& GlobalConfiguration.SCREEN_SIZE < 4) {
				textSize = 13;
			}

			((TextView) view.findViewById(R.id.title)).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

			final Resources r = GApp.sInstance.getResources();
			float padding = r.getDimensionPixelOffset(R.dimen.default_padding);

			if (!GlobalConfiguration.isTablet()) {
				// Phone padding is capped at twice DPI; with DPI 3 it is at most 6 px.
				padding = Math.min(padding, 2.0f * GlobalConfiguration.DPI);
			}

			view.findViewById(R.id.filterSelectable).setPadding((int) padding, (int) padding, (int) padding, (int) padding);
			
			view.findViewById(R.id.counter).setPadding(0, 0, GlobalConfiguration.getDimensionSize(4) + shadowPadding.right, GlobalConfiguration.getDimensionSize(4) + shadowPadding.bottom);
		}
		
		int availWidth = 0;
		
		if(GlobalConfiguration.isTablet()) {
			// On tablets the menu takes part of the width, so tiles share only what is left.
			availWidth = mLocalStoreThumbnailSize.getWidth() - mLocalStoreThumbnailSize.getMenuWidth();
		} else {
			availWidth = mLocalStoreThumbnailSize.getWidth();
		}

		float tileWidth = 0;
		
		boolean autofit = true;
		
		// On landscape tablets with many items, show a fractional number of tiles so the list looks scrollable
		if(GlobalConfiguration.isTablet() && mLocalStoreThumbnailSize.getIsLandscape() && getCount() > 3) {

			// Worked case: landscape at 1920x1080 gives 1.05*1920/1080 ≈ 1.87, which is at least
			// 16/9 ≈ 1.78, so 4.5 tiles. With 6 items and availWidth 1600, each tile is
			// (int)(1600/4.5) = 355 and autofit is turned off.
			float fullItems = 3.5F;
			
			float ratio = 16.f / 9.f;
			
			if (1.05f * mLocalStoreThumbnailSize.getWidth() * 1.0f / mLocalStoreThumbnailSize.getHeight() >= ratio) {
				fullItems = 4.5f;
			}
			
			if(getCount() > fullItems) {
				
				autofit = false;
				
				tileWidth = (int) (availWidth / fullItems);
			}
		}
		
		
		// The fallback width on landscape tablets is the thumbnail width plus two default
		// paddings. Elsewhere it is a share of availWidth: 2.5 tiles on tablets, 2.25 on phones,
		// so a 1080 px phone gives 480.
		if(tileWidth == 0) {
			if (GlobalConfiguration.isTablet() && mLocalStoreThumbnailSize.getIsLandscape()) {
				tileWidth = mLocalStoreThumbnailSize.getThumbnailWidth() + mContext.getResources().getDimensionPixelOffset(R.dimen.default_padding) * 2;
			} else {
				tileWidth = (int) (availWidth / (GlobalConfiguration.isTablet() ? 2.5f : 2.25f));
			}
		}
		
		// Spreads tiles over the width when they do not fill it, or always on landscape tablets
		// that kept autofit. Worked case: 2 items of 480 in 1080 px, padding 40, DPI 3 gives
		// 1080-2*(40-24) = 1048, and min(2, 1048/480 = 2) = 2 tiles of 524.
		if(autofit && (getCount() * tileWidth < availWidth || (GlobalConfiguration.isTablet() && mLocalStoreThumbnailSize.getIsLandscape()))) {
			float localAvailWidth = availWidth - 2 * (mLocalStoreThumbnailSize.getDetailsPaddingHorizontal() - 8 * GlobalConfiguration.DPI);
			int fullItems = Math.min(getCount(), (int) (1.0f * localAvailWidth / tileWidth));

			tileWidth = localAvailWidth / fullItems;
		}
		
		// The first tile carries an invisible spacer as wide as the details padding less 8*DPI.
		// Its width is added to the tile, so the row starts indented while the content keeps its
		// width.
		View firstItem = view.findViewById(R.id.firstItem);
		if(position == 0) {
			firstItem.setVisibility(View.INVISIBLE);
			firstItem.getLayoutParams().width = (int) (mLocalStoreThumbnailSize.getDetailsPaddingHorizontal() - 8 * GlobalConfiguration.DPI);
			tileWidth += firstItem.getLayoutParams().width;
		} else {
			firstItem.setVisibility(View.GONE);
		}

		

		view.getLayoutParams().width = (int) tileWidth;
		
		final Item item = (Item) getItem(position);
		
		// Text width is the tile less 20 (tablet) or 10 (phone) DPI-scaled pixels per side and
		// less the shadow; country tiles give up another 36*DPI for the flag.
		int maxTextWidth = (int)(tileWidth - ((GlobalConfiguration.isTablet() ? 20 : 10) * 2 * GlobalConfiguration.DPI) - shadowPadding.left - shadowPadding.right);
		
		if(item.filter.country != null) {
			maxTextWidth = (int) (maxTextWidth - 36.0f * GlobalConfiguration.DPI);
		}
		
		boolean switchImage = false;
		TextView title = (TextView) view.findViewById(R.id.title);
		String[] titleSplit = item.title.split(" ");
		// The uppercase title is measured at maxTextWidth. More lines than space-separated words
		// means some word had to be broken.
		StaticLayout staticLayoutText = new StaticLayout(item.title.toUpperCase(), title.getPaint(), maxTextWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f,1.0f, false);
		// A word had to be broken across lines: center the title and hide the flag
		if(staticLayoutText.getLineCount() > titleSplit.length) {
			switchImage = true;
			title.setGravity(Gravity.CENTER);
			title.setPadding((int) (shadowPadding.left + 3 * GlobalConfiguration.DPI), 0, (int) (shadowPadding.right + 3 * GlobalConfiguration.DPI), 0);
			title.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			title.setMaxLines(Integer.MAX_VALUE);
		} else {
			title.setGravity(Gravity.NO_GRAVITY);
			title.setPadding(0,0,0,0);
			
			float currentWidth = 0;
			
			for(int i = 0; i < staticLayoutText.getLineCount() ; i++) {
				currentWidth = Math.max(currentWidth, staticLayoutText.getLineWidth(i));
			}
			
			// The widest measured line plus 1 px, which makes up for the fraction dropped by the
			// int cast.
			title.getLayoutParams().width = (int) (currentWidth + 1.0f);
			
			// On phones a title of several words may use at least 2 lines even if it measured on
			// one.
			if(!GlobalConfiguration.isTablet() && titleSplit.length > 1) {
				title.setMaxLines(Math.max(2, staticLayoutText.getLineCount()));
			} else {
				title.setMaxLines(staticLayoutText.getLineCount());
			}
		}
		

		// Needed because the width was changed on the layout params directly, which does not
		// trigger a layout by itself.
		title.requestLayout();
		title.setText(item.title);
		

		TextView counter = (TextView) view.findViewById(R.id.counter);
		counter.setText(String.valueOf(item.count));
		
		ImageView image = (ImageView) view.findViewById(R.id.image);
		
		// Cleared and hidden on every bind, since a recycled view may still hold another item's
		// flag.
		image.setTag(null);
		image.setVisibility(View.GONE);
		
		if(!switchImage && item.type == 2 && !TextUtils.isEmpty(item.title) && item.filter.country != null) {
			
			image.setVisibility(View.VISIBLE);
			
			Bitmap bitmap = item.filter.country.getBitmap();
			image.setImageBitmap(bitmap);
			image.setTag(item.filter.country);
			// With no cached bitmap, the loader is asked to fetch the flag into this view.
			if(bitmap == null) {
				mLoader.loadFlag(image, item.filter.country);
			}
		}
		return view;
	}

	@Override
	public void notifyDataSetChanged() {
		if(mLoadTask != null) {
			// cancel(false) lets a running doInBackground finish, but its result is then not
			// applied.
			mLoadTask.cancel(false);
		}
		
		// Observers are told at once with the current items and told again when the rebuilt list
		// arrives.
		notifyDataSetChangedSupper();
		
		mLoadTask = new AsyncTask<Void, Void, List<LocalStoreFilterAdapter.Item>>() {
			
			@Override
			protected List<Item> doInBackground(Void... params) {
				return buildData();
			}
			
			@Override
			protected void onPostExecute(List<Item> result) {
				if(!isCancelled()) {
					mItems = result;
					notifyDataSetChangedSupper();
				}
			}
		};
		
		// Uses the thread pool instead of the default serial executor, so the rebuild does not
		// wait behind other AsyncTasks.
		mLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Calls BaseAdapter's version directly; calling the override would start yet another rebuild.
	 */
	protected void notifyDataSetChangedSupper() {
		super.notifyDataSetChanged();
	}
	
	/**
	 * After this a pending rebuild can no longer replace the items.
	 */
	public void cancel() {
		if(mLoadTask != null) {
			mLoadTask.cancel(false);
			mLoadTask = null;
		}
	}
}
