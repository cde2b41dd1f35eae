/*
 * Builds and runs the app's side navigation drawer. It wraps a DrawerLayout that hosts the
 * screen's content in a frame and fills a ListView with a profile header and menu rows.
 * refreshData rebuilds the rows through fillSystemData when the set of online services changes or
 * the list is empty. It then starts an AsyncTask that loads the newspaper count and the favorite
 * publications in the background, and updatePublications merges them under the publications row.
 * Reachability and network callbacks, plus a content observer on the library catalog, keep the
 * menu's enabled states and counters current. These are registered in the constructor and released
 * in onDetachedFromWindow, and menu clicks go through startActivityInternal.
 */
package com.evsanor.pressreader.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.ServiceReachability;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.UserSocialProfile;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryCatalog;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.smartflow.ArticleHtmlController;
import com.evsanor.pressreader.android.tooltips.ToolTipView;
import com.evsanor.pressreader.android.tooltips.ToolTipsDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The context is cast to Activity in createTips, configureProfileItem and startActivityInternal,
 * so this view must be created with an Activity context.
 */
public class DrawerLayoutEx extends LinearLayout implements ServiceReachability.Listener, NetworkConnectionManager.NetworkConnectionListener {
	public final DrawerLayout mDrawer;
	protected final ListView mDrawerList;
	private View mContentView;
	private ProfileViewHolder mProfile;
	/**
	 * Hash of the online services the rows were last built for. refreshData compares against it so
	 * it only rebuilds when the services change.
	 */
	private long mServiceHash;
	/**
	 * Keeps refreshData from starting a second publications task while one is pending. It is set
	 * before the task starts and cleared in onPostExecute.
	 */
	private volatile boolean isRefreshing;
	private final ContentObserver mDownloadedObserver;
	/**
	 * Row whose counter mDownloadedObserver updates. It is replaced on every fillSystemData, so
	 * the observer always writes to the current row.
	 */
	private CommonListItem mDownloaded;
	private CommonListItem mPublications;
	/**
	 * Favorite publication rows from the last finished task, or null when none were loaded. While
	 * expanded they sit in the adapter data right after mPublications.
	 */
	private List<CommonListItem> mFavorites;
	/**
	 * Toggled by the arrow on the publications row. It starts false, so favorites stay hidden
	 * until the user expands them.
	 */
	private boolean mFavoritesExpanded;
	private AsyncTask<Void, Void, Void> mPublicationsTask;
	/**
	 * Null until a task has counted newspapers. Null or 0 means updatePublications shows no count.
	 */
	private Integer mNewspaperCount;
	private final View mDrawerContainer;
	private final ViewGroup mSecondaryMenuContainer;
	private ToolTipsDialog mToolTipsDialog;
	/**
	 * Records whether fillSystemData added the newsfeed row, so the tooltip that points at it is
	 * only shown when the row exists.
	 */
	private boolean mAddedNewsfeed;
	/**
	 * Single outside listener that onChanged forwards to after refreshing. Setting a new one
	 * replaces the old one.
	 */
	private NetworkConnectionManager.NetworkConnectionListener mExternalListener;

	/**
	 * Action bar item shown when connectivity is poor. It stays null until setConnectivityIcon is
	 * called, and until then visibility updates do nothing.
	 */
	private MenuItem mBadConnectivityIcon;

	/**
	 * Builds the view and refreshes at once, so the rows exist and the favorites task is running
	 * before the caller attaches the view.
	 */
	public static DrawerLayoutEx initWithSystemState(Context context, AttributeSet attrs) {
		DrawerLayoutEx drawerLayout = new DrawerLayoutEx(context, attrs);
		drawerLayout.refreshData();
		return drawerLayout;
	}

	public void setDrawerListener(ActionBarDrawerToggle drawerListener) {
		mDrawer.setDrawerListener(drawerListener);
	}

	/**
	 * Any exception from the smooth scroll is printed and swallowed, so callers never see it.
	 */
	public void scrollToFirstItem() {
		try {
			mDrawerList.smoothScrollToPosition(0);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * fillSystemData adds the profile header before setAdapter, so ListView wraps the adapter in a
	 * HeaderViewListAdapter; this unwraps it. It returns null until fillSystemData has run once.
	 */
	private CommonListItem.CommonListItemBaseAdapter getAdapter() {
		return mDrawerList.getAdapter() != null ? (CommonListItem.CommonListItemBaseAdapter) ((HeaderViewListAdapter) mDrawerList.getAdapter()).getWrappedAdapter() : null;
	}

	public ViewGroup getSecondaryMenuContainer() {
		return mSecondaryMenuContainer;
	}

	/**
	 * createTips runs before the view fields are assigned. This works because it only builds the
	 * dialog, and its configureTips reads mDrawerList later, when the tips are shown.
	 */
	public DrawerLayoutEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.drawer_layout, this);
		createTips();
		mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerContainer = findViewById(R.id.drawer_container);
		mSecondaryMenuContainer = (ViewGroup) findViewById(R.id.drawer_secondary);
		mDrawerList = (ListView) findViewById(R.id.drawer_list);
		mContentFrame = (ViewGroup) findViewById(R.id.content_frame);
		// Locks the end-side drawer closed, so the user cannot open it from that edge.
		mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);

