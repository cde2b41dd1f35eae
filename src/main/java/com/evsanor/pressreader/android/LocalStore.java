/*
 * Runs the publication store as a stack of pages in a ViewFlipper, with a hub page at index 0 and
 * detailed lists pushed on top as filters are chosen. On create and resume, and again when a
 * catalog loads or service reachability changes, a background checker polls for online services,
 * reads subscription status, recent items and newspaper counts, then rebuilds the stack and shows
 * or hides an empty/loading overlay. Once data exists, intent extras are read once and turned into
 * a chain of filters that open lists, a purchase page or a restored stack. The detailed-list
 * states in the flipper are kept in a static field and as JSON in user settings, written when
 * pages are pushed or popped and on pause, and read back by restoreState. While resumed, a timer
 * re-subscribes to the catalogs every two minutes.
 */
package com.evsanor.pressreader.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.widget.SearchView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.Gson;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.ServiceReachability;
import com.evsanor.pressreader.android.core.Subscription;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.UserSubscriptionStatus;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.catalog.Category;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.catalog.Language;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspaperDbAdapter;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.hotzone.HotzoneController;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.localstore.LocalStoreController;
import com.evsanor.pressreader.android.localstore.LocalStoreDetailedList;
import com.evsanor.pressreader.android.localstore.LocalStoreDetailedListState;
import com.evsanor.pressreader.android.localstore.LocalStoreListBase;
import com.evsanor.pressreader.android.localstore.LocalStoreListener;
import com.evsanor.pressreader.android.localstore.LocalStoreMain;
import com.evsanor.pressreader.android.localstore.LocalStoreMainSectionsEnum;
import com.evsanor.pressreader.android.mylibrary.MyLibraryController;
import com.evsanor.pressreader.android.smartflow.SmartPopupWindow;
import com.evsanor.pressreader.android.view.DrawerMoveRoot;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the listener for its own pages, the catalogs and service reachability, and forwards
 * catalog loads to every page in the flipper.
 */
public class LocalStore extends BaseDrawerActivity implements LocalStoreListener, Catalog.CatalogListener, ServiceReachability.Listener, DrawerMoveRoot {

	/**
	 * Upper bound in milliseconds for the online-services polling loop; with its 100 ms step that
	 * is at most 100 polls.
	 */
	private static final long ONLINE_SERVICES_WAIT = 10000;

	/**
	 * Gson-serialised snapshot of the detailed-list states in stack order, bottom to top; the hub
	 * page is never part of it.
	 */
	private static class LocalStoreState {

		private List<LocalStoreDetailedListState> states = new ArrayList<>();

		/**
		 * Runs a provider count per saved filter and returns false at the first filter that
		 * matches no newspapers; an empty list counts as valid. The empty checker calls it off the
		 * UI thread.
		 */
		public boolean isValid() {
			for (LocalStoreDetailedListState state : states) {
				if (GApp.sInstance.getNewspaperProvider().getCount(state.filter) == 0) {
					return false;
				}
			}
			return true;
		}

		public void add(LocalStoreDetailedListState localStoreDetailedListState) {
			states.add(localStoreDetailedListState);
		}

		public List<LocalStoreDetailedListState> getStates() {
			return states;
		}
	}

	/**
	 * Shared by every instance of this activity; saveState replaces it with a fully built object
	 * instead of changing it in place, and volatile lets the background checker see the newest
	 * reference.
	 */
	private static volatile LocalStoreState sState = new LocalStoreState();

	protected ViewFlipper mViewFlipper;

	protected final LocalStoreController mController = new LocalStoreController();
	/**
	 * Compared in onQueryTextChange so repeated callbacks carrying the same text are ignored.
	 */
	protected String mLastSearchText = "";

	protected MenuItem mActionsMenuItem;
	protected MenuItem mDownloadedMenuItem;

	private SearchView mSearchView;
	private SmartPopupWindow mSmartPopupWindow;
	protected LocalStoreMain mMainView;
	private Timer mReloadCatalogTimer;

	private View mStoreEmptyView;
	private TextView mStoreEmptyTextView;
	private ProgressBar mStoreEmptyProgressBar;
	/**
	 * Set as soon as the extras are parsed, so they are applied at most once per activity
	 * instance.
	 */
	private boolean mReadExtraParamsDone;

	/**
	 * Task handles are kept so runEmptyChecker and finish can cancel them.
	 */
	private AsyncTask<Void, Void, Void> mReadNewspapersTask;
	private AsyncTask<Void, Void, Boolean> mEmptyCheckerTask;
	/**
	 * Makes sure subscriptions are fetched from the server at least once; after that they are
	 * fetched again only when the services hash changes.
	 */
	private boolean mSubscriptionChecked;


	/**
	 * Together with the time below, lets onFilterChanged drop the same filter when it arrives
	 * again within one second.
	 */
	protected NewspaperFilter mLastFilter;
	protected long mLastFilterTime;


	/**
	 * Hook: when true, clearing the search text while a text-only list is on top returns to the
	 * hub.
	 */
	protected boolean moveToRootOnTextEmpty() {
		return true;
	}

