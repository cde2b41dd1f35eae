/*
 * Shows hotspot locations on a Google map next to a list, reloading clustered hotspot data from
 * the primary service each time the camera moves and redrawing markers and list rows from the
 * result. Camera changes call loadLocations, which cancels the running load, queries by visible
 * bounds, zoom, optional user location and search pattern, then replaces the markers and the rows
 * that HotspotAdapter reads. A submitted search goes through filterLocations, which asks the
 * server for bounds enclosing the matches and moves the camera, so the normal load then draws
 * them. Typing posts a delayed handler message that runs populateSuggestions, which builds the
 * SearchView dropdown from search history and matching locations. Marker taps, list taps and
 * suggestions share mLastHotSpot as the selection, and MapInfoWindowWrapper with
 * OnInfoWindowElemTouchListener makes parts of the drawn info window behave like buttons.
 */
package com.evsanor.pressreader.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.widget.SearchView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.evsanor.pressreader.android.core.JsonRequestHelper;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.search.SearchHeaderListItem;
import com.evsanor.pressreader.android.search.SearchListItem;
import com.evsanor.pressreader.android.search.SearchListItemListener;
import com.evsanor.pressreader.android.tooltips.ToolTipView;
import com.evsanor.pressreader.android.tooltips.ToolTipsDialog;
import com.evsanor.pressreader.android.view.FloatingActionButton;
import com.evsanor.pressreader.android.view.MapWrapperLayout;
import com.evsanor.pressreader.android.view.ViewUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class HotSpotMapActivity extends BaseDrawerActivity implements GoogleMap.OnMyLocationChangeListener {
	/**
	 * The what code of mHandler messages that trigger populateSuggestions; every sender removes a
	 * pending one first, so at most one is queued at a time.
	 */
	private static final int MSG_POPULATE_SUGGESTIONS = 1239932;
	/**
	 * Intent extra keys read by readParameters; the four bounds keys must all be present before
	 * the camera is fitted to them, and the search key is handled with or without them.
	 */
	public static final String PARAM_SOUTH_WEST_LAT = "southWestLat";
	public static final String PARAM_SOUTH_WEST_LGN = "southWestLng";
	public static final String PARAM_NORTH_EASY_LAT = "northEastLat";
	public static final String PARAM_NORTH_EAST_LNG = "northEastLng";
	public static final String PARAM_SEARCH = "search";

	/**
	 * The running suggestions fetch; populateSuggestions cancels it before starting a new one, and
	 * a cancelled task skips its onPostExecute work, so an older reply cannot replace the dropdown
	 * built from a newer query.
	 */
	private AsyncTask<Void, Void, ?> suggestionsTask;
	private SearchView mSearchView;
	private SearchView.SearchAutoComplete mAutoCompleteTextView;
	/**
	 * Latest device location from the map callback or the last known fix; null until the first
	 * fix, and that null state is what lets the first fix move the camera. It is also sent as
	 * myLat/myLng with every request and kept across recreation.
	 */
	private Location mLastMyLocation;
	private GoogleMap map;
	/**
	 * Top-level results of the last load, one entry per map marker; each entry stores the Marker
	 * it was drawn with so findHotSpotByMarker can map a marker back to its data.
	 */
	private List<HotSpotInfo> mHotSpots = null;
	/**
	 * Rows shown by HotspotAdapter, sorted by distance; this is the same list object as mHotSpots
	 * when no cluster holds extra locations, otherwise each cluster followed by its MoreLocations
	 * entries.
	 */
	private List<HotSpotInfo> mHotSpotListView = null;
	/**
	 * Sum of LocationsTotal over the clusters of the last reply, shown as the total in the list
	 * header; the background work of all three request tasks resets it to 0 before counting.
	 */
	private int mHotSpotsTotal;
	private ListView mListView;
	private View mListViewEmpty;
	private TextView mListview_header_text;
	/**
	 * Selected hotspot, highlighted in the list and reopened after a reload; it is matched with
	 * HotSpotInfo.equals on lat, lng and title, so the selection survives reloads that build new
	 * objects.
	 */
	private HotSpotInfo mLastHotSpot;
	private FloatingActionButton mListview_switch;
	/**
	 * In-layout container for the list panel; when the layout has no such view it is null and the
	 * list only lives in the drawer's secondary menu.
	 */
	private ViewGroup mListview_stub;
	/**
	 * Cleared when the activity starts with any extras, so the first location fix does not pull
	 * the camera away from the area readParameters chose.
	 */
	private boolean mShowUserLocation = true;
	/**
	 * Set by showMenu and cleared by hideMenu; the tooltip rules use it to decide which tips fit
	 * on small screens.
	 */
	private boolean mMenuDisplayed;
	private View mListview_container;
	private View mapView;
	private MapInfoWindowWrapper infoWindowWrapper;
	private MapWrapperLayout mapWrapperLayout;
	private ToolTipsDialog mToolTipsDialog;

	/**
	 * Shared by list rows and info-window wrappers; the clicked view's tag must hold a
	 * HotSpotInfo. It opens the dialer with the number filled in, and a failure such as no app
	 * handling the intent is only printed.
	 */
	View.OnClickListener phoneClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			HotSpotInfo hotspot = (HotSpotInfo) v.getTag();
			if (!TextUtils.isEmpty(hotspot.phone)) {
				try {
					Intent intent = new Intent(Intent.ACTION_DIAL,
							Uri.fromParts("tel", hotspot.phone, null));
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	View.OnClickListener urlClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			HotSpotInfo hotspot = (HotSpotInfo) v.getTag();
			String url = hotspot.url;
			if (!TextUtils.isEmpty(url)) {
				if (!url.startsWith("http")) {
					url = String.format("http://%s", url);
				}
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	/**
	 * Opens a maps directions link from the last known location to the hotspot; Locale.US keeps a
	 * dot as the decimal separator in the coordinates, and nothing happens until a location is
	 * known.
	 */
	View.OnClickListener directionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			HotSpotInfo hotspot = (HotSpotInfo) v.getTag();
			if (mLastMyLocation != null) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(String.format(Locale.US,
							"http://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s",
							mLastMyLocation.getLatitude(),
							mLastMyLocation.getLongitude(),
							hotspot.lat, hotspot.lng)));
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Created while the activity is constructed, so it runs its messages on the main thread; it is
	 * the single place where delayed suggestion requests are queued and dropped.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_POPULATE_SUGGESTIONS) {
				populateSuggestions();
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Submit drops any pending suggestion fetch and filters with the trimmed text; each text
	 * change reposts the message 1000 ms ahead, so typing four letters quickly fetches suggestions
	 * once, one second after the last letter.
	 */
	private SearchView.OnQueryTextListener mQueryTextListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextSubmit(String query) {
			mHandler.removeMessages(MSG_POPULATE_SUGGESTIONS);
			mSearchView.clearFocus();
			filterLocations(query.trim());
			return true;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			mHandler.removeMessages(MSG_POPULATE_SUGGESTIONS);
			mHandler.sendEmptyMessageDelayed(MSG_POPULATE_SUGGESTIONS, 1000);
			return true;
		}
	};
	/**
	 * Active filter sent as the pattern parameter by loadLocations; filterLocations compares new
	 * queries against it to skip repeats, and it is saved and restored with the instance state.
	 */
	private String mSearchPattern;
	/**
	 * Shared by filterLocations and loadLocations; each cancels the previous task before starting
	 * its own, and cancelled tasks skip their result, so only the most recently started load
	 * changes the map.
	 */
	private AsyncTask<Void, Void, ?> loadLocationsTask;

	/**
	 * Builds the screen: tooltips and the list panel are set up at once, while initMap and
	 * readParameters wait for the asynchronous map callback because both need the GoogleMap.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GApp.sInstance.getAnalyticsTracker().pageView("/pressreader/HotSpotMap");

		this.setTitle(R.string.hotspothub_title);

		setContentView(R.layout.hotspotmap_layout);

		// Any extras at all, not only the documented keys, turn off the jump to the user's
		// location.
		if (getIntent().getExtras() != null && !getIntent().getExtras().isEmpty()) {
			mShowUserLocation = false;
		}

		createTips();

		// Restoring the location first means a later location callback sees a non-null value and
		// does not move the camera again; the restored pattern is applied by the next
		// camera-driven load.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("mLastMyLocation"))
				mLastMyLocation = (Location) savedInstanceState.get("mLastMyLocation");
			if (savedInstanceState.containsKey("mSearchPattern"))
				mSearchPattern = savedInstanceState.getString("mSearchPattern");
		}

		initListView();

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.mapview);
		mapView = mapFragment.getView();
		// readParameters runs only after initMap because it animates the camera through the map
		// field set there.
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				initMap(googleMap);
				readParameters();
			}
		});

		// The help button is absent from some layouts, hence the null check before wiring it.
		View btnHotspotHelpAbout = findViewById(R.id.hotspotmap_help_about);
		if (btnHotspotHelpAbout != null) {
			btnHotspotHelpAbout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HotSpotMapActivity.this.startActivity(GApp.sInstance.getPageController().getHelpCenter("HotSpotMap"));
				}
			});
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A null location or pattern is stored as null and comes back as null, because onCreate
		// only checks that the key exists.
		outState.putParcelable("mLastMyLocation", mLastMyLocation);
		outState.putString("mSearchPattern", mSearchPattern);
	}

	/**
	 * Wires the SearchView so that every path that should show or hide suggestions goes through
	 * mHandler, and every path that changes the filter ends in filterLocations or loadLocations.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.hotspot_map, menu);

		MenuItem item = menu.findItem(R.id.menu_search);
		mSearchView = (androidx.appcompat.widget.SearchView) MenuItemCompat.getActionView(item);

		// On tablets with SCREEN_SIZE above 3 the search field stays expanded; clearing focus
		// keeps it from being the focused view when the menu appears.
		if (GlobalConfiguration.isTablet() && GlobalConfiguration.SCREEN_SIZE > 3) {
			mSearchView.setIconifiedByDefault(false);
			mSearchView.clearFocus();
		}
		// Shows a restored pattern without submitting it (false), so filterLocations is not run a
		// second time for the same query.
		if (!TextUtils.isEmpty(mSearchPattern)) {
			mSearchView.setQuery(mSearchPattern, false);
			mSearchView.setIconified(false);
			mSearchView.clearFocus();
		}
		mSearchView.setQueryHint(GApp.sInstance.getString(R.string.search_hotspots));
		mSearchView.setOnQueryTextListener(mQueryTextListener);
		// Closing the view keeps whatever text it still holds as the pattern and reloads the
		// current view; it reads map, so it relies on the map being ready.
		mSearchView.setOnCloseListener(new androidx.appcompat.widget.SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				mHandler.removeMessages(MSG_POPULATE_SUGGESTIONS);
				mSearchPattern = mSearchView.getQuery().toString();
				loadLocations(map.getCameraPosition());
				return false;
			}
		});
		// Opening the search icon with focus fetches suggestions at once instead of waiting for a
		// text change, so history shows before typing.
		mSearchView.setOnSearchClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.hasFocus()) {
					mHandler.sendEmptyMessage(MSG_POPULATE_SUGGESTIONS);
				}
			}
		});
		// Gaining focus fetches suggestions at once; losing it drops any pending fetch so the
		// dropdown does not reopen.
		mSearchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mHandler.sendEmptyMessage(MSG_POPULATE_SUGGESTIONS);
				} else {
					mHandler.removeMessages(MSG_POPULATE_SUGGESTIONS, null);
				}
			}
		});
		mAutoCompleteTextView = (SearchView.SearchAutoComplete) mSearchView
				.findViewById(R.id.search_src_text);
		// A threshold of 0 lets the dropdown show while the field is empty, which is when only
		// history rows are present.
		mAutoCompleteTextView.setThreshold(0);
		mAutoCompleteTextView.setOnFocusChangeListener(
				new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							mHandler.sendEmptyMessage(MSG_POPULATE_SUGGESTIONS);
						} else {
							mHandler.removeMessages(MSG_POPULATE_SUGGESTIONS,
									null);
						}
					}
				});
		// The close button always clears the pattern and reloads the current view; with empty text
		// it collapses a view that is iconified by default, otherwise it clears the text, keeps
		// focus and forces the keyboard open for a new query.
		mSearchView.findViewById(R.id.search_close_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mSearchPattern = null;
						mHandler.removeMessages(MSG_POPULATE_SUGGESTIONS);
						if (TextUtils.isEmpty(mSearchView.getQuery())) {
							if (mSearchView.isIconfiedByDefault()) {
								mSearchView.clearFocus();
								mSearchView.setIconified(true);
							}
						} else {
							mSearchView.setQuery(null, true);
							mSearchView.requestFocus();
							((InputMethodManager) getSystemService(
									Context.INPUT_METHOD_SERVICE))
									.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
						}
						loadLocations(map.getCameraPosition());
					}
				});
		// The dropdown rows are prebuilt views, so a tap is handled by fetching the view at that
		// position and calling its second click listener; returning true tells SearchView the tap
		// was handled.
		mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

			@Override
			public boolean onSuggestionSelect(int position) {
				return false;
			}

			@Override
			public boolean onSuggestionClick(int position) {
				Adapter adapter = mSearchView.getSuggestionsAdapter();
				// The position is checked against the current adapter because the adapter is
				// replaced on every populateSuggestions result.
				if (adapter!=null && adapter.getCount()>position && position>=0) {
					View views = adapter.getView(position, null, null);
					if (views != null) {
						// Only enabled views implementing SearchListItemListener act on a tap; any
						// other view falls through to false.
						if (views.isEnabled() && views instanceof SearchListItemListener) {
							View.OnClickListener onClickListener2 = ((SearchListItemListener) views).getOnClickListener2();
							onClickListener2.onClick(views);
							return true;
						}
					}
				}
				return false;
			}
		});


		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onPause() {
		// Drops a pending suggestion fetch so none starts while the activity is paused.
		mHandler.removeMessages(MSG_POPULATE_SUGGESTIONS);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Clears the list and markers and detaches the location listener so the map no longer
		// calls back into this activity.
		if (mHotSpots != null)
			mHotSpots.clear();
		if (map != null) {
			map.clear();
			map.setOnMyLocationChangeListener(null);
		}
		super.onDestroy();
	}


	/**
	 * Configures the map once it is ready; there is no explicit first load here, since every
	 * camera change, including moves made by readLastKnowLocation or readParameters, calls
	 * loadLocations.
	 */
	private void initMap(GoogleMap googleMap) {
		map = googleMap;

		enableMyLocation();
		map.setOnMyLocationChangeListener(this);

		final UiSettings uiSettings = map.getUiSettings();
		// The map's own zoom and location buttons are off; the layout's mapview_mylocation button
		// replaces the latter.
		uiSettings.setZoomControlsEnabled(false);
		uiSettings.setMyLocationButtonEnabled(false);

		map.setInfoWindowAdapter(new HotspotInfoWindowAdapter());
		// Tapping empty map clears the selection and refreshes the list so no row stays
		// highlighted.
		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				mLastHotSpot = null;
				notifyDataSetChanged();
			}
		});
		// Selects the hotspot behind the tapped marker; returning false keeps the map's default
		// reaction of centering and opening the info window.
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				mLastHotSpot = findHotSpotByMarker(marker);
				notifyDataSetChanged();
				return false;
			}
		});
		// Each camera change restarts the load, and loadLocations cancels the previous task, so a
		// quick series of pans leaves only the last one's result on screen.
		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				loadLocations(cameraPosition);
			}
		});

		readLastKnowLocation();

		mapWrapperLayout = (MapWrapperLayout) findViewById(R.id.map_relative_layout);
		mapWrapperLayout.init(map, GlobalConfiguration.getDimensionSize(39));

		// A single info-window view is inflated once and refilled for every marker by
		// MapInfoWindowWrapper.
		View infoWindowInstance = getLayoutInflater().inflate(R.layout.hotspotmap_infowindow, null);
		infoWindowWrapper = new MapInfoWindowWrapper(infoWindowInstance);

		// The location button asks for permission on each tap and moves the camera only when a
		// location is already known.
		findViewById(R.id.mapview_mylocation).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				askLocationPermission();
				if (mLastMyLocation != null)
					moveToPosition(mLastMyLocation);
			}
		});

		// The permission result comes back through onPermissionsResult, which enables the location
		// layer and reads the last fix.
		askLocationPermission();

	}

	/**
	 * askPermission is inherited; both location permissions are requested together, and
	 * onPermissionsResult waits for both keys.
	 */
	private void askLocationPermission() {
		askPermission(new String[]{"android.permission.ACCESS_COARSE_LOCATION",
				"android.permission.ACCESS_FINE_LOCATION"});
	}

	/**
	 * Either location permission is enough to show the blue dot; the map null check covers a
	 * permission result that arrives before the map is ready.
	 */
	private void enableMyLocation() {
		if (map != null && (GApp.sInstance.hasPermission("android.permission.ACCESS_COARSE_LOCATION") ||
				GApp.sInstance.hasPermission("android.permission.ACCESS_FINE_LOCATION"))) {
			map.setMyLocationEnabled(true);
		}
	}

	/**
	 * Reads the cached fix of the best enabled provider (getBestProvider with true only returns
	 * enabled ones); the camera moves only for the first fix and only when no extras were given,
	 * and any error, including a permission failure, is printed and ignored.
	 */
	private void readLastKnowLocation() {
		if (GApp.sInstance.hasPermission("android.permission.ACCESS_COARSE_LOCATION") ||
				GApp.sInstance.hasPermission("android.permission.ACCESS_FINE_LOCATION")) {
			try {
				LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				if (lm != null) {
					String provider = lm
							.getBestProvider(new Criteria(), true);
					if (!TextUtils.isEmpty(provider)) {
						Location loc = lm.getLastKnownLocation(provider);
						if (loc != null) {
							if (mLastMyLocation == null && mShowUserLocation) {
								// move only if this is first location update
								moveToPosition(loc);
							}
							mLastMyLocation = loc;
						}
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Acts only when both permissions appear in the result table, whatever their values;
	 * enableMyLocation and readLastKnowLocation then check the real permission state themselves.
	 */
	@Override
	protected void onPermissionsResult(Hashtable<String, Integer> grantResults) {
		if (grantResults.containsKey("android.permission.ACCESS_COARSE_LOCATION") &&
		grantResults.containsKey("android.permission.ACCESS_FINE_LOCATION")) {
			enableMyLocation();
			readLastKnowLocation();
		}
	}

	/**
	 * Builds the list panel detached, at 320 scaled units wide, and then places it either in the
	 * layout's stub or in the drawer's secondary menu, unlocking the drawer on the end side for
	 * the latter.
	 */
	private void initListView() {
		mListview_container = LayoutInflater.from(this).inflate(R.layout.hotspotmap_menu, null);
		mListview_container.setLayoutParams(new android.view.ViewGroup.LayoutParams(GlobalConfiguration.getDimensionSize(320),
				ViewGroup.LayoutParams.MATCH_PARENT));

		mListView = (ListView) mListview_container.findViewById(R.id.listview);
		mListViewEmpty = mListview_container.findViewById(R.id.listview_emptyview);
		View listViewHeader = LayoutInflater.from(this).inflate(R.layout.hotspotmap_listview_header, null);
		mListview_header_text = (TextView) listViewHeader.findViewById(R.id.listview_header_text);
		// Adding the header before setAdapter makes the ListView wrap HotspotAdapter in a
		// HeaderViewListAdapter, which notifyDataSetChanged and the tooltip code unwrap to reach
		// HotspotAdapter.
		mListView.addHeaderView(listViewHeader);

		mListView.setAdapter(new HotspotAdapter());

		mListview_stub = (ViewGroup) findViewById(R.id.listview_stub);
		mListview_switch = (FloatingActionButton) findViewById(R.id.listview_switch);
		// The switch hides the panel when it is open in either place, the drawer or the stub, and
		// shows it otherwise.
		mListview_switch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getDrawerLayout().isDrawerOpen(Gravity.RIGHT)
						|| (mListview_stub != null && mListview_stub.getVisibility() == View.VISIBLE))
					hideMenu();
				else
					showMenu();
			}
		});

		if (mListview_stub != null) {
			mListview_stub.addView(mListview_container);
		} else {
			getSecondaryMenuContainer().addView(mListview_container);
			getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
		}
	}

	/**
	 * Does nothing before the map is ready or when the query equals the current pattern. An empty
	 * query reloads the current view without a filter; any other asks the server for bounds
	 * enclosing the matches and moves the camera there, after which the camera change reloads
	 * markers with the new pattern.
	 */
	private void filterLocations(String query) {
		if (map != null && !query.equals(mSearchPattern)) {
			mSearchPattern = query;

			if (TextUtils.isEmpty(mSearchPattern)) {
				loadLocations(map.getCameraPosition());
			} else {
				if (loadLocationsTask != null) {
					loadLocationsTask.cancel(true);
				}
				// The map's maximum zoom, truncated to an int, is sent as the zoomLevel parameter
				// of the bounds search.
				final int zoomLevel = (int) map.getMaxZoomLevel();
				loadLocationsTask = new AsyncTask<Void, Void, LatLngBounds>() {
					HotSpotInfo closestHotSpot;

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
					}

					@Override
					protected LatLngBounds doInBackground(Void... params) {
						String params2 = null;
						try {
							params2 = String.format("zoomLevel=%s&pattern=%s", zoomLevel,
									URLEncoder.encode(mSearchPattern, "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						if (mLastMyLocation != null) {
							params2 += String.format("&myLat=%s&myLng=%s", mLastMyLocation.getLatitude(),
									mLastMyLocation.getLongitude());
						}
						JsonObject object = new JsonRequestHelper("SponsorshipManager/SearchHotZoneClustersWithBounds")
								.setRequestParams(params2)
								.sendRequest(ServiceManager.getPrimaryService())
								.getAsJsonObject();
						// Any zero corner in the reply is treated as no result; a null return
						// makes onPostExecute reload the current view with the pattern applied.
						if (object != null && !isCancelled()) {
							mHotSpotsTotal = 0;

							if (object.getAsJsonPrimitive("NELat").getAsDouble() == 0.0 ||
									object.getAsJsonPrimitive("NELng").getAsDouble() == 0.0 ||
									object.getAsJsonPrimitive("SWLat").getAsDouble() == 0.0 ||
									object.getAsJsonPrimitive("SWLng").getAsDouble() == 0.0) {
								return null;
							}
							JsonArray jsonArray = object.getAsJsonArray("Locations");
							if (jsonArray != null && jsonArray.size() > 0) {
								// Tracks the nearest match by distance; ties keep the earlier
								// entry because the comparison is strict.
								for (int i = 0; i < jsonArray.size(); i++) {
									HotSpotInfo hotSpotInfo = new HotSpotInfo(jsonArray.get(i).getAsJsonObject());
									if (closestHotSpot == null ||
											hotSpotInfo.distance < closestHotSpot.distance) {
										closestHotSpot = hotSpotInfo;
									}
								}
							}
							return new LatLngBounds(new LatLng(object.getAsJsonPrimitive("SWLat").getAsDouble(), object.getAsJsonPrimitive("SWLng").getAsDouble()),
									new LatLng(object.getAsJsonPrimitive("NELat").getAsDouble(), object.getAsJsonPrimitive("NELng").getAsDouble()));
						}
						return null;
					}

					@Override
					protected void onPostExecute(LatLngBounds latLngBounds) {
						if (! isCancelled()) {
							if (latLngBounds != null) {
								final int GLOBE_WIDTH = 256; // a constant in Google's map projection
								double west = latLngBounds.southwest.longitude;
								double east = latLngBounds.northeast.longitude;
								// Longitudinal span of the bounds, wrapped across the date line:
								// west 170 and east -170 give -340, plus 360 makes 20 degrees.
								double angle = east - west;
								if (angle < 0) {
									angle += 360;
								}
								// Zoom at which the span fills the map width, since each zoom step
								// doubles the world width in pixels: a 1024 px wide map and a 90
								// degree span give 1024*360/90/256 = 16, log2 of 16 is 4, so zoom
								// 4.
								double expectedZoom = Math.floor(
										Math.log(mapView.getWidth() * 360 / angle / GLOBE_WIDTH) / Math.log(2.0));
								// If fitting the bounds needs a zoom above the minimum, the camera
								// fits them with padding; otherwise the matches are spread too
								// wide, so the camera centres at minimum zoom on the user when
								// inside the bounds, else on the nearest match.
								if (expectedZoom > map.getMinZoomLevel()) {
									map.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, GlobalConfiguration.getDimensionSize(40)));
								} else {
									// map were not allowed to decrease zoom below min
									if (mLastMyLocation != null && latLngBounds.contains(
											new LatLng(mLastMyLocation.getLatitude(),
													mLastMyLocation.getLongitude()))) {
										CameraPosition cameraPosition = new CameraPosition.Builder()
												.target(new LatLng(mLastMyLocation.getLatitude(), mLastMyLocation.getLongitude()))
												.zoom(map.getMinZoomLevel()).build();
										map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
									} else if (closestHotSpot != null) {
										// closestHotSpot is set only when the response has at
										// least one location; an empty Locations array leaves it
										// null, and the camera is not moved.
										CameraPosition cameraPosition = new CameraPosition.Builder()
												.target(new LatLng(closestHotSpot.lat, closestHotSpot.lng))
												.zoom(map.getMinZoomLevel()).build();
										map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
									}
								}
							} else {
								// A failed request or zero bounds still refreshes the current
								// view, which applies the new pattern.
								loadLocations(map.getCameraPosition());
							}
						}
					}
				};
				// The thread pool lets this run alongside the suggestions and clear-history tasks
				// instead of queueing behind them on the serial executor.
				loadLocationsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	/**
	 * Cancels any running load, then captures zoom and the visible region on the main thread,
	 * because map objects may only be read there; the background task only uses these captured
	 * values.
	 */
	private void loadLocations(CameraPosition cameraPosition) {
		if (loadLocationsTask != null) {
			loadLocationsTask.cancel(true);
		}
		final float zoom = cameraPosition.zoom;
		final Projection projection = map.getProjection();
		final VisibleRegion visibleRegion = projection.getVisibleRegion();

		loadLocationsTask = new AsyncTask<Void, Void, List<List<HotSpotInfo>>>() {
			// Builds the cluster query from the captured bounds and zoom, adding the user position
			// when known and the pattern only when non-empty.
			private JsonElement doRequest(double ne_lat, double ne_lng, double sw_lat, double sw_lng) {
				String params = String.format("zoomLevel=%s&northEastLat=%s&northEastLng=%s&southWestLat=%s&southWestLng=%s",
						(int) zoom, ne_lat, ne_lng, sw_lat, sw_lng);
				if (mLastMyLocation != null) {
					params += String.format("&myLat=%s&myLng=%s", mLastMyLocation.getLatitude(),
							mLastMyLocation.getLongitude());
				}
				if (!TextUtils.isEmpty(mSearchPattern)) {
					try {
						params += String.format("&pattern=%s", URLEncoder.encode(mSearchPattern, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				return new JsonRequestHelper("SponsorshipManager/SearchHotZoneClusters")
						.setRequestParams(params)
						.sendRequest(ServiceManager.getPrimaryService());
			}

			@Override
			protected List<List<HotSpotInfo>> doInBackground(Void... params) {
				JsonElement jsonObject = doRequest(
						visibleRegion.latLngBounds.northeast.latitude,
						visibleRegion.latLngBounds.northeast.longitude,
						visibleRegion.latLngBounds.southwest.latitude,
						visibleRegion.latLngBounds.southwest.longitude);
				// A null reply, a cancelled task or an empty array all fall through to a null
				// result.
				if (jsonObject != null && !isCancelled()) {
					mHotSpotsTotal = 0;
					JsonArray jsonArray = jsonObject.getAsJsonArray();
					if (jsonArray != null && jsonArray.size() > 0) {
						int total = jsonArray.size();
						// Index 0 holds the list drawn as markers and index 1 the rows for the
						// list view.
						List<List<HotSpotInfo>> retval = new ArrayList<>(2);
						List<HotSpotInfo> hotspot_map = new ArrayList<>(total);
						retval.add(hotspot_map);
						for (int i = 0; i < total; i++) {
							HotSpotInfo hotSpotInfo = new HotSpotInfo(jsonArray.get(i).getAsJsonObject());
							mHotSpotsTotal += hotSpotInfo.totalLocations;
							hotspot_map.add(hotSpotInfo);
						}
						// When the sum of LocationsTotal equals the cluster count, for example
						// three clusters of 1, the same list serves both; with totals 1 and 4 over
						// two clusters the sum is 5, so each cluster is followed by its
						// MoreLocations entries.
						if (mHotSpotsTotal != total) {
							// some clusters have many hotspots, and we need to show 'em all
							List<HotSpotInfo> hotspot_list = new ArrayList<>(mHotSpotsTotal);
							for(HotSpotInfo holder: hotspot_map) {
								hotspot_list.add(holder);
								if (holder.moreLocations != null) {
									hotspot_list.addAll(holder.moreLocations);
								}
							}
							retval.add(hotspot_list);
						} else {
							retval.add(hotspot_map);
						}
						// Rows are sorted nearest first; when both indexes share one list this
						// also reorders the markers, so marker index i equals row index i.
						Collections.sort(retval.get(1), new Comparator<HotSpotInfo>() {
							@Override
							public int compare(HotSpotInfo lhs, HotSpotInfo rhs) {
								return lhs.distance < rhs.distance ? -1
										: (lhs.distance == rhs.distance ? 0 : 1);
							}
						});
						return retval;
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(List<List<HotSpotInfo>> newhotpost) {
				// A cancelled task leaves the current markers and lists untouched.
				if (!isCancelled()) {
					if (mHotSpots != null)
						mHotSpots.clear();
					// All markers are removed before the new ones are added; with a null result
					// mHotSpots has just been cleared, so the empty branch below runs.
					map.clear();
					if (newhotpost != null) {
						mHotSpots = newhotpost.get(0);
						mHotSpotListView = newhotpost.get(1);
					}

					notifyDataSetChanged();

					boolean empty = (mHotSpots == null || mHotSpots.size() == 0);

					if (empty) {
						mListView.setVisibility(View.GONE);
						mListViewEmpty.setVisibility(View.VISIBLE);
						// reset selection
						mLastHotSpot = null;
					} else {
						// The header is formatted from the number of rows shown and
						// mHotSpotsTotal.
						mListview_header_text.setText(GApp.sInstance.getString(R.string.showing_count_total,
								mHotSpotListView.size(),
								mHotSpotsTotal));
						mListView.setVisibility(View.VISIBLE);
						mListViewEmpty.setVisibility(View.GONE);

						// Each top-level entry gets a marker, stored back on the entry for reverse
						// lookup; the previous selection is found by equals and gets its info
						// window reopened and its row scrolled to.
						for (int i = 0; i < mHotSpots.size(); i++) {
							HotSpotInfo hotSpotInfo = mHotSpots.get(i);
							hotSpotInfo.setMarker(map.addMarker(hotSpotInfo.getMarkerOptions()));
							if (hotSpotInfo.equals(mLastHotSpot)) {
								hotSpotInfo.getMarker().showInfoWindow();
								mListView.smoothScrollToPosition(i);
							}
						}
					}
				}
			}
		};
		loadLocationsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Needs the map for its zoom; cancels the previous fetch, then asks fts/GetHistory for history
	 * and, only when the query is non-empty, SearchHotZoneLocations for matching locations, five
	 * rows each, before rebuilding the dropdown.
	 */
	private void populateSuggestions() {
		if (suggestionsTask != null) {
			suggestionsTask.cancel(true);
		}
		if (map!=null) {
			final int zoomLevel = (int) map.getMaxZoomLevel();
			suggestionsTask = new AsyncTask<Void, Void, List<HotSpotInfo>>() {
				// The query text is read in onPreExecute on the main thread because the background
				// method must not touch the SearchView.
				private String searchPattern;

				// History strings for this task only; onPostExecute reads them after the
				// background work filled them.
				List<String> mHistory = new ArrayList<>(5);

				@Override
				protected void onPreExecute() {
					searchPattern = mSearchView.getQuery().toString();
				}

				@Override
				protected List<HotSpotInfo> doInBackground(Void... params) {
					String params2 = null;
					try {
						params2 = String.format("SearchArea=%s&pattern=%s&rowCount=%s", 2,
								URLEncoder.encode(searchPattern, "UTF-8"), 5);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					JsonElement jsonObject = new JsonRequestHelper("fts/GetHistory")
							.setRequestParams(params2)
							.sendRequest(ServiceManager.getPrimaryService());
					if (jsonObject != null && !isCancelled()) {
						mHotSpotsTotal = 0;
						JsonArray jsonArray = jsonObject.getAsJsonArray();
						if (jsonArray != null) {
							for (int i = 0; i < jsonArray.size(); i++) {
								mHistory.add(jsonArray.get(i).getAsString());
							}
						}
					}

					// Skips the location search when the task was cancelled after the history
					// request.
					if (isCancelled())
						return null;

					if (!TextUtils.isEmpty(searchPattern)) {
						params2 = null;
						try {
							params2 = String.format("zoomLevel=%s&pattern=%s&rowCount=%s", zoomLevel,
									URLEncoder.encode(searchPattern, "UTF-8"), 5);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						if (mLastMyLocation != null)
							params2 += String.format("&myLat=%s&myLng=%s", mLastMyLocation.getLatitude(),
									mLastMyLocation.getLongitude());
						jsonObject = new JsonRequestHelper("SponsorshipManager/SearchHotZoneLocations")
								.setRequestParams(params2)
								.sendRequest(ServiceManager.getPrimaryService());
						if (jsonObject != null && !isCancelled()) {
							mHotSpotsTotal = 0;
							JsonArray jsonArray = jsonObject.getAsJsonArray();
							if (jsonArray != null) {
								int total = jsonArray.size();
								List<HotSpotInfo> hotspot_map = new ArrayList<>(total);
								for (int i = 0; i < total; i++) {
									HotSpotInfo hotSpotInfo = new HotSpotInfo(jsonArray.get(i).getAsJsonObject());
									mHotSpotsTotal += hotSpotInfo.totalLocations;
									hotspot_map.add(hotSpotInfo);
								}
								// Matches are sorted nearest first so the closest appears at the
								// top of the dropdown.
								Collections.sort(hotspot_map, new Comparator<HotSpotInfo>() {
									@Override
									public int compare(HotSpotInfo lhs, HotSpotInfo rhs) {
										return lhs.distance < rhs.distance ? -1
												: (lhs.distance == rhs.distance ? 0 : 1);
									}
								});
								return hotspot_map;
							}
						}
					}
					return null;
				}

				// Builds the dropdown rows in order: a history header and its items, a hotspots
				// header and its matches, then a clear-history link only when history exists. Two
				// history entries and three matches give 1+2+1+3+1 = 8 views.
				@Override
				protected void onPostExecute(List<HotSpotInfo> newhotpost) {
					if (!isCancelled()) {
						final List<View> views = new ArrayList<>();
						if (mHistory.size() > 0) {
							SearchHeaderListItem header = new SearchHeaderListItem(HotSpotMapActivity.this, null);
							header.txtTitle.setText(getString(R.string.history));
							views.add(header);
							for (int i = 0 ; i < mHistory.size(); i++) {
								SearchListItem itemView = new SearchListItem(HotSpotMapActivity.this, null);
								views.add(itemView);
								final String item = mHistory.get(i);
								itemView.txtTitle.setText(item);
								// A history row puts its text in the field without submitting,
								// then filters directly so the query runs once.
								itemView.setOnClickListener2(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mSearchView.setQuery(item, false);
										mSearchView.clearFocus();
										filterLocations(item);
									}
								});
							}
						}
						if (newhotpost != null && newhotpost.size() > 0) {
							SearchHeaderListItem header = new SearchHeaderListItem(HotSpotMapActivity.this, null);
							header.txtTitle.setText(getString(R.string.hotspots));
							views.add(header);
							for (int i = 0 ; i < newhotpost.size(); i++) {
								SearchListItem itemView = new SearchListItem(HotSpotMapActivity.this, null);
								views.add(itemView);
								final HotSpotInfo item = newhotpost.get(i);
								itemView.txtTitle.setText(item.title);
								// A match row shows that hotspot on the map, either opening its
								// marker or zooming to its coordinates.
								itemView.setOnClickListener2(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										showHotSpotMarker(item);
										mSearchView.clearFocus();
									}
								});
							}
						}
						if (mHistory.size() > 0) {
							SearchListItem itemView = new SearchListItem(HotSpotMapActivity.this, null);
							views.add(itemView);
							itemView.txtTitle.setTextAppearance(HotSpotMapActivity.this, R.style.search_links);
							itemView.txtTitle.setText(getString(R.string.clear_history));
							itemView.setOnClickListener2(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										clearHistory();
									}
							});
						}

						// The cursor only supplies one _ID row per prebuilt view, so the adapter
						// count equals the view count.
						MatrixCursor cursor = new MatrixCursor(new String[] { BaseColumns._ID });
						for (int i = 0 ; i < views.size() ; i++) {
							cursor.addRow(new Object[] {String.valueOf(i)});
						}
						// getView is overridden to hand back the prebuilt views by position, so
						// newView and bindView are never used for display.
						mSearchView.setSuggestionsAdapter(new CursorAdapter(HotSpotMapActivity.this, cursor) {
							@Override
							public View newView(Context context, Cursor cursor, ViewGroup parent) {
								return null;
							}

							@Override
							public void bindView(View view, Context context, Cursor cursor) {
							}

							@Override
							public View getView(int position, View convertView, ViewGroup parent) {
								return views.get(position);
							}
						});

						// The dropdown opens only when there are rows and the field still has
						// focus, so a reply that arrives after focus left does not reopen it.
						if (views.size()>0 && mSearchView.hasFocus()) {
							mAutoCompleteTextView.showDropDown();
						} else {
							mAutoCompleteTextView.dismissDropDown();
						}

					}
				}
			};
			suggestionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Removes the server-side history for search area 2, then rebuilds the suggestions so the
	 * dropdown matches what the server now returns.
	 */
	private void clearHistory() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {

				new JsonRequestHelper("fts/RemoveHistory")
						.setRequestParams("SearchArea=2")
						.sendRequest(ServiceManager.getPrimaryService());
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				populateSuggestions();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Unwraps the HeaderViewListAdapter to refresh HotspotAdapter, and reschedules the tooltips
	 * 2000 ms later; runOnUiThread runs at once when already on the main thread.
	 */
	private void notifyDataSetChanged() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((BaseAdapter)((HeaderViewListAdapter) mListView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
				mToolTipsDialog.showDelayed(2000);
			}
		});
	}

	/**
	 * When the panel sits visible in the stub it is hidden there and moved into the drawer, with
	 * the drawer unlocked and the info view hidden; otherwise the drawer is closed.
	 */
	private void hideMenu() {
		mMenuDisplayed = false;
		if (mListview_stub != null && mListview_stub.getVisibility() == View.VISIBLE) {
			mListview_stub.setVisibility(View.GONE);
			getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
			// move to secondary menu
			((ViewGroup) mListview_container.getParent()).removeView(mListview_container);
			getSecondaryMenuContainer().addView(mListview_container);
			findViewById(R.id.mapview_info).setVisibility(View.GONE);
			mListview_switch.setIconDrawable(R.drawable.mm_shrink);
		} else
			getDrawerLayout().closeDrawer(Gravity.END);
	}

	/**
	 * The reverse of hideMenu: a hidden stub gets the container back and is shown, otherwise the
	 * drawer opens; the tooltips are rescheduled either way.
	 */
	private void showMenu() {
		mMenuDisplayed = true;
		if (mListview_stub != null && mListview_stub.getVisibility() == View.GONE) {
			mListview_stub.setVisibility(View.VISIBLE);
			// move added menu view to listview_stub
			((ViewGroup) mListview_container.getParent()).removeView(mListview_container);
			mListview_stub.addView(mListview_container);
			// disable to prevent menu opening by swipe gesture
			getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
			findViewById(R.id.mapview_info).setVisibility(View.VISIBLE);
			mListview_switch.setIconDrawable(R.drawable.mm_expand);
		} else
			getDrawerLayout().openDrawer(Gravity.END);

		mToolTipsDialog.showDelayed(1000);
	}

	/**
	 * Always records the new fix; only the first one moves the camera, and only when the activity
	 * was not opened with extras.
	 */
	@Override
	public void onMyLocationChange(Location location) {
		if (mLastMyLocation == null && mShowUserLocation) {
			// move only if this is first location update
			moveToPosition(location);
		}
		mLastMyLocation = location;
	}

	/**
	 * Centres the camera on the location at a fixed zoom of 10.
	 */
	private void moveToPosition(Location location) {
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(new LatLng(location.getLatitude(), location.getLongitude()))
				.zoom(10f).build();
		map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}

	/**
	 * An entry with a marker comes from the current load: it is selected, its info window opens,
	 * the camera pans there, and a drawer-hosted list is closed. Entries without a marker, such as
	 * search matches or MoreLocations rows, zoom to maximum at their coordinates, and the camera
	 * change then loads markers there.
	 */
	private void showHotSpotMarker(HotSpotInfo hotSpotInfo) {
		if (hotSpotInfo.getMarker() != null) {
			mLastHotSpot = hotSpotInfo;
			notifyDataSetChanged();
			hotSpotInfo.getMarker().showInfoWindow();
			map.animateCamera(CameraUpdateFactory.newLatLng(
					hotSpotInfo.getMarker().getPosition()));
			if (mListview_stub == null || mListview_stub.getVisibility() == View.GONE)
				hideMenu();
		} else {
			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(new LatLng(hotSpotInfo.lat, hotSpotInfo.lng))
					.zoom(map.getMaxZoomLevel()).build();
			map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}
	}

	/**
	 * Turns a view inside the info window into a button: a press swaps its background and calls
	 * showInfoWindow so the window is redrawn with the new look, and a release confirms the click
	 * 150 ms later.
	 */
	private abstract class OnInfoWindowElemTouchListener implements View.OnTouchListener {
		private final View view;
		private final Drawable bgDrawableNormal;
		private final Drawable bgDrawablePressed;
		private final Handler handler = new Handler();
		private Marker marker;
		private boolean pressed = false;

		public OnInfoWindowElemTouchListener(View view, Drawable bgDrawableNormal, Drawable bgDrawablePressed) {
			this.view = view;
			this.bgDrawableNormal = bgDrawableNormal;
			this.bgDrawablePressed = bgDrawablePressed;
			view.setOnTouchListener(this);
		}

		public void setMarker(Marker marker) {
			this.marker = marker;
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View vv, MotionEvent event) {
			// Touches inside the view's bounds drive the press state; any touch outside ends the
			// press, so sliding off cancels the click.
			if (0 <= event.getX() && event.getX() <= view.getWidth() && 0 <= event.getY() && event.getY() <= view.getHeight()) {
				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						startPress();
						break;
					case MotionEvent.ACTION_CANCEL:
						endPress();
						break;
					case MotionEvent.ACTION_UP:
						// The click is confirmed after 150 ms so the pressed look is drawn first;
						// a touch that leaves the view or is cancelled in that time removes the
						// pending confirm.
						handler.postDelayed(confirmClickRunnable, 150);
						break;
					default:
						// Other actions inside the view, such as moves, are not consumed.
						return false;
				}
			} else {
				// If the touch goes outside of the view's area
				// (like when moving finger out of the pressed button)
				// just release the press
				endPress();
			}
			return true;
		}

		/**
		 * Does nothing while already pressed, and drops any pending confirm from an earlier
		 * release.
		 */
		private void startPress() {
			if (!pressed) {
				pressed = true;
				handler.removeCallbacks(confirmClickRunnable);
				// setBackground needs API 16; older versions use setBackgroundDrawable.
				if (Build.VERSION.SDK_INT < 16)
					view.setBackgroundDrawable(bgDrawablePressed);
				else
					view.setBackground(bgDrawablePressed);
				if (marker != null)
					marker.showInfoWindow();
			}
		}

		/**
		 * Returns true only when a press was active, which lets confirmClickRunnable fire the
		 * click at most once per press.
		 */
		private boolean endPress() {
			if (pressed) {
				this.pressed = false;
				handler.removeCallbacks(confirmClickRunnable);
				if (Build.VERSION.SDK_INT < 16)
					view.setBackgroundDrawable(bgDrawableNormal);
				else
					view.setBackground(bgDrawableNormal);
				if (marker != null)
					marker.showInfoWindow();
				return true;
			} else
				return false;
		}

		private final Runnable confirmClickRunnable = new Runnable() {
			public void run() {
				if (endPress()) {
					onClickConfirmed(view, marker);
				}
			}
		};

		/**
		 * This is called after a successful click
		 */
		protected abstract void onClickConfirmed(View v, Marker marker);
	}


	/**
	 * Closes the window, clears the selection and fits the camera to the cluster's bounds with
	 * padding; the camera change then reloads at a closer zoom.
	 */
	private void showMoreClicked(HotSpotInfo hotspot) {
		hotspot.getMarker().hideInfoWindow();
		mLastHotSpot = null;
		map.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(hotspot.sw, hotspot.ne),
				GlobalConfiguration.getDimensionSize(40)));
	}

	/**
	 * Linear scan of the current markers; returns null when the marker does not belong to the last
	 * load.
	 */
	private HotSpotInfo findHotSpotByMarker(Marker marker) {
		for(HotSpotInfo hotSpotInfo :mHotSpots) {
			if (marker.equals(hotSpotInfo.getMarker()))
				return hotSpotInfo;
		}
		return null;
	}

	/**
	 * One cluster or single location built from the server's JSON, with its bounds, display
	 * fields, marker options and extra locations.
	 */
	private class HotSpotInfo {
		private String id;
		/**
		 * Cluster bounds; for an entry that only has Lat and Lng both corners are the same point.
		 */
		private LatLng ne;
		private LatLng sw;
		private double lat;
		private double lng;
		private String address;
		private String description;
		/**
		 * Distance from the reply, 0 when absent; list rows and the info window hide the distance
		 * when it is not above 0.
		 */
		private long distance;
		private String title;
		private String url;
		private String phone;
		private boolean enabled;
		private boolean restricted;
		/**
		 * Count from LocationsTotal, 0 when absent; above 1 it selects the multi-location pin and
		 * shows the more-locations link.
		 */
		private int totalLocations;
		/**
		 * Extra locations from MoreLocations, built with the no-argument constructor, so they have
		 * no bounds, marker or marker options.
		 */
		private List<HotSpotInfo> moreLocations;

		/**
		 * Takes bounds from the NE/SW keys when present, else from Lat/Lng; reads the location
		 * fields from a nested LocationInfo object or from the object itself; then reads the total
		 * and the extra locations.
		 */
		private HotSpotInfo(JsonObject jsonObject) {

			JsonPrimitive ne_lat;
			if ((ne_lat = jsonObject.getAsJsonPrimitive("NELat")) != null && !ne_lat.isJsonNull()) {
				ne = new LatLng(jsonObject.getAsJsonPrimitive("NELat").getAsDouble(), jsonObject.getAsJsonPrimitive("NELng").getAsDouble());
				sw = new LatLng(jsonObject.getAsJsonPrimitive("SWLat").getAsDouble(), jsonObject.getAsJsonPrimitive("SWLng").getAsDouble());
			} else if ((ne_lat = jsonObject.getAsJsonPrimitive("Lat")) != null && !ne_lat.isJsonNull()) {
				ne = new LatLng(ne_lat.getAsDouble(), jsonObject.getAsJsonPrimitive("Lng").getAsDouble());
				sw = new LatLng(jsonObject.getAsJsonPrimitive("Lat").getAsDouble(), jsonObject.getAsJsonPrimitive("Lng").getAsDouble());
			}
			JsonObject json_hotzonelocation;
			if ((json_hotzonelocation = jsonObject.getAsJsonObject("LocationInfo")) == null) {
				// no nested location info, the fields are on the object itself
				json_hotzonelocation = jsonObject;
			}
			parseLocationInfo(json_hotzonelocation);

			JsonPrimitive locationsTotal;
			if ((locationsTotal = jsonObject.getAsJsonPrimitive("LocationsTotal")) != null && !locationsTotal.isJsonNull()) {
				this.totalLocations = locationsTotal.getAsInt();
			}
			JsonArray moreLocationsJson = jsonObject.getAsJsonArray("MoreLocations");
			if (moreLocationsJson != null && moreLocationsJson.size()>0) {
				moreLocations = new ArrayList<>(moreLocationsJson.size());
				for(int i=0 ; i<moreLocationsJson.size() ; i++) {
					HotSpotInfo info = new HotSpotInfo();
					info.parseLocationInfo(moreLocationsJson.get(i).getAsJsonObject());
					moreLocations.add(info);
				}
			}

			// Marker options are built last because the pin icon depends on enabled, restricted
			// and totalLocations parsed above.
			mMarkerOptions = new MarkerOptions()
					.title(title)
					.icon(BitmapDescriptorFactory.fromResource(getHospotPinResource()))
					.position(new LatLng(lat, lng));
		}

		private HotSpotInfo() {
		}

		/**
		 * Lat, Lng, Enable, Restricted, Id and Title must be present; the optional keys must also
		 * exist, possibly as JSON null, because get returns null for a missing key.
		 */
		private void parseLocationInfo(JsonObject json_hotzonelocation) {
			lat = json_hotzonelocation.getAsJsonPrimitive("Lat").getAsDouble();
			lng = json_hotzonelocation.getAsJsonPrimitive("Lng").getAsDouble();

			if (!json_hotzonelocation.get("Address").isJsonNull()) {
				address = json_hotzonelocation.getAsJsonPrimitive("Address").getAsString();
			}

			if (!json_hotzonelocation.get("Description").isJsonNull()) {
				description = json_hotzonelocation.getAsJsonPrimitive("Description").getAsString();
			}

			if (!json_hotzonelocation.get("Distance").isJsonNull()) {
				distance = json_hotzonelocation.getAsJsonPrimitive("Distance").getAsLong();
			}

			enabled = json_hotzonelocation.getAsJsonPrimitive("Enable").getAsBoolean();
			restricted = json_hotzonelocation.getAsJsonPrimitive("Restricted").getAsBoolean();

			id = json_hotzonelocation.getAsJsonPrimitive("Id").getAsString();

			title = json_hotzonelocation.getAsJsonPrimitive("Title").getAsString();

			if (!json_hotzonelocation.get("Phone").isJsonNull()) {
				phone = json_hotzonelocation.getAsJsonPrimitive("Phone").getAsString();
			}

			if (!json_hotzonelocation.get("Url").isJsonNull()) {
				url = json_hotzonelocation.getAsJsonPrimitive("Url").getAsString();
			}
		}

		/**
		 * Disabled entries ignore restricted; enabled entries pick restricted or on, each in a
		 * single or multi form. Enabled, unrestricted with totalLocations 3 gives mm_hotspots_on,
		 * while 0 or 1 gives mm_hotspot_on.
		 */
		private int getHospotPinResource() {
			return enabled ?
					(restricted ?
							(totalLocations > 1 ? R.drawable.mm_hotspots_restricted : R.drawable.mm_hotspot_restricted)
							: (totalLocations > 1 ? R.drawable.mm_hotspots_on : R.drawable.mm_hotspot_on)
					) :
					(totalLocations > 1 ? R.drawable.mm_hotspots_off : R.drawable.mm_hotspot_off);
		}

		private MarkerOptions mMarkerOptions;
		private MarkerOptions getMarkerOptions() {
			return mMarkerOptions;
		}

		private Marker mMarker;

		private Marker getMarker() {
			return mMarker;
		}

		private void setMarker(Marker marker) {
			mMarker = marker;
		}


		/**
		 * Two entries are equal when lat, lng and title match; Double.compare treats NaN as equal
		 * to itself and 0.0 as different from -0.0.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			HotSpotInfo that = (HotSpotInfo) o;

			if (Double.compare(that.lat, lat) != 0) return false;
			if (Double.compare(that.lng, lng) != 0) return false;
			return title != null ? title.equals(that.title) : that.title == null;

		}
	}

	/**
	 * Serves the rows of mHotSpotListView, with a count of 0 before the first load.
	 */
	private class HotspotAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mHotSpotListView == null ? 0 : mHotSpotListView.size();
		}

		@Override
		public Object getItem(int position) {
			return mHotSpotListView.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled rows keep the previous hotspot's state, so every field, visibility, tag and
			// listener is set again below.
			if (convertView==null) {
				convertView = getLayoutInflater().inflate(R.layout.hotspotmap_listview_item, null);
			}

			final HotSpotInfo hotspot = (HotSpotInfo) getItem(position);

			final ImageView icon = (ImageView) convertView.findViewById(R.id.status_icon);
			TextView title = (TextView) convertView.findViewById(R.id.title);
			TextView address = (TextView) convertView.findViewById(R.id.address);
			final TextView contact = (TextView) convertView.findViewById(R.id.contact);
			final TextView url = (TextView) convertView.findViewById(R.id.url);
			final TextView distance = (TextView) convertView.findViewById(R.id.distance);
			final TextView description = (TextView) convertView.findViewById(R.id.description);
			final TextView description_text = (TextView) convertView.findViewById(R.id.description_text);
			final View description_text_container = convertView.findViewById(R.id.description_text_container);
			final View panel_1 = convertView.findViewById(R.id.panel_1);

			// The status icon is tinted by state: inactive when disabled, restricted or active
			// otherwise.
			icon.setColorFilter(getResources().getColor(
					hotspot.enabled ? (hotspot.restricted ? R.color.hotspot_restricted : R.color.hotspot_active) : R.color.hotspot_inactive),
					PorterDuff.Mode.SRC_ATOP);
			title.setText(hotspot.title);
			address.setText(hotspot.address);
			address.setVisibility(TextUtils.isEmpty(hotspot.address) ? View.GONE : View.VISIBLE);

			contact.setText(hotspot.phone);
			contact.setVisibility(TextUtils.isEmpty(hotspot.phone) ? View.GONE : View.VISIBLE);
			contact.setTag(hotspot);
			contact.setOnClickListener(phoneClickListener);

			url.setText(hotspot.url);
			url.setVisibility(TextUtils.isEmpty(hotspot.url) ? View.GONE : View.VISIBLE);
			url.setTag(hotspot);
			url.setOnClickListener(urlClickListener);

			distance.setText(getString(R.string.hotspotmap_distance, hotspot.distance));
			distance.setVisibility(hotspot.distance > 0 ? View.VISIBLE : View.GONE);
			distance.setTag(hotspot);
			distance.setOnClickListener(directionClickListener);

			description_text.setText(hotspot.description);
			// The description text starts collapsed on every bind and is toggled by tapping the
			// description label.
			description_text_container.setVisibility(View.GONE);
			description.setVisibility(TextUtils.isEmpty(hotspot.description) ? View.GONE : View.VISIBLE);
			// The panel is hidden only when neither distance nor description is visible.
			panel_1.setVisibility(distance.getVisibility() != View.VISIBLE && description.getVisibility() != View.VISIBLE ?
					View.GONE : View.VISIBLE);

			description.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (description_text_container.getVisibility() == View.VISIBLE)
						description_text_container.setVisibility(View.GONE);
					else
						description_text_container.setVisibility(View.VISIBLE);
				}
			});

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showHotSpotMarker(hotspot);
				}
			});

			// Clearing the background on other rows removes a highlight a recycled row may still
			// carry.
			if (hotspot.equals(mLastHotSpot))
				convertView.setBackgroundColor(getResources().getColor(R.color.grey_2));
			else
				convertView.setBackgroundDrawable(null);

			return convertView;
		}
	}

	/**
	 * Returns the whole custom window from getInfoWindow, so getInfoContents is never used; the
	 * shared view is filled for this marker and handed to mapWrapperLayout together with the
	 * marker.
	 */
	private class HotspotInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
		@Override
		public View getInfoWindow(Marker marker) {
			infoWindowWrapper.setMarker(marker);
			mapWrapperLayout.setMarkerWithInfoWindow(marker, infoWindowWrapper.getInfoWindow());
			return infoWindowWrapper.getInfoWindow();
		}

		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}

	}

	/**
	 * Holds the single info-window view and its children, with a touch wrapper for each clickable
	 * part; setMarker refills them for the marker being shown.
	 */
	private class MapInfoWindowWrapper {
		private View instance;
		private ImageView icon;
		private TextView title;
		private TextView address;
		private TextView contact;
		private TextView url;
		private TextView distance;
		private TextView description;
		private TextView description_text;
		private View description_text_container;
		private View panel_1;
		private TextView more;

		private OnInfoWindowElemTouchListener moreListenerWrapper;
		private OnInfoWindowElemTouchListener contactListenerWrapper;
		private OnInfoWindowElemTouchListener urlListenerWrapper;
		private OnInfoWindowElemTouchListener directionListenerWrapper;
		private OnInfoWindowElemTouchListener descriptionListenerWrapper;

		public MapInfoWindowWrapper(View v) {
			instance = v;
			icon = (ImageView) v.findViewById(R.id.status_icon);
			title = (TextView) v.findViewById(R.id.title);
			address = (TextView) v.findViewById(R.id.address);
			contact = (TextView) v.findViewById(R.id.contact);
			url = (TextView) v.findViewById(R.id.url);
			distance = (TextView) v.findViewById(R.id.distance);
			description = (TextView) v.findViewById(R.id.description);
			description_text = (TextView) v.findViewById(R.id.description_text);
			description_text_container = v.findViewById(R.id.description_text_container);
			panel_1 = v.findViewById(R.id.panel_1);
			more = (TextView) v.findViewById(R.id.more);

			Drawable normal = getResources().getDrawable(R.drawable.abc_btn_default_mtrl_shape);
			Drawable pressed = getResources().getDrawable(R.drawable.abc_btn_default_mtrl_shape);
			// The pressed copy is tinted with the main green colour to mark the pressed state.
			DrawableCompat.setTint(pressed, getResources().getColor(R.color.pressreader_main_green));

			moreListenerWrapper = new OnInfoWindowElemTouchListener(more, normal, pressed) {
				@Override
				protected void onClickConfirmed(View v, Marker marker) {
					showMoreClicked(findHotSpotByMarker(marker));
				}
			};

			// A null normal background clears the view's background once the press ends.
			contactListenerWrapper = new OnInfoWindowElemTouchListener(contact,
					null,
					getResources().getDrawable(R.drawable.abc_list_selector_background_transition_holo_dark)) {
				@Override
				protected void onClickConfirmed(View v, Marker marker) {
					phoneClickListener.onClick(v);
				}
			};

			urlListenerWrapper = new OnInfoWindowElemTouchListener(url,
					null,
					getResources().getDrawable(R.drawable.abc_list_selector_background_transition_holo_dark)) {
				@Override
				protected void onClickConfirmed(View v, Marker marker) {
					urlClickListener.onClick(v);
				}
			};

			directionListenerWrapper = new OnInfoWindowElemTouchListener(distance,
					getResources().getDrawable(R.drawable.hotspotmap_distance_bg_dark),
					getResources().getDrawable(R.drawable.hotspotmap_distance_bg_dark_pressed)) {
				@Override
				protected void onClickConfirmed(View v, Marker marker) {
					directionClickListener.onClick(v);
				}
			};

			// The description tag records which hotspot's text is expanded, so setMarker keeps it
			// open only for that hotspot; showInfoWindow redraws the window with the change.
			descriptionListenerWrapper = new OnInfoWindowElemTouchListener(description,
					null, getResources().getDrawable(R.drawable.abc_list_selector_background_transition_holo_dark)) {
				@Override
				protected void onClickConfirmed(View v, Marker marker) {
					if (description_text_container.getVisibility() == View.VISIBLE) {
						description_text_container.setVisibility(View.GONE);
						description.setTag(null);
					} else {
						description_text_container.setVisibility(View.VISIBLE);
						description.setTag(findHotSpotByMarker(marker));
					}
					marker.showInfoWindow();
				}
			};
		}

		public View getInfoWindow() {
			return instance;
		}

		/**
		 * Mirrors a list row for the marker's hotspot, except that the icon tint only tells
		 * enabled from disabled; it requires the marker to belong to the current load.
		 */
		public void setMarker(Marker marker) {
			HotSpotInfo hotspot = findHotSpotByMarker(marker);
			icon.setColorFilter(getResources().getColor(
					hotspot.enabled ? R.color.hotspot_active : R.color.hotspot_inactive),
					PorterDuff.Mode.SRC_ATOP);
			title.setText(hotspot.title);
			address.setText(hotspot.address);
			address.setVisibility(TextUtils.isEmpty(hotspot.address) ? View.GONE : View.VISIBLE);

			contact.setText(hotspot.phone);
			contact.setTag(hotspot);
			contact.setVisibility(TextUtils.isEmpty(hotspot.phone) ? View.GONE : View.VISIBLE);

			url.setText(hotspot.url);
			url.setTag(hotspot);
			url.setVisibility(TextUtils.isEmpty(hotspot.url) ? View.GONE : View.VISIBLE);

			distance.setText(getString(R.string.hotspotmap_distance, hotspot.distance));
			distance.setVisibility(hotspot.distance > 0 ? View.VISIBLE : View.GONE);
			distance.setTag(hotspot);

			description_text.setText(hotspot.description);
			// Stays expanded only if it already was and the expansion belongs to this same
			// hotspot.
			description_text_container.setVisibility(description_text_container.getVisibility() == View.VISIBLE &&
					hotspot.equals(description.getTag()) ? View.VISIBLE : View.GONE);
			description.setVisibility(TextUtils.isEmpty(hotspot.description) ? View.GONE : View.VISIBLE);

			panel_1.setVisibility(distance.getVisibility() != View.VISIBLE && description.getVisibility() != View.VISIBLE ?
					View.GONE : View.VISIBLE);

			// The count passed is totalLocations minus one, for example 4 gives 3, and the link
			// only shows when totalLocations is above 1.
			more.setText(getString(R.string.hotspotmap_more_locations, hotspot.totalLocations - 1));
			more.setVisibility(hotspot.totalLocations > 1 ? View.VISIBLE : View.GONE);

			// Each wrapper gets the current marker so its click reaches the right hotspot and
			// redraws the right window.
			moreListenerWrapper.setMarker(marker);
			contactListenerWrapper.setMarker(marker);
			urlListenerWrapper.setMarker(marker);
			directionListenerWrapper.setMarker(marker);
			descriptionListenerWrapper.setMarker(marker);
		}
	}

	/**
	 * Runs when the map is ready and on each new intent. Full bounds fit the camera with padding.
	 * A search with bounds only sets the pattern, which the load caused by the camera move
	 * applies; without bounds filterLocations finds the area. Both paths set mSearchPattern, which
	 * onCreateOptionsMenu shows when the menu is built later.
	 */
	private void readParameters() {
		if (getIntent().getExtras() != null && !getIntent().getExtras().isEmpty()) {
			mShowUserLocation = false;
			try {
				LatLngBounds latLngBounds = null;
				if (getIntent().getExtras().containsKey(PARAM_SOUTH_WEST_LAT) &&
						getIntent().getExtras().containsKey(PARAM_SOUTH_WEST_LGN) &&
						getIntent().getExtras().containsKey(PARAM_NORTH_EASY_LAT) &&
						getIntent().getExtras().containsKey(PARAM_NORTH_EAST_LNG)) {
					latLngBounds = new LatLngBounds(new LatLng(getIntent().getExtras().getDouble(PARAM_SOUTH_WEST_LAT),
							getIntent().getExtras().getDouble(PARAM_SOUTH_WEST_LGN)),
							new LatLng(getIntent().getExtras().getDouble(PARAM_NORTH_EASY_LAT),
									getIntent().getExtras().getDouble(PARAM_NORTH_EAST_LNG)));
					map.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, GlobalConfiguration.getDimensionSize(40)));
				}
				String search;
				if (!TextUtils.isEmpty(search = getIntent().getExtras().getString(PARAM_SEARCH))) {
					if (mSearchView != null) {
						mSearchView.setQuery(search, false);
					}
					if (latLngBounds != null) mSearchPattern = search;
					if (latLngBounds == null) {
						filterLocations(search);
					}
				}
			} finally {
				// mark as read
				getIntent().putExtras(new Bundle());
			}
		}
	}
	/**
	 * Replaces the stored intent first so readParameters reads the new extras.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		readParameters();
	}

	/**
	 * Subclasses ToolTipsDialog: prepareTips picks which tip keys apply, configureTips places the
	 * tip views, and canShowTips decides whether any may appear now.
	 */
	private void createTips() {
		mToolTipsDialog = new ToolTipsDialog(this,
				LayoutInflater.from(this).inflate(R.layout.tooltip_hotspot_map, null)) {

			@Override
			protected void onClickView() {
				super.onClickView();
				showDelayed(2000);
			}

			@Override
			protected void prepareTips() {
				// Tips are only prepared with a network connection; loadTips fills mTipsSettings
				// for the listed keys.
				if (NetworkConnectionManager.isNetworkAvailable()) {
					GApp.sInstance.getUserSettings().loadTips(mTipsSettings,
							new String[]{"hotspot_map_general",
							"hotspot_map_list_header",
							"hotspot_map_distance",
							"hotspot_map_current_location"});
					// On screens with SCREEN_SIZE of 3 or less, when the general tip is included
					// the set is loaded again without the distance key.
					if (mTipsSettings.contains("hotspot_map_general") && GlobalConfiguration.SCREEN_SIZE <= 3) {
						mTipsSettings.clear();
						GApp.sInstance.getUserSettings().loadTips(mTipsSettings,
								new String[]{"hotspot_map_general",
								"hotspot_map_current_location",
								"hotspot_map_list_header"}
						);
					}
					ListAdapter adapter = mListView.getAdapter();
					if (adapter instanceof HeaderViewListAdapter)
						adapter = ((HeaderViewListAdapter)adapter).getWrappedAdapter();
					// No rows means no tips at all; when the first row has no distance the
					// distance tip is dropped, since its target is hidden.
					if (adapter == null || adapter.isEmpty()) {
						mTipsSettings.clear();
					} else {
						HotSpotInfo hotspot = (HotSpotInfo) adapter.getItem(0);
						if (hotspot.distance <= 0) {
							mTipsSettings.remove("hotspot_map_distance");
						}
					}
					// On small screens a closed list drops the list tips, and an open list drops
					// the location tip.
					if (GlobalConfiguration.SCREEN_SIZE <= 3) {
						if (!mMenuDisplayed) {
							mTipsSettings.remove("hotspot_map_list_header");
							mTipsSettings.remove("hotspot_map_distance");
						} else {
							mTipsSettings.remove("hotspot_map_current_location");
						}
					}
					// The header tip and the distance tip never show together; the header tip
					// wins.
					if (mTipsSettings.contains("hotspot_map_list_header")
							&& mTipsSettings.contains("hotspot_map_distance")) {
						mTipsSettings.remove("hotspot_map_distance");
					}
				}
			}

			@Override
			protected void configureTips(final View view) {
				// Top offset for the list tips: the action bar height minus 5 times DPI pixels.
				int actionbarHeight = (int) (HotSpotMapActivity.this.getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material) - 5 * GlobalConfiguration.DPI);

				List<Rect> excludeLocations = new ArrayList<>();
				Rect rect = new Rect();
				Rect pos = new Rect();
				ToolTipView tipsGeneral = (ToolTipView) view.findViewById(R.id.tipsGeneral);
				ToolTipView tipsListHeader = (ToolTipView) view.findViewById(R.id.tipsListHeader);
				ToolTipView tipsDistance = (ToolTipView) view.findViewById(R.id.tipsDistance);
				ToolTipView tipsLocation = (ToolTipView) view.findViewById(GlobalConfiguration.SCREEN_SIZE > 3 ? R.id.tipsLocation : R.id.tipsLocationBottom);
				ToolTipView tipsList = (ToolTipView) view.findViewById(R.id.tipsList);
				tipsListHeader.setVisibility(View.GONE);
				tipsDistance.setVisibility(View.GONE);
				tipsList.setVisibility(View.GONE);

				WindowManager windowManager = (WindowManager) HotSpotMapActivity.this.getSystemService(WINDOW_SERVICE);
				Display display = windowManager.getDefaultDisplay();
				DisplayMetrics outMetrics = new DisplayMetrics();
				display.getMetrics(outMetrics);

				// In landscape with SCREEN_SIZE above 3 the list tips are pinned to the right,
				// offset by the list's measured width; in portrait, or at SCREEN_SIZE exactly 3,
				// the width is taken as 0.
				if (GlobalConfiguration.SCREEN_SIZE >= 3) {
					int listview_width = mListView.getMeasuredWidth();
					if (outMetrics.widthPixels <= outMetrics.heightPixels || GlobalConfiguration.SCREEN_SIZE <= 3) {
						listview_width = 0;
					}
					((RelativeLayout.LayoutParams) tipsListHeader.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] =
							listview_width > 0 ? RelativeLayout.TRUE : 0;
					((RelativeLayout.LayoutParams) tipsDistance.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] =
							listview_width > 0 ? RelativeLayout.TRUE : 0;

					tipsListHeader.getTextView().setText(R.string.hotspots_listheader);
					tipsListHeader.setArrowVisibility(false, false, true, false);
					((RelativeLayout.LayoutParams) tipsListHeader.getLayoutParams()).topMargin = actionbarHeight;
					((RelativeLayout.LayoutParams) tipsListHeader.getLayoutParams()).rightMargin = listview_width;
					tipsListHeader.setVisibility(mTipsSettings.contains("hotspot_map_list_header") ? View.VISIBLE : View.GONE);

					tipsDistance.getTextView().setText(R.string.hotspots_distance);
					tipsDistance.setArrowVisibility(false, false, true, false);
					((RelativeLayout.LayoutParams) tipsDistance.getLayoutParams()).topMargin = actionbarHeight
							+ tipsListHeader.getMeasuredHeight() + GlobalConfiguration.getDimensionSize(10);
					((RelativeLayout.LayoutParams) tipsDistance.getLayoutParams()).rightMargin = listview_width;
					tipsDistance.setVisibility(mTipsSettings.contains("hotspot_map_distance") ? View.VISIBLE : View.GONE);
				} else {
					// Smaller screens use a single list tip, showing the header text when both
					// keys are present.
					if (mTipsSettings.contains("hotspot_map_list_header")) {
						tipsList.getTextView().setText(R.string.hotspots_listheader);
					} else if (mTipsSettings.contains("hotspot_map_distance")) {
						tipsList.getTextView().setText(R.string.hotspots_distance);
					}
					((RelativeLayout.LayoutParams) tipsList.getLayoutParams()).topMargin = GlobalConfiguration.getDimensionSize(200);
					tipsList.setArrowVisibility(false, true, false, false, 3);
					tipsList.setVisibility(mTipsSettings.contains("hotspot_map_list_header") ||
							mTipsSettings.contains("hotspot_map_distance") ? View.VISIBLE : View.GONE);
				}

				tipsGeneral.getTextView().setText(GApp.sInstance.getString(R.string.hotspots_general, GApp.sInstance.getString(R.string.app_name)));
				tipsGeneral.setVisibility(mTipsSettings.contains("hotspot_map_general") ? View.VISIBLE : View.GONE);

				tipsLocation.getTextView().setText(R.string.hotspots_current_location);
				// Large screens place the location tip next to the location button; smaller ones
				// use the bottom variant with its arrow set.
				if (GlobalConfiguration.SCREEN_SIZE > 3) {
					ViewUtils.getViewAbsLocation(HotSpotMapActivity.this.findViewById(R.id.mapview_mylocation), rect, pos);
					tipsLocation.locate(excludeLocations, rect, pos,
							new ToolTipView.LocationEnum[]{ToolTipView.LocationEnum.Left, ToolTipView.LocationEnum.TopEnd});
				} else {
					tipsLocation.setArrowVisibility(false, false, false, true, 5);
				}

				tipsLocation.setVisibility(mTipsSettings.contains("hotspot_map_current_location") ? View.VISIBLE : View.GONE);
			}

			// Small screens with the list shown may always show tips; otherwise none show while
			// the drawer is open, and the base rule decides the rest.
			@Override
			public boolean canShowTips() {
				return GlobalConfiguration.SCREEN_SIZE <= 3 && mMenuDisplayed ? true
						: getIsDrawerShown() ? false : super.canShowTips();
			}
		};
	}

}