		// The Handler is bound to the constructing thread's looper, so onChange runs there and can
		// touch the adapter. A count of 0 gives a null counter, which hides it, while 3 gives "3".
		mDownloadedObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				int count = GApp.sInstance.getMyLibraryCatalog().getItemsCount(false);
				String s = count > 0 ? String.format("%d", count) : null;
				if (mDownloaded != null)
					mDownloaded.setCounter(s);
				getAdapter().notifyDataSetChanged();
			}
		};

		// Passing false means only changes reported for exactly this URI trigger onChange. The
		// observer is unregistered in onDetachedFromWindow.
		getContext().getContentResolver().registerContentObserver(MyLibraryCatalog.MY_LIBRARY_CATALOG, false, mDownloadedObserver);

		GApp.sInstance.getServiceReachability().addListener(this);
		NetworkConnectionManager.addListener(this);
	}

	/**
	 * Must be called on the thread that owns the views, because onPreExecute and onPostExecute run
	 * there and modify the adapter.
	 */
	public void refreshData() {
		if (!isRefreshing) {
			isRefreshing = true;
			final List<Service> services =  GApp.sInstance.getServiceReachability().getOnlineServices(true, true);

			long hash = ServiceManager.getHash(services);
			// The adapter checks force a rebuild on the first call, when no adapter exists, even
			// if the hash happens to match.
			if (hash != mServiceHash || getAdapter() == null || getAdapter().getCount() == 0) {
				fillSystemData();
				mServiceHash = hash;
			}
			setConnectivityIconVisibility();

			// Kept in mPublicationsTask so onDetachedFromWindow can cancel it.
			mPublicationsTask = new AsyncTask<Void, Void, Void>() {
				private Integer newspapeCount;
				private List<CommonListItem> favorites;

				@Override
				protected void onPreExecute() {
					// Here the profile is enabled only when the network is up and offline content
					// is not available. This differs from the flags fillSystemData uses.
					boolean onlineEnabled = NetworkConnectionManager.isNetworkAvailable() && !GApp.sInstance.getServiceReachability().isOfflineAvailable();
					if (!isCancelled()) {
						configureProfileItem(onlineEnabled);
						getAdapter().notifyDataSetChanged();
					}
					super.onPreExecute();
				}

				@Override
				protected Void doInBackground(Void... params) {
					//favorites
					if (!services.isEmpty() && NetworkConnectionManager.isNetworkAvailable() && !isCancelled()) {
						newspapeCount = GApp.sInstance.getNewspaperProvider().getNewspapersCount(services);
						NewspaperFilter filter = new NewspaperFilter(NewspaperFilter.Mode.Favorites);
						filter.setServices(services);
						filter.sort = NewspaperFilter.SortType.Rate;
						// Favorites are sorted by rate, and each becomes a row using the favorite
						// layout. The list is created lazily, so an empty result leaves it null
						// rather than empty.
						for (Newspaper newspaper : GApp.sInstance.getNewspaperProvider().filter(filter)) {
							if (favorites == null) {
								favorites = new ArrayList<CommonListItem>();
							}

							CommonListItem item = new CommonListItem(0, newspaper.getTitle());
							item.setCustomLayoutId(R.layout.menu_list_item_favorite);
							item.setTag(newspaper);
							item.setListener(new CommonListItem.ItemOnClickListener() {
								@Override
								public void onClick(CommonListItem item, int position) {
									// Opens the tapped newspaper through its cid. The Newspaper is
									// read back from the row's tag set above.
									startActivityInternal(GApp.sInstance.getPageController().getNewOrder(((Newspaper) item.getTag()).getCid()));
								}
							});
							favorites.add(item);
						}
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					if (!isCancelled()) {
						// Removes the previous favorite rows here, because updatePublications only
						// removes the rows in the new mFavorites. Without this, old rows would
						// stay in the menu.
						if (mFavorites != null && !mFavorites.isEmpty()) {
							CommonListItem.CommonListItemBaseAdapter adapter = getAdapter();
							for (CommonListItem ci : mFavorites) {
								adapter.mData.remove(ci);
							}
						}
						mFavorites = favorites;
						mNewspaperCount = newspapeCount;

						updatePublications();
					}
					// Cleared here so the next refreshData can start a new task.
					isRefreshing = false;
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Removes all favorite rows first, then inserts them only when expanded; calling it repeatedly
	 * never duplicates rows. For example, with mPublications at index 1 and three favorites
	 * expanded, they land at indexes 2, 3 and 4. With no favorites, no smart edition and a count
	 * of 42, the counter reads "42".
	 */
	private void updatePublications() {
		CommonListItem.CommonListItemBaseAdapter adapter = getAdapter();
		mPublications.setCounter("");
		if (mFavorites != null && !mFavorites.isEmpty()) {
			for (CommonListItem ci : mFavorites) {
				adapter.mData.remove(ci);
			}
		}

		if (mFavorites != null && !mFavorites.isEmpty() && mFavoritesExpanded) {
			int index = adapter.mData.indexOf(mPublications) + 1;
			for (CommonListItem ci : mFavorites) {
				adapter.mData.add(index++, ci);
			}
		} else if(!GApp.sInstance.getAppConfiguration().isSmartEdition() && mNewspaperCount != null && mNewspaperCount > 0) {
			mPublications.setCounter((Integer.toString(mNewspaperCount)));
		}

		// Whenever favorites exist the counter is cleared, so the row shows either a count or the
		// expand arrow, never both.
		if (mFavorites != null && !mFavorites.isEmpty()) {
			mPublications.setCounter("");
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Releases everything the constructor and refreshData registered or started, so callbacks stop
	 * reaching a detached view.
	 */
	@Override
	protected void onDetachedFromWindow() {
		NetworkConnectionManager.removeListener(this);
		GApp.sInstance.getServiceReachability().removeListener(this);
		if (mPublicationsTask != null)
			mPublicationsTask.cancel(false);
		mPublicationsTask = null;

		getContext().getContentResolver().unregisterContentObserver(mDownloadedObserver);
		super.onDetachedFromWindow();
	}

	/**
	 * Frame from drawer_layout that holds the screen's own content, managed by setContentLayout.
	 */
	private final ViewGroup mContentFrame;

	public void setContentLayout(int layoutResId) {
		// Inflating with a null parent means the root's layout_* attributes are not applied.
		setContentLayout(LayoutInflater.from(getContext()).inflate(layoutResId, null));
	}

	/**
	 * Only one content view is kept; each call removes the previous one first.
	 */
	public void setContentLayout(View view) {
		if (mContentView != null) {
			mContentFrame.removeView(mContentView);
		}
		mContentView = view;

		// Index 0 puts the content below any other children of the frame in drawing order.
		mContentFrame.addView(view, 0);
	}

	/**
	 * Keeps a ProfileViewHolder so configureProfileItem can update the header's photo, name and
	 * account later.
	 */
	protected View addProfile(boolean enabled) {
		View v = LayoutInflater.from(getContext()).inflate(R.layout.drawer_profile, null);

		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onProfileItemClicked();
			}
		});

		mProfile = new ProfileViewHolder(v);
		return v;
	}

	/**
	 * Protected so subclasses can send profile clicks to a different screen.
	 */
	protected void onProfileItemClicked() {
		startActivityInternal(GApp.sInstance.getPageController().getProfileIntent());
	}

	/**
	 * The header is enabled only when a primary service exists, enabled is true, and the primary
	 * is registered. If the primary is missing or unregistered, the loop picks registered services
	 * and disables the header. For example, with A registered but unnamed and B registered and
	 * named, B supplies the name and account. When no name is found for a registered service, the
	 * social profile is fetched in the background and the header is updated later.
	 */
	private void configureProfileItem(boolean enabled) {
		Service primaryService = ServiceManager.getPrimaryService();
		Service registeredService = primaryService;
		String name = null;
		String account = null;
		boolean enableItem;
		if (primaryService == null || !enabled)
			enableItem = false;
		else
			enableItem = true;

		if (primaryService != null && !TextUtils.isEmpty(primaryService.getUserFullName())) {
			name = primaryService.getUserFullName();
			account = primaryService.getLogonName();
		}


		if (primaryService == null || !primaryService.isRegisteredUser()) {
			for (Service s : ServiceManager.getServices()) {
				if (s.isRegisteredUser()) {
					enableItem = false;
					registeredService = s;
					if (!TextUtils.isEmpty(s.getUserFullName())) {
						name = s.getUserFullName();
						account = s.getLogonName();
						break;
					}
				}
			}
		}
		// The profile request runs on the app thread pool, and its result is posted back through
		// HandlerHolder before any view is touched.
		if (registeredService != null && TextUtils.isEmpty(name) && enabled && registeredService.isRegisteredUser()) {
			final Service wrapperRegisteredService = registeredService;
			GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("DrawerLayout - getUserSocialProfile") {
				@Override
				public void run() {
					final UserSocialProfile userSocialProfile = PRRequests.getUserSocialProfile(wrapperRegisteredService, false);

					HandlerHolder.getHandler().post(new Runnable() {
						@Override
						public void run() {
							Activity activity = (Activity) getContext();
							// The result can arrive after the activity has started finishing, so
							// it is only applied while the activity is still alive.
							if (activity != null && !activity.isFinishing()) {
								if (userSocialProfile != null) {
									mProfile.setTitle(wrapperRegisteredService.getUserDisplayName());
									mProfile.setAccount(wrapperRegisteredService.getLogonName());
									mProfile.setCustomDrawable(wrapperRegisteredService.getProfileBitmap());
								} else {
									// The comparison skips resetting a header that already shows
									// the default name.
									if (!getDefaultAccountName().equals(mProfile.getTitle())) {
										mProfile.setTitle(getDefaultAccountName());
										mProfile.setAccount(null);
										mProfile.setCustomDrawable(null);
									}
								}
							}
						}
					});
				}
			});

		} else {
			mProfile.setCustomDrawable(null);
			if (TextUtils.isEmpty(name)) {
				mProfile.setTitle(getDefaultAccountName());
				mProfile.setAccount(null);
			} else {
				mProfile.setTitle(name);
				mProfile.setAccount(account);

				if (registeredService != null) {
					mProfile.setCustomDrawable(registeredService.getProfileBitmap());
				}
			}
		}
		mProfile.setEnabled(enableItem);
	}

	/**
	 * Returns whether the newsfeed row was added; fillSystemData stores this in mAddedNewsfeed for
	 * the tooltip.
	 */
	private boolean addNewsfeed(List<CommonListItem> div, CommonListItem.CommonListItemBaseAdapter adapter, boolean enabled) {
		boolean added = false;
		if (GApp.sInstance.getAppConfiguration().isNewsfeedEnabled()) {
			added = true;

			final CommonListItem item = new CommonListItem(0, R.drawable.lm_home, getContext().getString(R.string.newsfeed), null, new CommonListItem.ItemOnClickListener() {
				@Override
				public void onClick(CommonListItem item, int position) {
					startActivityInternal(GApp.sInstance.getPageController().getNewsfeed(ArticleHtmlController.Mode.TopNews));
				}
			});
			item.setEnabled(enabled);
			div.add(item);
		}
		return added;
	}


	/**
	 * Two flags control the rows. onlineEnabled needs network and at least one online service.
	 * onlineServicesEnabled also needs no offline content and a valid primary service. Each call
	 * builds a fresh adapter and recreates the publications and downloaded rows.
	 */
	protected void fillSystemData() {
		boolean onlineEnabled = NetworkConnectionManager.isNetworkAvailable() && GApp.sInstance.getServiceReachability().getOnlineServices().size() > 0;
		boolean onlineServicesEnabled = onlineEnabled && !GApp.sInstance.getServiceReachability().isOfflineAvailable() &&
				ServiceManager.getPrimaryService() != null && ServiceManager.getPrimaryService().isValid();

		// Favorite rows draw a top shadow only when they start a run of favorites, and a bottom
		// shadow only when they end it. For example, with rows Publications, F1, F2, Downloaded,
		// F1 shows only its top and F2 only its bottom.
		CommonListItem.CommonListItemBaseAdapter adapter = new CommonListItem.CommonListItemBaseAdapter(GApp.sInstance, null, R.style.Theme_Pressreader) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				CommonListItem item = mData.get(position);
				View v = super.getView(position, convertView, parent);

				if (item.getCustomLayoutId() == R.layout.menu_list_item_favorite) {
					boolean showTopLine = position == 0 || (position > 0 && mData.get(position - 1).getCustomLayoutId() != R.layout.menu_list_item_favorite);
					boolean showBottomLine = position == mData.size() - 1 || (position < mData.size() + 1 && mData.get(position + 1).getCustomLayoutId() != R.layout.menu_list_item_favorite);
					v.findViewById(R.id.shadowTop).setVisibility(showTopLine ? View.VISIBLE : View.INVISIBLE);
					v.findViewById(R.id.shadowBottom).setVisibility(showBottomLine ? View.VISIBLE : View.INVISIBLE);
				}
				return v;
			}
		};
		adapter.setLayouts(R.layout.menu_list_item, R.layout.menu_list_item_header);
		List<CommonListItem> div = new ArrayList<CommonListItem>();

		// The header is added once, because the ListView survives rebuilds. The ProfileViewHolder
		// from the first call stays in use.
		if (mDrawerList.getHeaderViewsCount()==0)
			mDrawerList.addHeaderView(addProfile(onlineServicesEnabled));
		mAddedNewsfeed = addNewsfeed(div, adapter, onlineServicesEnabled);

		addPublications(div, onlineEnabled);

		addDownloaded(div);

		if (GApp.sInstance.getAppConfiguration().isBookmarksEnabled() || GApp.sInstance.getAppConfiguration().isMonitorsEnabled()) {
			div.add(new CommonListItem(1, 0, null, null, null)); //DIVIDER

			addBookmarks(div, adapter, onlineServicesEnabled);
			addMonitors(div, adapter, onlineServicesEnabled);
		}

		if (GApp.sInstance.getAppConfiguration().isHotSpotMapEnabled()) {
			addHotSpotMap(div, adapter, onlineServicesEnabled);
		}

		if (GApp.sInstance.getAppConfiguration().isOpinionTrends()) {
			addOpinionTrendsMap(div, adapter, onlineServicesEnabled);
		}

		div.add(new CommonListItem(1, 0, null, null, null)); //DIVIDER
		if (GApp.sInstance.getAppConfiguration().isSdkAllowAddAccount())
			addAccounts(div);
		addSettings(div);

		if (!GApp.sInstance.getAppConfiguration().isOfflineMode() && (GApp.sInstance.getPageController().getAboutUs() != null || GApp.sInstance.getPageController().getBlog() != null)) {
			div.add(new CommonListItem(1, 0, null, null, null)); //DIVIDER
			// About and Blog depend only on network and offline availability, not on the primary
			// service.
			addAboutUs(div, adapter, NetworkConnectionManager.isNetworkAvailable() && !GApp.sInstance.getServiceReachability().isOfflineAvailable());
			addBlog(div, adapter, NetworkConnectionManager.isNetworkAvailable() && !GApp.sInstance.getServiceReachability().isOfflineAvailable());
		}

		div.add(new CommonListItem(1, 0, null, null, null)); //DIVIDER

		addHelpCenter(div, onlineServicesEnabled);

		adapter.setData(div);

		// When the resource flag is on, the row sends a local broadcast with action
		// PR.SDK_EXIT_APP for a receiver elsewhere in the app to handle.
		if (getResources().getBoolean(R.bool.sdk_exit_button)) {
			div.add(new CommonListItem(1, 0, null, null, null)); //DIVIDER
			final CommonListItem item = new CommonListItem(0, R.drawable.abc_ic_ab_back_mtrl_am_alpha, getContext().getString(R.string.sdk_exit_button_text), null, new CommonListItem.ItemOnClickListener() {
				@Override
				public void onClick(CommonListItem item, int position) {
					LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("PR.SDK_EXIT_APP"));
				}
			});
			div.add(item);
		}

		// Shown only when adding accounts is disallowed and the suggestion is not disabled. It
		// opens a VIEW intent for the link stored in resources.
		if (!GApp.sInstance.getAppConfiguration().isSdkAllowAddAccount() && !GApp.sInstance.getAppConfiguration().isSdkDisableSuggestInstallPressReader()) {
			div.add(new CommonListItem(1, 0, null, null, null)); //DIVIDER

			final CommonListItem item = new CommonListItem(0, R.drawable.launchicon, getContext().getString(R.string.install_fullversion), null, new CommonListItem.ItemOnClickListener() {
				@Override
				public void onClick(CommonListItem item, int position) {
					final Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getContext().getString(R.string.install_fullversion_link)));
					getContext().startActivity(goToMarket);
				}
			});
			item.setEnabled(onlineEnabled);
			div.add(item);
		}

		// The header was added earlier, so ListView wraps this adapter, which is the shape
		// getAdapter expects.
		mDrawerList.setAdapter(adapter);
	}

	/**
	 * The main tap opens the local store, and the right arrow expands or collapses favorites. Its
	 * counter starts empty until updatePublications fills it.
	 */
	protected void addPublications(List<CommonListItem> div, boolean onlineServicesEnabled) {
		mPublications = new CommonListItem(0, R.drawable.i_publications, getContext().getString(R.string.local_store_title), "", new CommonListItem.ItemOnClickListener() {
			@Override
			public void onClick(CommonListItem item, int position) {
				startActivityInternal(GApp.sInstance.getPageController().getLocalStore());
			}
		}) {
			@Override
			public int getIconRight() {
				// No arrow appears while there are no favorites; otherwise it points up when
				// expanded and down when collapsed.
				return mFavorites != null && !mFavorites.isEmpty() ? (mFavoritesExpanded ? R.drawable.lm_publications_arrow_up : R.drawable.lm_publications_arrow) : 0;
			}
		};
		mPublications.setListenerRightImage(new CommonListItem.ItemOnClickListener() {
			@Override
			public void onClick(CommonListItem item, int position) {
				mFavoritesExpanded = !mFavoritesExpanded;
				updatePublications();
			}
		});
		mPublications.setEnabled(onlineServicesEnabled);
		div.add(mPublications);
	}

	private void addAccounts(List<CommonListItem> div) {
		final CommonListItem item = new CommonListItem(0, R.drawable.lm_myaccounts, getContext().getString(R.string.my_account), null, new CommonListItem.ItemOnClickListener() {
			@Override
			public void onClick(CommonListItem item, int position) {
				startActivityInternal(GApp.sInstance.getPageController().getAccounts());
			}
		});
		// Accounts stay reachable offline as long as some offline service exists.
		item.setEnabled(NetworkConnectionManager.isNetworkAvailable() || !ServiceManager.getOfflineServices().isEmpty());
		div.add(item);
	}

	protected void addSettings(List<CommonListItem> div) {
		div.add(new CommonListItem(0, R.drawable.lm_settings, getContext().getString(R.string.main_settings), null, new CommonListItem.ItemOnClickListener() {
			@Override
			public void onClick(CommonListItem item, int position) {
				startActivityInternal(GApp.sInstance.getPageController().getSettings());
			}
		}));
	}

	private void addHelpCenter(List<CommonListItem> div, boolean onlineServicesEnabled) {
		if (GApp.sInstance.getAppConfiguration().isHelpEnabled()) {
			final CommonListItem item = new CommonListItem(0, R.drawable.lm_help, getContext().getString(R.string.help_center), null, new CommonListItem.ItemOnClickListener() {
				@Override
				public void onClick(CommonListItem item, int position) {
					startActivityInternal(GApp.sInstance.getPageController().getHelpCenter(null));
				}
			});
			// Help also needs a non-empty help center URL, so the row is disabled when none is
			// configured.
			item.setEnabled(onlineServicesEnabled && !TextUtils.isEmpty(ResourceUrl.HELP_CENTER.getHelpCenterUrl(null)));
			div.add(item);
		}
	}

	private void addAboutUs(List<CommonListItem> div, CommonListItem.CommonListItemBaseAdapter adapter, boolean enabled) {
		if (GApp.sInstance.getPageController().getAboutUs() != null) {
			final CommonListItem item = new CommonListItem(0, R.drawable.lm_aboutus, getContext().getString(R.string.about_us), null, new CommonListItem.ItemOnClickListener() {
				@Override
				public void onClick(CommonListItem item, int position) {
					startActivityInternal(GApp.sInstance.getPageController().getAboutUs());
				}
			});
			item.setEnabled(enabled);
			div.add(item);
		}
	}

	private void addBlog(List<CommonListItem> div, CommonListItem.CommonListItemBaseAdapter adapter, boolean enabled) {
		if (GApp.sInstance.getPageController().getBlog() != null) {
			final CommonListItem item = new CommonListItem(0, R.drawable.lm_blog, getContext().getString(R.string.blog), null, new CommonListItem.ItemOnClickListener() {
				@Override
				public void onClick(CommonListItem item, int position) {
					startActivityInternal(GApp.sInstance.getPageController().getBlog());
				}
			});
			item.setEnabled(enabled);
			div.add(item);
		}
	}

	private void addMonitors(List<CommonListItem> div, CommonListItem.CommonListItemBaseAdapter adapter, boolean enabled) {
		if (GApp.sInstance.getAppConfiguration().isMonitorsEnabled()) {
			final CommonListItem item = new CommonListItem(0, R.drawable.lm_mytopics, getContext().getString(R.string.monitors), null, new CommonListItem.ItemOnClickListener() {
				@Override
				public void onClick(CommonListItem item, int position) {
					startActivityInternal(GApp.sInstance.getPageController().getNewsfeed(ArticleHtmlController.Mode.Monitors));
				}
			});
			item.setEnabled(enabled);
			div.add(item);
		}
	}

	private void addBookmarks(List<CommonListItem> div, CommonListItem.CommonListItemBaseAdapter adapter, boolean enabled) {
		if (GApp.sInstance.getAppConfiguration().isBookmarksEnabled()) {
			final CommonListItem item = new CommonListItem(0, R.drawable.lm_mybookmarks, getContext().getString(R.string.bookmarks), null, new CommonListItem.ItemOnClickListener() {
				@Override
				public void onClick(CommonListItem item, int position) {
					startActivityInternal(GApp.sInstance.getPageController().getNewsfeed(ArticleHtmlController.Mode.Bookmarks));
				}
			});
			item.setEnabled(enabled);
			div.add(item);
		}
	}

	/**
	 * Hot spot and opinion trends each add their own divider before their row.
	 */
	private void addHotSpotMap(List<CommonListItem> div, CommonListItem.CommonListItemBaseAdapter adapter, boolean enabled) {
		div.add(new CommonListItem(1, 0, null, null, null)); //DIVIDER
		final CommonListItem item = new CommonListItem(0, R.drawable.i_hotspot, getContext().getString(R.string.hotspothub_title), null, new CommonListItem.ItemOnClickListener() {
			@Override
			public void onClick(CommonListItem item, int position) {
				startActivityInternal(GApp.sInstance.getPageController().getHotSpotMap());
			}
		});
		item.setEnabled(enabled);
		div.add(item);
	}

	private void addOpinionTrendsMap(List<CommonListItem> div, CommonListItem.CommonListItemBaseAdapter adapter, boolean enabled) {
		div.add(new CommonListItem(1, 0, null, null, null)); //DIVIDER
		final CommonListItem item = new CommonListItem(0, R.drawable.lm_opiniontrends, getContext().getString(R.string.opinion_trends), null, new CommonListItem.ItemOnClickListener() {
			@Override
			public void onClick(CommonListItem item, int position) {
				startActivityInternal(GApp.sInstance.getPageController().getOpinionTrendsMap());
			}
		});
		item.setEnabled(enabled);
		div.add(item);
	}

	private void addDownloaded(List<CommonListItem> div) {
		// Uses the same count formatting as mDownloadedObserver, so the row matches after a
		// rebuild.
		int count = GApp.sInstance.getMyLibraryCatalog().getItemsCount(false);
		String s = count > 0 ? String.format("%d", count) : null;
		mDownloaded = new CommonListItem(0, R.drawable.i_downloaded, getContext().getString(R.string.downloaded), s, new CommonListItem.ItemOnClickListener() {
			@Override
			public void onClick(CommonListItem item, int position) {
				startActivityInternal(GApp.sInstance.getPageController().getMyLibrary());
			}
		});
		div.add(mDownloaded);
	}

	/**
	 * Closes the drawer first. When the intent targets the current activity's class and the
	 * activity implements DrawerMoveRoot, it calls moveRoot instead of starting a duplicate. The
	 * intent must name an explicit component, because getComponent is read.
	 */
	protected void startActivityInternal(Intent intent) {
		closeDrawer();
		if (getContext().getClass().getCanonicalName().equals(intent.getComponent().getClassName()) && getContext() instanceof DrawerMoveRoot) {
			((DrawerMoveRoot) getContext()).moveRoot();
		} else {
			getContext().startActivity(intent);
			// Activities annotated with DrawerCloseOnLeave finish after starting the new screen,
			// so they do not stay in the back stack.
			if (getContext().getClass().isAnnotationPresent(DrawerCloseOnLeave.class)) {
				((Activity) getContext()).finish();
			}
		}
	}

	public void closeDrawer() {
		mDrawer.closeDrawer(mDrawerContainer);
	}

	/**
	 * Inner, not static, because setCustomDrawable needs the outer view's resources for the
	 * default photo.
	 */
	private class ProfileViewHolder {
		private ImageView photo;
		private TextView name;
		private TextView account;

		public ProfileViewHolder(View v) {
			photo = (ImageView) v.findViewById(R.id.image);
			name = (TextView) v.findViewById(R.id.title);
			account = (TextView) v.findViewById(R.id.account);
		}

		public void setTitle(String title) {
			name.setText(title);
		}

		/**
		 * Empty or null text hides the account line instead of leaving a blank gap.
		 */
		public void setAccount(String title) {
			account.setText(title);
			account.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
		}

		/**
		 * A null bitmap falls back to the default user photo, so an old picture never stays after
		 * sign-out.
		 */
		public void setCustomDrawable(Bitmap bitmap) {
			if (bitmap != null) {
				photo.setImageBitmap(bitmap);
			} else {
				photo.setImageDrawable(getResources().getDrawable(R.drawable.user_photo));
			}
		}

		public CharSequence getTitle() {
			return name.getText();
		}

		/**
		 * Only the name text reflects the enabled state; the click listener stays attached.
		 */
		public void setEnabled(boolean enabled) {
			name.setEnabled(enabled);
		}
	}

	/**
	 * Sets only the top padding; left, right and bottom are reset to 0.
	 */
	public void setPaddingTop(int padding) {
		mDrawerContainer.setPadding(0, padding, 0, 0);
	}

	/**
	 * Posted through HandlerHolder rather than run in the callback, so refreshData runs on that
	 * handler's thread.
	 */
	@Override
	public void onReachableChanged() {
		HandlerHolder.getHandler().post(new Runnable() {
			@Override
			public void run() {
				refreshData();
			}
		});
	}

	/**
	 * prepareTips drops the newsfeed tip when no newsfeed row was added, so configureTips hides
	 * the tooltip. The tooltip sits 100 DPI units below the action bar and 5 units inside the
	 * list's width; with DPI 2 that is 200 px below and 10 px in.
	 */
	private void createTips() {
		mToolTipsDialog = new ToolTipsDialog((Activity) getContext(), LayoutInflater.from(getContext()).inflate(R.layout.tooltip_left_menu, null)) {
			@Override
			protected void prepareTips() {
				GApp.sInstance.getUserSettings().loadTips(mTipsSettings, new String[]{"left_menu_home_feed_invisibility"});
				if (!mAddedNewsfeed) {
					mTipsSettings.remove("left_menu_home_feed_invisibility");
				}
			}

			@Override
			protected void configureTips(View root) {
				ToolTipView tooltip = ((ToolTipView) root.findViewById(R.id.tipsTopStories));
				tooltip.getTextView().setText(R.string.tips_left_menu);
				tooltip.setVisibility(mTipsSettings.contains("left_menu_home_feed_invisibility") ? View.VISIBLE : View.GONE);
				tooltip.setArrowVisibility(true, false, false, false);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tooltip.getLayoutParams();
				params.topMargin = (int) (DrawerLayoutEx.this.getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material) + 100 * GlobalConfiguration.DPI);
				params.leftMargin = (int) (mDrawerList.getLayoutParams().width - 5 * GlobalConfiguration.DPI);
			}
		};
	}

	/**
	 * Shows the tips dialog with no delay.
	 */
	public void showTips() {
		mToolTipsDialog.showDelayed(0);
	}

	public void setNetworkConnectionListener(NetworkConnectionManager.NetworkConnectionListener listener) {
		mExternalListener = listener;
	}

	/**
	 * Refreshes first, so the outside listener sees a menu that already matches the new connection
	 * state.
	 */
	@Override
	public void onChanged(final boolean connected) {
		HandlerHolder.getHandler().post(new Runnable() {
			@Override
			public void run() {
				refreshData();
				if (mExternalListener != null)
					mExternalListener.onChanged(connected);
			}
		});
	}

	/**
	 * The icon's visibility is applied right away, so it matches the current state without waiting
	 * for the next refresh.
	 */
	public void setConnectivityIcon(MenuItem item) {
		mBadConnectivityIcon = item;
		setConnectivityIconVisibility();
	}

	/**
	 * Because && binds tighter than ||, the icon shows when there is no network, or when offline
	 * content is not available and the primary service is missing or invalid. In offline mode the
	 * icon is never changed.
	 */
	public void setConnectivityIconVisibility() {
		if (mBadConnectivityIcon != null && !GApp.sInstance.getAppConfiguration().isOfflineMode()) {
			mBadConnectivityIcon.setVisible(!NetworkConnectionManager.isNetworkAvailable() || !GApp.sInstance.getServiceReachability().isOfflineAvailable() && (ServiceManager.getPrimaryService() == null || !ServiceManager.getPrimaryService().isValid()));
		}
	}

	/**
	 * In a smart edition, the product name in the account string is replaced by the configured app
	 * name.
	 */
	protected String getDefaultAccountName() {
		return GApp.sInstance.getAppConfiguration().isSmartEdition() ?
				getResources().getString(R.string.pressreader_account).replace("PressReader", GApp.sInstance.getAppConfiguration().getAppName()) :
				getResources().getString(R.string.pressreader_account);
	}
}