	public SearchView getSearchLayout() {
		return mSearchView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Phones are locked to portrait; tablets keep free rotation.
		final boolean isTablet = GlobalConfiguration.isTablet();
		if(!isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
			
		
		super.onCreate(savedInstanceState);

		// With pan mode the keyboard shifts the window instead of resizing the store layout.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setTitle(R.string.local_store_title);

		initLayout();

		// The flipper is built in code and added to content_frame before the empty overlay, so the
		// overlay is drawn on top of it.
		mViewFlipper = new ViewFlipper(this, null);
		ViewGroup cf = (ViewGroup) findViewById(R.id.content_frame);

		mStoreEmptyView = getLayoutInflater().inflate(R.layout.local_store_empty, null);
		// Consumes taps so they never reach the pages behind the overlay.
		mStoreEmptyView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// block touch
			}
		});
		mStoreEmptyTextView = (TextView) mStoreEmptyView.findViewById(R.id.txtEmptyHint);
		mStoreEmptyProgressBar = (ProgressBar) mStoreEmptyView.findViewById(R.id.status);

		cf.addView(mViewFlipper);
		cf.addView(mStoreEmptyView);

		// The overlay stays up until the empty checker reports that data exists.
		setEmptyVisibility(View.VISIBLE);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {

			// The flipper has no children yet, so resetState saves an empty stack and overwrites
			// any persisted one unless the intent sets restore_state.
			if (!extras.getBoolean("restore_state")) {
				resetState();
			}

		}


		runEmptyChecker();
		// With no detailed lists yet, this reports the page path /pressreader/localstore.
		trackAction(null);
	}

	/**
	 * Cancels the previous run so only the newest result updates the UI; cancel(true) interrupts
	 * its sleep, and the loop then returns once it sees isCancelled.
	 */
	private void runEmptyChecker() {
		if (mEmptyCheckerTask != null) {
			mEmptyCheckerTask.cancel(true);
		}
		mEmptyCheckerTask = new AsyncTask<Void, Void, Boolean>() {

			// Results computed in doInBackground and read in onPostExecute; the defaults mean a
			// valid state and no online services.
			private boolean mIsCatalogLoading;
			private boolean mUnlimitedMode;
			private List<Newspaper> recently = new ArrayList<>();
			private boolean mIsStateValid = true;
			private List<Service> services = new ArrayList<>();

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean result = false;

				// Polls every 100 ms (i = 0, 100, ..., 9900) until services come online, the
				// network drops or the wait runs out.
				for (int i = 0, step = 100; i < ONLINE_SERVICES_WAIT; i += step) {

					if (!NetworkConnectionManager.isNetworkAvailable()) {

						// Subclass hook; here it is called on the background thread, not the UI
						// thread.
						networkNotAvailable();
						break;
					}

					services = GApp.sInstance.getServiceReachability().getOnlineServices(true);

					if (!services.isEmpty()) {
						break;
					}

					// An interrupt from cancel(true) is only printed; the cancel check just below
					// ends the task.
					try {
						Thread.sleep(step);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// isFinishing is the activity's method, read from this worker thread.
					if (isCancelled() || isFinishing()) {
						return false;
					}

				}

				// Without online services, result stays false and the lists stay empty, so the UI
				// shows the error or empty text.
				if (!services.isEmpty()) {

					// An Active hotzone grants unlimited mode directly; otherwise the first
					// service whose status reports unlimited sets it, and a null status is
					// skipped.
					if (!HotzoneController.Status.Active.equals(GApp.sInstance.getHotzoneController().getLastStatus())) {
						for (final Service service : services) {

							final UserSubscriptionStatus status = PRRequests.getSubscriptionStatus(service);

							if (status != null && status.isUnlimited()) {
								mUnlimitedMode = true;
								break;
							}
						}
					} else {
						mUnlimitedMode = true;
					}
					// Validity is checked here because it runs one provider query per saved state;
					// onPostExecute saves a fresh stack when it fails.
					mIsStateValid = sState.isValid();
					if(isCancelled()) {
						return false;
					}

					// Recently-read items for the online services, fetched with only the cid and
					// date_latest columns, become the controller's recent list.
					NewspaperFilter filter = new NewspaperFilter();
					filter.mode = NewspaperFilter.Mode.Recently;
					filter.setServices(services);
					filter.columns = new String[]{"cid", "date_latest"};
					recently = GApp.sInstance.getNewspaperProvider().filter(filter);

					// Success needs at least one newspaper for these services; otherwise a catalog
					// that is still updating selects the loading message instead of nothing found.
					if (GApp.sInstance.getNewspaperProvider().getNewspapersCount(services) > 0) {
						result = true;
					} else {
						// check if isUpdating
						for (final Service service : services) {
							if(isCancelled()) {
								return false;
							}
							final Catalog catalog = Catalog.getCatalog(service);
							if (catalog != null && catalog.isUpdating()) {

								mIsCatalogLoading = true;

								break;
							}
						}
					}

				}

				return result;
			}

			@Override
			protected void onPostExecute(Boolean success) {

				// Runs before the finishing check, so an invalid saved stack is overwritten even
				// while the activity closes.
				if(!mIsStateValid) {
					resetState();
				}

				if(isCancelled() || isFinishing()) {
					return;
				}

				// Comparing the hash before and after setServices detects a changed service set,
				// which drives the profile menu refresh, the subscription reload and the data
				// refresh below.
				final String oldHash = mController.getServicesHash();

				mController.setRecentlyNewspapers(recently);
				mController.setServices(services, mUnlimitedMode);

				final boolean isChanged = !(oldHash.equals(mController.getServicesHash()));

				if (isChanged) {
					invalidateProfileMenuItem();
				}

				if (!mController.getServices().isEmpty()) {

					// The stack is cleared when a hub page sits anywhere except index 0 or any
					// detailed list is marked as root; the hub is then rebuilt at index 0.
					boolean resetStack = false;
					for (int i = 0; i < mViewFlipper.getChildCount(); i++) {

						if ((mViewFlipper.getChildAt(i) instanceof LocalStoreMain && i != 0) ||
								(mViewFlipper.getChildAt(i) instanceof LocalStoreDetailedList && ((LocalStoreDetailedList)mViewFlipper.getChildAt(i)).getState().isRoot)) {
							resetStack = true;

							break;
						}
					}

					if(resetStack) {
						while (mViewFlipper.getChildCount() > 0) {
							mViewFlipper.removeViewAt(0);
						}
					}

					if (!mController.getServices().isEmpty()) {

						boolean skipHubPage = false;

						// skip_hub_page stops the hub from being inserted; otherwise it is added
						// at index 0 whenever index 0 is not a hub.
						if (getIntent().getExtras() != null) {
							skipHubPage = getIntent().getExtras().getBoolean("skip_hub_page", false);
						}

						if (!skipHubPage) {

							if (mViewFlipper.getChildCount() == 0 ||
									!(mViewFlipper.getChildAt(0) instanceof LocalStoreMain)) {

								// create hub page
								mMainView = createMainPage();
								mViewFlipper.addView(mMainView, 0);
							}
						}

						// Runs on the shared thread pool the first time and again whenever the
						// service set changes.
						if (isChanged || !mSubscriptionChecked) {
							mSubscriptionChecked = true;

							GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("Subscription.loadSubscriptionsFromServer") {
								@Override
								public void run() {
									Subscription.loadSubscriptionsFromServer();
								}
							});
						}

					}

					updateTitle();
				}

				// if services are changed - reload data
				if (isChanged && success) {
					if (!mController.getServices().isEmpty()) {
						refreshData();
					}
				}
				if (success) {
					// Must come before readExtraParams, because onFilterChanged opens nothing
					// while the overlay is visible.
					setEmptyVisibility(View.GONE);
					readExtraParams();
				} else {

					setEmptyVisibility(View.VISIBLE);

					// Example: a catalog still updating gives the loading text with a visible
					// spinner; otherwise the nothing-found text with the spinner invisible.
					mStoreEmptyTextView.setText(mIsCatalogLoading ? R.string.loading_publications : R.string.local_store_nothing_found);
					mStoreEmptyProgressBar.setVisibility(mIsCatalogLoading ? View.VISIBLE : View.INVISIBLE);


					// Example: no service online while two are configured replaces that text with
					// the connection error and removes the spinner.
					if (services.isEmpty() && ServiceManager.getServicesCount() > 0) {
						mStoreEmptyTextView.setText(R.string.error_connection);
						mStoreEmptyProgressBar.setVisibility(View.GONE);
					}


				}
			}
		};
		// THREAD_POOL_EXECUTOR lets this run alongside other AsyncTasks instead of queuing on the
		// default serial executor.
		mEmptyCheckerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	/**
	 * Hook for subclasses; it runs on the checker's background thread.
	 */
	protected void networkNotAvailable() {
		// for override
	}

	/**
	 * Hook letting subclasses provide their own hub page.
	 */
	protected LocalStoreMain createMainPage() {
		return new LocalStoreMain(this, mController);
	}

	private void setEmptyVisibility(final int visibility) {
		mStoreEmptyView.setVisibility(visibility);
	}

	@Override
	public void onBackPressed() {
		// Saves the stack first, then pops a page, or leaves the activity when only the hub or
		// nothing remains.
		resetState();

		if (mViewFlipper.getChildCount() <= 1) {
			super.onBackPressed();
		} else {
			removeCurrentView();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware menu key opens the list's settings popup, anchored to the actions menu
		// view, only when a detailed list is on top.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			View cv = mViewFlipper.getCurrentView();
			if (cv instanceof LocalStoreDetailedList) {
				LocalStoreDetailedList storeDetailedList = (LocalStoreDetailedList) cv;
				storeDetailedList.showSettingsPopup(findViewById(R.id.menu_actions));
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}


	private void removeCurrentView() {
		// The previous page is shown (with the backward animation) before the old one is removed,
		// so the flipper never points at a removed child.
		View prev = mViewFlipper.getCurrentView();
		moveNext(false);
		mViewFlipper.removeView(prev);
		updateTitle();
		if (mSearchView != null && (mViewFlipper.getChildCount() > 0)) {
			// With only the hub left, the search text is cleared, which runs the query listener; a
			// detailed list that is now on top gets the current query applied again.
			if (mViewFlipper.getChildCount() == 1 && (mViewFlipper.getChildAt(0) instanceof LocalStoreMain)) {
				mSearchView.setQuery("", true);
			}

			if (mViewFlipper.getCurrentView() instanceof LocalStoreDetailedList && mSearchView.getQuery().toString().length() > 0) {
				LocalStoreDetailedList cv = (LocalStoreDetailedList) mViewFlipper.getCurrentView();
				cv.setSearchText(mSearchView.getQuery().toString());
			}
		}

		if (mSearchView != null && (mViewFlipper.getChildCount() == 1)) {
			hideKeyboard();
		}

		// Every flipper child must be a LocalStoreListBase for the refresh cast below to succeed.
		saveState();
		// update listing on back
		((LocalStoreListBase) mViewFlipper.getCurrentView()).refreshData();
	}

	/**
	 * Returns whether the search view or its text field had focus before hiding the keyboard. With
	 * a non-empty flipper it always hides the keyboard and moves focus to the top page.
	 */
	private boolean hideKeyboard() {
		boolean ret = false;

		if (mSearchView != null
				&& mViewFlipper.getChildCount() > 0) {
			ret = mSearchView.isFocused();
			if (!ret) {
				View strInput = mSearchView.findViewById(R.id.search_src_text);
				ret = strInput != null && strInput.isFocused();
			}

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);

			mViewFlipper.getChildAt(mViewFlipper.getChildCount() - 1).requestFocus();
		}

		return ret;
	}

	/**
	 * Cleared while the hub's pull refresh runs for reloadCatalog; onPushRefreshDone sets it
	 * again.
	 */
	private boolean mCanReadExtraParams = true;

	private void readExtraParams() {

		if (!mCanReadExtraParams || mReadExtraParamsDone) {
			return;
		}

		// With reloadCatalog, only the hub refresh is started and the done flag stays false;
		// onPushRefreshDone removes the extra and calls back here to take the else branch. Without
		// a hub at index 0 nothing happens.
		if (getIntent().getBooleanExtra("reloadCatalog", false)) {
			if (mViewFlipper.getChildCount() > 0
					&& (mViewFlipper.getChildAt(0) instanceof LocalStoreMain)) {
				mCanReadExtraParams = false;
				((LocalStoreMain) mViewFlipper.getChildAt(0)).pushRefresh();

			}
		} else {

			// Marked before the task starts so a later successful check cannot start a second one.
			mReadExtraParamsDone = true;

			final String cidParam = getIntent().getStringExtra("issue_cid");
			final String countryParam = getIntent().getStringExtra("countrycode");
			final String languageIsoParam = getIntent().getStringExtra("language_iso_code");
			final String categoryParam = getIntent().getStringExtra("category");
			final String publicationTypeParam = getIntent().getStringExtra("publication_type");
			final String searchTextParam = getIntent().getStringExtra("search_text");
			final boolean restoreState = getIntent().getBooleanExtra("restore_state", false);
			final NewspaperFilter actionFilter = (NewspaperFilter) (getIntent().getExtras() != null ? getIntent().getExtras().getParcelable("filter") : null);
			final String[] filteringSequence = getIntent().getStringArrayExtra("sequence");

			mReadNewspapersTask = new AsyncTask<Void, Void, Void>() {

				private List<Newspaper> total;
				private List<NewspaperFilter> filteredByParamsList = new ArrayList<>();
				private final String[] mainSections = mMainView != null ? mMainView.getMainSections() : null;

				@Override
				protected Void doInBackground(Void... params) {

					List<Service> services = mController.getServices();

					// total is filled only when the services hold exactly one newspaper;
					// isOpenPurchasePage then opens that title directly.
					if (!services.isEmpty() && GApp.sInstance.getNewspaperProvider().getNewspapersCount(services) == 1) {
						NewspaperFilter filter = new NewspaperFilter();
						filter.setServices(mController.getServices());
						total = GApp.sInstance.getNewspaperProvider().filter(filter);
					}
					// Filters list initialization with values from the intent extras.
					if (!TextUtils.isEmpty(cidParam) || !TextUtils.isEmpty(countryParam) || !TextUtils.isEmpty(languageIsoParam)
							|| !TextUtils.isEmpty(searchTextParam) || !TextUtils.isEmpty(categoryParam) || !TextUtils.isEmpty(publicationTypeParam)) {

						// Each step clones the last accepted filter and adds one criterion, so the
						// filters build on each other. Example: with country and category in the
						// default order, the first filter has the country and the second has
						// country plus category. A step whose criterion is missing or matches
						// nothing is dropped, and the next step clones from the last accepted one.
						String[] filterKeys = filteringSequence;
						if (filterKeys == null || filterKeys.length == 0) {
							filterKeys = new String[]{"issue_cid", "countrycode", "language_iso_code", "category", "publication_type", "search_text"};
						}

						// Initializing filters for search.
						for (String curFK : filterKeys) {
							NewspaperFilter curFilter;
							if (filteredByParamsList.isEmpty()) {
								curFilter = new NewspaperFilter();
								curFilter.setServices(mController.getServices());
								curFilter.columns = NewspaperDbAdapter.LOCALSTORE_COLUMNS;
							} else {
								curFilter = (NewspaperFilter) filteredByParamsList.get(filteredByParamsList.size() - 1).clone();
							}
							boolean initializeFilter = false;
							// Keys in the sequence that match no case leave initializeFilter false
							// and add nothing.
							switch (curFK) {
								case "issue_cid":
									curFilter.cid = cidParam;
									initializeFilter = !TextUtils.isEmpty(curFilter.cid);
									break;
								case "countrycode":
									if (!TextUtils.isEmpty(countryParam)) {
										// The trimmed code must resolve to a known Country; the
										// filter title becomes its name.
										curFilter.country = Country.getCountry(null, countryParam.trim());
										if (curFilter.country != null) {
											curFilter.title = curFilter.country.getName();
										}
									}
									initializeFilter = curFilter.country != null;
									break;
								case "language_iso_code":
									if (!TextUtils.isEmpty(languageIsoParam)) {
										curFilter.language = new Language("", languageIsoParam.trim());
										if (curFilter.language != null) {
											curFilter.title = curFilter.language.getName();
										}
									}
									initializeFilter = curFilter.language != null;
									break;
								case "category":
									if (!TextUtils.isEmpty(categoryParam)) {
										// The category is matched case-insensitively by name
										// against the categories of an unrestricted filter.
										List<Category> categoriesList = GApp.sInstance.getNewspaperProvider().getCategories(new NewspaperFilter());

										for (Category curCategory : categoriesList) {
											if (categoryParam.equalsIgnoreCase(curCategory.getName()) || categoryParam.equalsIgnoreCase(curCategory.getName())) {
												curFilter.category = curCategory;
												curFilter.title = curFilter.category.getDisplayName();
												break;
											}
										}

									}
									initializeFilter = curFilter.category != null;
									break;
								case "publication_type":
									// Only magazines or newspapers, in any case, are accepted; any
									// other value adds no filter.
									if (!TextUtils.isEmpty(publicationTypeParam)) {
										if (publicationTypeParam.equalsIgnoreCase("magazines")) {
											curFilter.type = Newspaper.NewspaperType.Magazine;
											curFilter.title = GApp.sInstance.getString(R.string.magazines);
											initializeFilter = true;
										} else if (publicationTypeParam.equalsIgnoreCase("newspapers")) {
											curFilter.type = Newspaper.NewspaperType.Newspaper;
											curFilter.title = GApp.sInstance.getString(R.string.newspapers);
											initializeFilter = true;
										}
									}
									break;
								case "search_text":
									curFilter.filterKeyword = searchTextParam;
									initializeFilter = !TextUtils.isEmpty(curFilter.filterKeyword);
									break;
							}
							// Each candidate costs one provider query on this worker thread and is
							// kept only if it matches at least one newspaper.
							if (initializeFilter && !GApp.sInstance.getNewspaperProvider().filter(curFilter).isEmpty()) {
								filteredByParamsList.add(curFilter);
							}
						}
					}

					// A parcelable filter from the intent replaces all filters built from the
					// separate extras, and is kept only if it matches something.
					if (actionFilter != null) {
						filteredByParamsList.clear();
						List<Newspaper> filteredList = GApp.sInstance.getNewspaperProvider().filter(actionFilter);

						if (!filteredList.isEmpty()) {
							filteredByParamsList.add(actionFilter);
						}
					}

					return null;
				}

				@Override
				protected void onPostExecute(Void aVoid) {

					if(isCancelled() || isFinishing()) {
						return;
					}
					try {

						// Each filter becomes a pushed page in order, giving a back stack that
						// follows the chain; keyword text is put into the search view with the
						// listener detached so it does not start another filter.
						if (!filteredByParamsList.isEmpty()) {
							// Apply the filters built from the intent extras.
							for (NewspaperFilter curFilter : filteredByParamsList) {
								if (!TextUtils.isEmpty(curFilter.filterKeyword) && mSearchView != null) {
									mSearchView.setOnQueryTextListener(null);
									mSearchView.setQuery(curFilter.filterKeyword, false);

									mSearchView.setIconified(false);
									mSearchView.clearFocus();

									mSearchView.setOnQueryTextListener(mQueryTextListener);
								}

								// Consecutive filters differ, so the one-second duplicate check in
								// onFilterChanged does not drop them.
								onFilterChanged(curFilter, !TextUtils.isEmpty(curFilter.cid));
							}
						} else if (isOpenPurchasePage(total)) {

							NewspaperFilter filter = new NewspaperFilter();
							filter.setServices(mController.getServices());
							filter.parentItem = total.get(0);

							onFilterChanged(filter, true);

						} else if (restoreState) {
							restoreState();
						} 
					} finally {
						saveState();
						setEmptyVisibility(View.GONE);
					}

				}
			};
			mReadNewspapersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}
	}

	/**
	 * Hook: by default a purchase page opens when the services hold exactly one newspaper.
	 */
	protected boolean isOpenPurchasePage(final List<Newspaper> total) {
		return total != null && total.size() == 1;
	}

	private boolean checkSingleSection(List<LocalStoreMainSectionsEnum> sections) {
		return sections.size() == 1
				&& GApp.sInstance.getNewspaperProvider().getNewspapersCount(mController.getServices()) > 1;
	}

	protected void restoreState() {
		// An empty setting keeps the current sState; unreadable JSON, or a missing Gson class,
		// falls back to an empty stack.
		String localstoreState = GApp.sInstance.getUserSettings().getCustom().getString("localstore_state", "");
		if (!TextUtils.isEmpty(localstoreState)) {
			try {
				Gson gson = new Gson();
				sState = gson.fromJson(localstoreState, LocalStoreState.class);
			} catch (Exception | NoClassDefFoundError e) {
				sState = new LocalStoreState();
			}
		}

		// create a list of views in the backstack
		for (LocalStoreDetailedListState state : sState.getStates()) {
			if (!TextUtils.isEmpty(state.filter.filterKeyword) && mSearchView != null) {
				mSearchView.setOnQueryTextListener(null);
				mSearchView.setQuery(state.filter.filterKeyword, false);
				mSearchView.setOnQueryTextListener(mQueryTextListener);
			}

			LocalStoreDetailedList storeDetailedList = createLocalStoreDetailedList(state);
			mViewFlipper.addView(storeDetailedList);
			mViewFlipper.showNext();
		}

		updateTitle();
	}

	/**
	 * Hook letting subclasses supply their own detailed-list page.
	 */
	protected LocalStoreDetailedList createLocalStoreDetailedList(final LocalStoreDetailedListState state) {
		return new LocalStoreDetailedList(LocalStore.this, mController, state);
	}

	private void saveState() {
		// Only detailed lists are recorded, in flipper order. The new object is assigned once it
		// is complete, and write failures are ignored.
		final LocalStoreState state = new LocalStoreState();

		for (int i = 0; i < mViewFlipper.getChildCount(); i++) {
			View view = mViewFlipper.getChildAt(i);

			if (view instanceof LocalStoreDetailedList) {

				state.add(((LocalStoreDetailedList) view).getState());
			}

		}
		sState = state;

		try {
			Gson gson = new Gson();
			GApp.sInstance.getUserSettings().getCustom().edit().putString("localstore_state", gson.toJson(sState)).apply();
		} catch (Exception | NoClassDefFoundError ignored) {}
	}


	/**
	 * Forward moves slide left and backward moves slide right; the animations are set before every
	 * show call.
	 */
	private void moveNext(boolean moveNext) {
		if (moveNext) {
			mViewFlipper.setInAnimation(this, R.anim.slide_left_in);
			mViewFlipper.setOutAnimation(this, R.anim.slide_left_out);
			mViewFlipper.showNext();
		} else {
			mViewFlipper.setInAnimation(this, R.anim.slide_right_in);
			mViewFlipper.setOutAnimation(this, R.anim.slide_right_out);
			mViewFlipper.showPrevious();
		}
	}


	@Override
	protected void onResume() {
		super.onResume();

		// With no services configured, the main page opens instead, receiving this intent's extras
		// plus next_activity_class_name naming this activity, and this activity finishes.
		if (ServiceManager.getServicesCount() == 0) {

			Intent page = GApp.sInstance.getPageController().getMain();


			if (getIntent().getExtras() != null && !getIntent().getExtras().isEmpty()) {
				page.putExtras(getIntent().getExtras());

				page.putExtra("next_activity_class_name", LocalStore.class.getName());
			}
			startActivity(page);
			finish();
		}

		// The library controller is attached on resume and detached in onPause and finish.
		createMyLibraryController();

		updateTitle();

		subscribeCatalog(true);
		refreshData();

		GApp.sInstance.getServiceReachability().addListener(this);
		runEmptyChecker();
		// start items refresh
		if (mReloadCatalogTimer != null) {
			mReloadCatalogTimer.cancel();
		}

		// Daemon timer thread: first run after 120000 ms and then every 120000 ms;
		// subscribeCatalog runs on that thread.
		mReloadCatalogTimer = new Timer("Reload Catalog", true);
		mReloadCatalogTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// periodically re-subscribe to the catalogs
				subscribeCatalog(true);
			}
		}, 120000, 120000);

		// Featured auto-scroll starts only when the hub is the only page.
		if (mViewFlipper.getChildCount() == 1
				&& (mViewFlipper.getCurrentView() instanceof LocalStoreMain)) {

			((LocalStoreMain) mViewFlipper.getCurrentView()).featuredStartAutoScroll(true);
		}

	}

	@Override
	protected void onStop() {
		if (mSmartPopupWindow != null) {
			mSmartPopupWindow.destroy();
			mSmartPopupWindow = null;
		}
		super.onStop();
	}

	@Override
	public void onFilterChanged(NewspaperFilter filter, boolean forceOrder) {
		// Keyword filters always go through. Other filters are dropped when the tap only took
		// focus away from the search field, as reported by hideKeyboard.
		if (!TextUtils.isEmpty(filter.filterKeyword)
				|| !hideKeyboard()) {

			// Duplicate guard: the same filter text within one second is ignored. Example: taps at
			// t and t+400 ms keep only the first; a tap at t+1000 ms is accepted.
			if (mLastFilter == null
					|| !mLastFilter.toString().equals(filter.toString())
					|| Math.abs(mLastFilterTime - System.currentTimeMillis()) >= 1000) {
				mLastFilter = (NewspaperFilter) filter.clone();
				mLastFilterTime = System.currentTimeMillis();
			} else {
				return;
			}

			resetState();

			// Nothing opens while the empty overlay is visible.
			if (mStoreEmptyView.getVisibility() != View.VISIBLE) {

				// The pushed page gets this clone with addSupplementCount set, not the caller's
				// object.
				NewspaperFilter clone = (NewspaperFilter) filter.clone();
				clone.addSupplementCount = true;

				// An item with no group items opens its order page, passing a service name only
				// when exactly one service is set, and an empty name otherwise. The stack is saved
				// first because a new activity starts.
				if (clone.parentItem != null && clone.parentItem.getGroupItems().isEmpty()) {
					saveState();

					Service service = (clone.getServices().size() == 1) ? clone.getServices().get(0) : null;

					Intent page = GApp.sInstance.getPageController().getNewOrder(clone.parentItem, service == null ? "" : service.getName());

					// In Recently mode, an issue already in the library and ready opens the reader
					// directly; otherwise the order page gets the latest issue date in yyyy-MM-dd
					// form.
					if (NewspaperFilter.Mode.Recently.equals(clone.mode) && clone.parentItem != null && clone.parentItem.latestIssueDate != null) {

						final MyLibraryItem item = GApp.sInstance.getMyLibraryCatalog().findItem(clone.parentItem.getCid(), clone.parentItem.latestIssueDate);

						if (item != null && item.isReady()) {
							item.setAsCurrent();
							page = GApp.sInstance.getPageController().getNewspaperView();
						} else {
							page.putExtra("new_order_date", (new SimpleDateFormat("yyyy-MM-dd")).format(clone.parentItem.latestIssueDate));
						}
					} else if (NewspaperFilter.Mode.LinkedServiceWithDates.equals(clone.mode) && clone.parentItem != null && clone.parentItem.latestIssueDate != null) {

						page.putExtra("new_order_date", (new SimpleDateFormat("yyyy-MM-dd")).format(clone.parentItem.latestIssueDate));

					}

					startActivity(page);
				} else if (clone.mode == NewspaperFilter.Mode.Downloaded || clone.mode == NewspaperFilter.Mode.PurchaseAdvices) {
					Intent page = GApp.sInstance.getPageController().getMyLibrary(clone.mode);
					startActivity(page);
				} else {
					addDetailedListView(clone, false);
				}
			}
		}

	}

	/**
	 * Sets maxCount to 0 and takes the sort order from user settings; a group parent puts its
	 * title into both group and title.
	 */
	private LocalStoreDetailedList addDetailedListView(final NewspaperFilter clone, boolean isRoot) {

		clone.maxCount = 0;
		clone.sort = GApp.sInstance.getUserSettings().getNewspaperSortType();

		if (clone.parentItem != null && clone.parentItem.isGroup()) {
			clone.group = clone.parentItem.getTitle();
			clone.title = clone.group;
		}

		LocalStoreDetailedListState localStoreDetailedListState = new LocalStoreDetailedListState(clone);
		localStoreDetailedListState.isRoot = isRoot;
		final LocalStoreDetailedList storeDetailedList = createLocalStoreDetailedList(localStoreDetailedListState);

		// The new page is appended as the last child, so the forward move right after shows it.
		mViewFlipper.addView(storeDetailedList);
		moveNext(true);
		updateTitle();

		// Tracking runs after the push so the reported path includes the new list's title.
		trackAction(clone);
		saveState();

		return storeDetailedList;
	}

	private final SearchView.OnQueryTextListener mQueryTextListener = new SearchView.OnQueryTextListener() {
		public boolean onQueryTextChange(String newText) {
			// Text equal to the last value is ignored, so repeated callbacks do nothing.
			if (!mLastSearchText.equals(newText)) {
				mLastSearchText = newText;

				NewspaperFilter filter = new NewspaperFilter(NewspaperFilter.Mode.All);
				filter.setServices(mController.getServices());
				filter.filterKeyword = newText;

				// Clearing the text while the hub holds exactly one text-only list on top returns
				// to the hub and hides the keyboard 200 ms later.
				if (TextUtils.isEmpty(filter.filterKeyword)
						&& mViewFlipper.getChildCount() == 2
						&& mViewFlipper.getCurrentView() instanceof LocalStoreDetailedList) {

					LocalStoreDetailedList storeDetailedList = (LocalStoreDetailedList) mViewFlipper.getCurrentView();
					if (moveToRootOnTextEmpty()
							&& storeDetailedList.getState().filter.isTextFilteredOnly()) {
						moveRoot();

						HandlerHolder.getHandler().postDelayed(new Runnable() {
							@Override
							public void run() {
								hideKeyboard();
							}
						}, 200);

						return true;

					}
				}

				applySearchFilter(filter);

				// Focus goes back to the search field after non-empty text, so typing can go on
				// after a page is pushed.
				if (!TextUtils.isEmpty(newText)) {
					mSearchView.requestFocus();
				}

			}
			return true;
		}

		public boolean onQueryTextSubmit(String query) {
			// Submitting runs the same change logic, then hides the keyboard and clears focus.
			boolean result = onQueryTextChange(query);
			if (mSearchView != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
				mSearchView.clearFocus();
			}
			return result;
		}
	};

	private void resetState() {
		// Saving persists whatever lists are currently in the flipper: saveState builds a new
		// LocalStoreState from the flipper and publishes it only once it is complete.
		saveState();
	}

	@Override
	public void showPrevious(int tabIndex) {
		// Trims every page above tabIndex + 1, then pops the top one. Example: with five pages and
		// tabIndex 1, cnt = 5 - 1 - 2 = 2 removals at index 2, then removeCurrentView leaves pages
		// 0 and 1 with page 1 shown.
		if (mViewFlipper.getChildCount() <= 1) {
			updateTitle();
		} else {
			if (tabIndex < (mViewFlipper.getChildCount() - 2)) {
				int cnt = (mViewFlipper.getChildCount() - tabIndex - 2);
				for (int i = 0; i < cnt; i++) {
					mViewFlipper.removeViewAt(tabIndex + 1);
				}
			}

			removeCurrentView();
		}
	}


	@Override
	public void onPushRefreshDone() {
		// Sets the read flag again; the extra is removed first so readExtraParams takes its normal
		// branch, and only while the hub is the only page.
		mCanReadExtraParams = true;
		if (getIntent().getBooleanExtra("reloadCatalog", false)) {
			getIntent().removeExtra("reloadCatalog");
			if (mViewFlipper.getChildCount() == 1) {
				readExtraParams();
			}
		}
	}

	private void trackAction(NewspaperFilter filter) {

		// Builds the path from the titles of the detailed lists. Example: lists titled A then B
		// are reported as /pressreader/localstore/A/B.
		StringBuilder path = new StringBuilder();
		path.append("localstore");

		for (int i = 0; i < mViewFlipper.getChildCount(); i++) {
			View view = mViewFlipper.getChildAt(i);
			if (view instanceof LocalStoreDetailedList) {
				path.append("/").append(((LocalStoreDetailedList) view).getTitle());
			}
		}

		GApp.sInstance.getAnalyticsTracker().pageView(String.format("/pressreader/%s", path));
	}

	protected void updateTitle() {
		// The hub hides the actions item and shows the downloaded item, and a detailed list does
		// the reverse; the items are null until the menu is created.
		View prev = mViewFlipper.getCurrentView();
		if (prev instanceof LocalStoreMain) {
			((LocalStoreMain) prev).updateTitle(this);
			if (mActionsMenuItem != null) {
				mActionsMenuItem.setVisible(false);
			}

			if (mDownloadedMenuItem != null) {
				setMenuItemVisibility(mDownloadedMenuItem, true);
			}

		} else if (prev instanceof LocalStoreDetailedList) {
			((LocalStoreDetailedList) prev).updateTitle();
			if (mActionsMenuItem != null) {
				mActionsMenuItem.setVisible(true);
			}
			if (mDownloadedMenuItem != null) {
				setMenuItemVisibility(mDownloadedMenuItem, false);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The actions item starts hidden because the hub is the first page shown.
		getMenuInflater().inflate(R.menu.local_store, menu);
		prepareSearch(menu);

		mDownloadedMenuItem = menu.findItem(R.id.menu_downloaded);
		setMenuItemVisibility(mDownloadedMenuItem, true);

		mActionsMenuItem = menu.findItem(R.id.menu_actions);
		mActionsMenuItem.setVisible(false);

		return super.onCreateOptionsMenu(menu);
	}

	protected void setMenuItemVisibility(MenuItem menuItem, boolean isVisible) {
		if (menuItem != null) {
			menuItem.setVisible(isVisible);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		if (item.getItemId() == R.id.menu_actions) {
			View cv = mViewFlipper.getCurrentView();
			if (cv instanceof LocalStoreDetailedList) {
				LocalStoreDetailedList storeDetailedList = (LocalStoreDetailedList) cv;
				storeDetailedList.showSettingsPopup(findViewById(R.id.menu_actions));
			}

			handled = true;

		} else if (item.getItemId() == R.id.menu_downloaded) {
			Intent page = GApp.sInstance.getPageController().getMyLibrary();
			startActivity(page);
		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		} else {
			return handled;
		}

	}


	/**
	 * hide_search hides the search view. Large tablets get it expanded, with a scaled maximum
	 * width and without focus, so the keyboard does not open on its own.
	 */
	private void prepareSearch(Menu menu) {
		MenuItem searchItem = menu.findItem(R.id.menu_search);
		mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);

		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().getBoolean("hide_search", false)) {
				mSearchView.setVisibility(View.GONE);
			}
		}

		if (GlobalConfiguration.isTablet() && GlobalConfiguration.SCREEN_SIZE > 3) {
			mSearchView.setIconifiedByDefault(false);
			mSearchView.setMaxWidth(GlobalConfiguration.getDimensionSize(250));
			mSearchView.clearFocus();
		}

		mSearchView.setQueryHint(GApp.sInstance.getString(R.string.search_local_store));
		mSearchView.setOnQueryTextListener(mQueryTextListener);
	}

	/**
	 * On the hub, or with an empty flipper, non-empty text opens a new list through
	 * onFilterChanged; on a detailed list the text narrows that list in place, and that includes
	 * empty text.
	 */
	private void applySearchFilter(NewspaperFilter filter) {
		View cv = mViewFlipper.getCurrentView();

		if (cv == null || cv instanceof LocalStoreMain) {

			if (!TextUtils.isEmpty(filter.filterKeyword)) {
				onFilterChanged(filter, true);
			}


		} else if (cv instanceof LocalStoreDetailedList) {
			LocalStoreDetailedList storeDetailedList = (LocalStoreDetailedList) cv;
			storeDetailedList.setSearchText(filter.filterKeyword);
		}

	}

	@Override
	protected void onPause() {

		// Undoes what onResume set up: library controller, reload timer, catalog and reachability
		// listeners. Then it pauses every page and saves the stack.
		mController.setMyLibraryController(null);

		if (mReloadCatalogTimer != null) {
			mReloadCatalogTimer.cancel();
			mReloadCatalogTimer = null;
		}

		subscribeCatalog(false);

		GApp.sInstance.getServiceReachability().removeListener(this);

		for (int i = 0; i < mViewFlipper.getChildCount(); i++) {
			LocalStoreListBase localStoreListBase = (LocalStoreListBase) mViewFlipper.getChildAt(i);
			localStoreListBase.onPause();
		}

		saveState();

		super.onPause();
	}


	@Override
	public void finish() {

		// Stops the timer and the tasks; a cancelled AsyncTask does not call onPostExecute, so
		// they cannot update the closing activity.
		mController.setMyLibraryController(null);

		if (mReloadCatalogTimer != null) {
			mReloadCatalogTimer.cancel();
			mReloadCatalogTimer = null;
		}

		if (mReadNewspapersTask != null) {
			mReadNewspapersTask.cancel(true);
			mReadNewspapersTask = null;
		}

		// remove all catalog listeners
		subscribeCatalog(false);

		if (mEmptyCheckerTask != null) {
			mEmptyCheckerTask.cancel(true);
			mEmptyCheckerTask = null;
		}

		super.finish();
	}

	private void subscribeCatalog(boolean flag) {
		// Covers every configured service, online or not.
		for (Service curService : ServiceManager.getServices()) {
			if (flag) {
				Catalog.addListener(curService, this);
			} else {
				Catalog.removeListener(curService, this);
			}
		}
	}

	/**
	 * Collected into a new list before dispatch; every flipper child must implement
	 * CatalogListener for the cast to succeed.
	 */
	private List<Catalog.CatalogListener> getCatalogListeners() {
		List<Catalog.CatalogListener> list = new ArrayList<Catalog.CatalogListener>();
		for (int i = 0; i < mViewFlipper.getChildCount(); i++) {
			list.add((Catalog.CatalogListener) mViewFlipper.getChildAt(i));
		}
		return list;
	}

	@Override
	public void onCatalogLoaded(final Catalog sender, final boolean reloaded, final List<Newspaper> newspapers) {

		// Moves to the UI thread, forwards the load to every page, then checks again whether the
		// store is empty.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				List<Catalog.CatalogListener> listeners = getCatalogListeners();
				for (Catalog.CatalogListener listener : listeners) {
					listener.onCatalogLoaded(sender, reloaded, newspapers);
				}

				runEmptyChecker();
			}
		});


	}

	@Override
	public void onCatalogReady(final Catalog sender, final List<Newspaper> newspapers) {
	}

	private void refreshData() {
		// refresh data
		boolean refreshOk = true;
		// Starts at index 1 because only the pages above the hub are checked against the current
		// services; if any of them fails, the stack is popped back to the hub.
		for (int i = 1; i < mViewFlipper.getChildCount(); i++) {
			LocalStoreListBase localStoreListBase = (LocalStoreListBase) mViewFlipper.getChildAt(i);

			if (!localStoreListBase.isValidService()) {
				refreshOk = false;
				break;
			}
		}

		// remove all views if services are changed
		if (!refreshOk) {
			while (mViewFlipper.getChildCount() > 1) {
				removeCurrentView();
			}
		}

		// Every remaining page, hub included, is then refreshed from top to bottom.
		for (int i = mViewFlipper.getChildCount() - 1; i >= 0; i--) {
			LocalStoreListBase localStoreListBase = (LocalStoreListBase) mViewFlipper.getChildAt(i);
			localStoreListBase.refreshData();
		}
	}


	@Override
	public void onReachableChanged() {
		// On the UI thread it subscribes again to the catalogs and checks again for online
		// services.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				subscribeCatalog(true);
				runEmptyChecker();
			}
		});

	}

	public ViewFlipper getViewFlipper() {
		return mViewFlipper;
	}

	@Override
	public void moveRoot() {
		// Each back press also saves the stack, so the saved state ends with no lists.
		while (getViewFlipper().getChildCount() > 1) {
			onBackPressed();
		}
	}

	private void createMyLibraryController() {
		// A library change refreshes every page; a data-set change updates only the page currently
		// shown.
		mController.setMyLibraryController(new MyLibraryController(LocalStore.this) {
			@Override
			protected void handleChange(boolean reload) {
				refreshData();
			}

			@Override
			protected void reload(boolean force, boolean animate) {
				// Not used in Store.
			}

			@Override
			protected void notifyDataSetChanged() {
				if (getViewFlipper().getCurrentView() instanceof LocalStoreMain) {
					((LocalStoreMain) getViewFlipper().getCurrentView()).notifyDataSetChanged();
				} else if (getViewFlipper().getCurrentView() instanceof LocalStoreDetailedList) {
					((LocalStoreDetailedList) getViewFlipper().getCurrentView()).refreshData();
				}
			}
		});
	}


}
