/*
 * Shows a map of opinion areas with two panels beside it, a paged list of trending opinions and a
 * paged grid of opinion leaders, plus a search box with suggestions. Camera moves, searches, trend
 * taps and sort changes all end in loadOpinions, which reads the visible region and zoom and
 * starts three loads: circles for the map, an OpinionAdapter and a LeadersAdapter. All requests
 * share mSearchPattern, mTrendFilter and mLastMyLocation, and a non-empty search pattern is sent
 * in place of the trend filter. The lists and the search view must exist before loadOpinions runs,
 * and loadOpinions and readParameters also need the map set by initMap. Following an opinion runs
 * on a worker thread, tracked by id in mOpinionProcessingHash, and refreshes the rows through a
 * callback posted back to the UI thread.
 */
package com.evsanor.pressreader.android;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import androidx.core.view.MenuItemCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.JsonRequestHelper;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.sharing.Sharing;
import com.evsanor.pressreader.android.search.SearchDbAdapter;
import com.evsanor.pressreader.android.search.SearchHeaderListItem;
import com.evsanor.pressreader.android.search.SearchListItem;
import com.evsanor.pressreader.android.search.SearchListItemListener;
import com.evsanor.pressreader.android.smartflow.ArticleHtmlController;
import com.evsanor.pressreader.android.smartflow.SmartPopupWindow;
import com.evsanor.pressreader.android.view.ArticleHtmlWebViewRoot;
import com.evsanor.pressreader.android.view.DividerItemDecoration;
import com.evsanor.pressreader.android.view.HeightEvaluator;
import com.evsanor.pressreader.android.view.HorizontalFlowLayout;
import com.evsanor.pressreader.android.view.ListLayoutRecyclerView;
import com.evsanor.pressreader.android.view.RecyclerViewEx;
import com.evsanor.pressreader.android.view.rx.RxSearchViewOnQueryTextListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.AndroidSubscriptions;
import rx.functions.Action0;
import rx.functions.Action1;

/**
 * Acts as the map's my-location listener, so the first location fix it receives centres the camera
 * on the user.
 */
public class OpinionTrendsActivity extends BaseDrawerActivity implements GoogleMap.OnMyLocationChangeListener {
	private SupportMapFragment mapFragment;
    private GoogleMap map;
	
    private View mTintView;
	
	private ViewGroup mLeaders_stub;
    private ListLayoutRecyclerView mLeaders_grid;
	private TextView mLeaders_header_text;
	private View mLeaders_ClickView;
	private boolean mLeaders_expanded;
	
	private boolean mOpinions_expanded;
	private ViewGroup listview_stub;
    private ListLayoutRecyclerView mListView;
    private TextView mListview_header_text;

    private View mMapTrendOverlay;
    private TextView mMapTrendOverlayTextView;
    
    private SearchView mSearchView;
    private SearchView.OnQueryTextListener mQueryTextListener;
    private SearchView.SearchAutoComplete mAutoCompleteTextView;

	
	/**
	 * Timestamp of the last camera move made by the code itself; camera changes within 2000 ms of
	 * it do not trigger loadOpinions.
	 */
	private long ignoreChangePosition;
	/**
	 * Last device location, sent as myLat/myLng with every request; while it is null, the next fix
	 * also moves the camera there.
	 */
	private Location mLastMyLocation;
	/**
	 * Free-text search; when non-empty it is sent instead of mTrendFilter by every request
	 * builder.
	 */
	private String mSearchPattern;
	private String mTrendFilter;
	/**
	 * Time of the last panel toggle; canToggleList refuses another toggle until 600 ms have
	 * passed, which stops one touch gesture from toggling twice.
	 */
	private long toggleTime;
	
	/**
	 * Circles currently drawn on the map; rebuilt from each map result and hit-tested by the map
	 * click listener.
	 */
	private final List<com.google.android.gms.maps.model.Circle> mMarkers = new LinkedList<Circle>();
	/**
	 * Ids of opinions whose follow or unfollow request is still running; added on the UI thread,
	 * removed on the worker thread when the request returns.
	 */
	private final HashSet<Long> mOpinionProcessingHash = new HashSet<Long>();
    private final ImageLoaderManager mImageLoader = new ImageLoaderManager();
    private ImageView sortRate, sortDate, sortTopGrowing;
    private SmartPopupWindow mSmartPopupWindow;
    private ArticleHtmlWebViewRoot mArticleHtmlWebView;
    
    /**
     * Intent extra keys read by readParameters; the four bounds keys are only used when all four
     * are present.
     */
    public static final String PARAM_SOUTH_WEST_LAT = "southWestLat";
    public static final String PARAM_SOUTH_WEST_LGN = "southWestLng";
    public static final String PARAM_NORTH_EASY_LAT = "northEastLat";
    public static final String PARAM_NORTH_EAST_LNG = "northEastLng";
    public static final String PARAM_TREND = "trend";
    public static final String PARAM_NAME = "name";
    public static final String PARAM_SEARCH = "search";
    
	/**
	 * The ordinal of the selected constant is sent as orderBy, so reordering these constants
	 * changes what the server is asked for: Rate is 0, Date 1, TopGrowing 2.
	 */
	public enum SortType {
		Rate,
		Date,
		TopGrowing
	};
	
	/**
	 * Row view for one opinion; item is set on each bind so the row click opens whatever opinion
	 * the recycled row currently shows.
	 */
	private class OpinionHolder extends RecyclerView.ViewHolder {
		public final TextView title;
		public final TextView count;
		
		public final ProgressBar status_progress;
		public final ImageView status_icon;
		public final View status_layout;
		
		public Opinion item;
		
		public OpinionHolder(View itemView) {
			super(itemView);

			status_icon = (ImageView)itemView.findViewById(R.id.status_icon);
			title = (TextView)itemView.findViewById(R.id.title);
			count = (TextView)itemView.findViewById(R.id.count);
			status_progress = (ProgressBar)itemView.findViewById(R.id.status_progress);
			status_layout = itemView.findViewById(R.id.status_layout);

            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openOpinion(item);
                }
            });
		}
	};
	
	/**
	 * Paged list of trending opinions for one camera position: the first page is fetched in the
	 * constructor, and each later page is fetched when the trailing loading row is bound.
	 */
	private class OpinionAdapter extends RecyclerViewEx.EndlessAdapter<RecyclerView.ViewHolder> {
		/**
		 * Zoom and region are fixed for the adapter's lifetime, so every page asks for the same
		 * area; a new camera position needs a new adapter.
		 */
		private final float mZoom;
		private final VisibleRegion mVisibleRegion;
		private List<Opinion> items;
		/**
		 * Total reported by the server; while fewer items than this are loaded, one extra loading
		 * row follows the items.
		 */
		private int mTotal;
		
		public OpinionAdapter(float zoom, VisibleRegion visibleRegion) {
			mZoom = zoom;
			mVisibleRegion = visibleRegion;
			items = doLoad(mVisibleRegion, mZoom);
		}
		
		@Override
		public int getItemViewType(int position) {
			// View type -1 marks the loading row. For example with 20 items loaded and a total of
			// 45, position 20 is type -1 and positions 0 to 19 are opinions; once all 45 are
			// loaded no position is -1.
			return items.size() < mTotal && position == items.size() ? 
					-1 : 
					0;
		}
	
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder holder;
	        switch (viewType) {
	            case -1: {
	                holder = new RecyclerViewEx.EndlessLoadingHolder(getLayoutInflater().inflate(R.layout.listview_loading, parent, false));
	                break;
	            }
	            default: {
					holder = new OpinionHolder(getLayoutInflater().inflate(R.layout.opinion_listview_item, parent, false));
					break;
	            }
	        }
	        return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			// Positions past the loaded items can only be the loading row.
			if (position < items.size()) {
				final Opinion item = items.get(position);
				final OpinionHolder holder = (OpinionHolder)viewHolder;
				holder.item = item;
				holder.title.setText(item.text);
				// Adds a grey suffix such as " (+3)" after the title when some followers are
				// visible.
				if (item.numberOfVisibleFollowers > 0) {
					Spannable wordTwo =
						new SpannableString(String.format(" (+%d)", item.numberOfVisibleFollowers));
					wordTwo.setSpan(
						new ForegroundColorSpan(Color.GRAY), 
						0, 
						wordTwo.length(), 
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
					);
					holder.title.append(wordTwo);
				}
				holder.count.setText(Integer.toString(item.numberOfFollowers));
				holder.status_icon.setImageResource(item.followedByCurrentUser ? R.drawable.i_check : R.drawable.i_plus_gray);

	        	holder.status_layout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// doChangeFollow returns false for device accounts, after opening
						// authorization, so the spinner is shown only when a request was really
						// sent. The callback looks up the list's current adapter, which may be a
						// newer one than this; Opinion has no equals, so indexOf matches by
						// reference and a missing item falls back to a full refresh.
						if (!isFollowingProcessing(item) && doChangeFollow(item, new Runnable() {
							@Override
							public void run() {
								OpinionAdapter adapter = (OpinionAdapter)mListView.getCurrentList().getAdapter();
								if (adapter != null) {
									int itemPosition = adapter.getItemPosition(item);
									if (itemPosition >= 0) {
										adapter.notifyItemChanged(itemPosition);
									}else {
										adapter.notifyDataSetChanged();
									}
								}
							}
						})) {
							holder.status_progress.setVisibility(View.VISIBLE);
							holder.status_icon.setVisibility(View.INVISIBLE);
						}
					}
				});
	        	
	        	// Visibility is recomputed from the shared processing set on every bind, so a
	        	// recycled row shows a spinner only for opinions still being processed.
	        	boolean processing = isFollowingProcessing(item);
	    		holder.status_progress.setVisibility(processing ? View.VISIBLE : View.GONE);
	    		holder.status_icon.setVisibility(processing ? View.INVISIBLE : View.VISIBLE);
	        		
			}else if (getItemViewType(position) == -1) {
        		// Binding the loading row is what pulls the next page; the isLoading check keeps
        		// repeated binds from starting parallel loads.
        		if (!isLoading()) {
        			loadMore();
        		}
			}
		}

		@Override
		public int getItemCount() {
			// Counts one extra row while more items remain: 20 loaded of 45 gives 21; 45 of 45
			// gives 45; null items give 0.
			return items == null ? 0 : items.size() < mTotal ? items.size()+1 : items.size();
		}

		public int getItemPosition(Opinion item) {
			return items.indexOf(item);
		}
		
		@Override
		public int getTotalItemCount() {
			return mTotal;
		}
		
		@Override
		public int getLoadedItemCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public void loadMore() {
	        // Fetches the next page off the UI thread and appends it; the loading flag stays set
	        // from start to result.
	        new AsyncTask<Void, Void, List<Opinion>>(){
				@Override
				protected void onPreExecute() {
					setIsLoading(true);
				}
				
				@Override
				protected List<Opinion> doInBackground(Void... params) {
					return doLoad(mVisibleRegion, mZoom);
				}
	            
				@Override
				protected void onPostExecute(List<Opinion> result) {
					setIsLoading(false);
					if (result != null) {
						// doLoad in this adapter never returns null, so a failed or empty page
						// appends nothing and the loading row stays while the total is still
						// higher.
						items.addAll(result);	
						notifyDataSetChanged();
					}
				}
				
	        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
		/**
		 * skip is the number already loaded and take is fixed at 20, so the second page asks
		 * skip=20&take=20. The zoom is truncated to an int, and orderBy is the ordinal of the
		 * saved sort type.
		 */
		private JsonElement doRequest(double zoom, double northEast_lat, double northEast_lng, double southWest_lat, double southWest_lng) {
			String params = String.format(
				"zoomLevel=%s&orderBy=%s&northEastLat=%s&northEastLng=%s&southWestLat=%s&southWestLng=%s&skip=%s&take=%s", 
				(int)zoom,
				GApp.sInstance.getUserSettings().getOpinionsSort().ordinal(),
				northEast_lat,
				northEast_lng,
				southWest_lat,
				southWest_lng,
				getLoadedItemCount(),
				20
			);			
			
			// The user's position is included only once a location is known.
			if (mLastMyLocation != null) {
				params += String.format(
		    		"&myLat=%s&myLng=%s", 
		    		mLastMyLocation.getLatitude(),
		    		mLastMyLocation.getLongitude()
		    	);
			}
			
			// Only one filter is sent: a non-empty search pattern hides the trend filter. Both
			// values are URL-encoded as UTF-8, a charset every Java platform supports.
			if (!TextUtils.isEmpty(mSearchPattern)) {
				try {
					params += String.format("&opinionFilter=%s", URLEncoder.encode(mSearchPattern, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}else if (!TextUtils.isEmpty(mTrendFilter)) {
				try {
					params += String.format("&trendFilter=%s", URLEncoder.encode(mTrendFilter, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			
			JsonRequestHelper jrh = new JsonRequestHelper("Opinions/GetTrendingOpinions");
			jrh.setRequestParams(params);
			return jrh.sendRequest(ServiceManager.getPrimaryService());	
		}
		
		/**
		 * Returns an empty list when the request gives no response or Items is JSON null. It also
		 * sets mTotal as a side effect, so a failed request leaves the previous total in place.
		 */
		private List<Opinion> doLoad(VisibleRegion visibleRegion, float zoom) {
			List<Opinion> items = new ArrayList<Opinion>();
			
			JsonElement result = doRequest(
				zoom, 
				visibleRegion.latLngBounds.northeast.latitude,
				visibleRegion.latLngBounds.northeast.longitude,
				visibleRegion.latLngBounds.southwest.latitude,
				visibleRegion.latLngBounds.southwest.longitude
			);
			
			if (result != null) {
				mTotal = result.getAsJsonObject().get("Total").getAsInt();
				JsonElement itemsElement = result.getAsJsonObject().get("Items");
				if (!itemsElement.isJsonNull()) {
					JsonArray jsonItems = itemsElement.getAsJsonArray();
					items = new ArrayList<Opinion>();
					for (int i=0; i<jsonItems.size(); i++) {
						Opinion item = new Opinion(jsonItems.get(i).getAsJsonObject());
						items.add(item);
					}
				}
			}
			return items;
		}
		
		/**
		 * Sorts the loaded items in place by ascending rating; the saved sort type selects the
		 * branch, and each branch compares rating.
		 */
		public void sort() {
			if (items != null && !items.isEmpty()) {
				final SortType sortType = GApp.sInstance.getUserSettings().getOpinionsSort();
				Collections.sort(items, new Comparator<Opinion>() {
					@Override
					public int compare(Opinion lhs, Opinion rhs) {
						if (SortType.Rate.equals(sortType)) {
							return Integer.valueOf(lhs.rating).compareTo(rhs.rating);
						}else if (SortType.Date.equals(sortType)) {
							return Integer.valueOf(lhs.rating).compareTo(rhs.rating);
						}if (SortType.TopGrowing.equals(sortType)) {
							return Integer.valueOf(lhs.rating).compareTo(rhs.rating);
						}
						
						return 0;
					}
				});
			}
		}
	};
	
	/**
	 * Grid cell for one opinion leader, bound directly from the leader's JSON object.
	 */
	private class LeaderHolder extends RecyclerView.ViewHolder {
		public final TextView title;
		public final ImageView avatar;
		public final TextView avatar_placeholder;
		public final HorizontalFlowLayout trends_list;
		
		public JsonObject item;
		
		public LeaderHolder(View itemView) {
			super(itemView);

			title = (TextView)itemView.findViewById(R.id.title);
			avatar = (ImageView)itemView.findViewById(R.id.avatar);
			avatar_placeholder = (TextView)itemView.findViewById(R.id.avatar_placeholder);
			trends_list = (HorizontalFlowLayout)itemView.findViewById(R.id.trends_list);
			
			View.OnClickListener clickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The leader's EnAccountNumber is passed on as the profile id to openUser.
                    openUser(item.getAsJsonPrimitive("EnAccountNumber").getAsString());
                }
            };
			
			itemView.findViewById(R.id.user_container).setOnClickListener(clickListener);
		}
		
		/**
		 * The placeholder shows the first letter of the nickname, replaced by two initials when
		 * the nickname has two or more words: "alex" gives "A", "jane doe" gives "JD".
		 */
		public void bind(final JsonObject item) {
			this.item = item;
			String nickname = item.getAsJsonPrimitive("Nickname").getAsString();
			title.setText(nickname);
			avatar_placeholder.setText(nickname.substring(0, 1).toUpperCase());
			try {
				String []sp = nickname.split("\\s+");
				if (sp.length > 1) {
					avatar_placeholder.setText(sp[0].substring(0, 1).toUpperCase() + sp[1].substring(0, 1).toUpperCase());
				}
			}catch(Exception ex) {
				ex.printStackTrace();
			}
            // A JSON null PhotoUrl means no download starts and the placeholder stays.
            JsonElement photoUrlElement = item.get("PhotoUrl");
            String avatar_url = photoUrlElement.isJsonNull() ? null : photoUrlElement.getAsString();
			if (!TextUtils.isEmpty(avatar_url)) {
				// The request appends width and height parameters taken from the avatar view's
				// current size.
				mImageLoader.execute(new ImageLoaderManager.BitmapDownloaderTask(
					avatar, 
					String.format("%s&width=%s&height=%s", avatar_url, avatar.getHeight(), avatar.getWidth())
		        ));
			}
			// Old labels are removed first because holders are recycled between leaders.
			trends_list.removeAllViews();
			JsonElement trendsArray = item.get("Trends");
			if (trendsArray.isJsonArray()) {
				JsonArray tags = trendsArray.getAsJsonArray();
				// At most three trend labels are shown per leader; tapping one filters the whole
				// screen by that trend.
				for (int i=0;i<tags.size() && i<3;i++) {
					final String text = tags.get(i).getAsJsonObject().get("Text").getAsString();
					View label = LayoutInflater.from(OpinionTrendsActivity.this).inflate(R.layout.opinion_trend_label, trends_list, false);
					trends_list.addView(label);
					TextView trend_lable = (TextView)label.findViewById(R.id.title);
					trend_lable.setText(text);
					trend_lable.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showTrend(text);
						}
					});
				}
			}
		}
	};
	
	/**
	 * Paged grid of opinion leaders with the same paging scheme as OpinionAdapter, but it keeps
	 * the raw JSON array and appends later pages to it.
	 */
	private class LeadersAdapter extends RecyclerViewEx.EndlessAdapter<RecyclerView.ViewHolder> {
		private final float mZoom;
		private final VisibleRegion mVisibleRegion;
		/**
		 * Null when the first request failed; getItemCount and getLoadedItemCount then report 0.
		 */
		private final JsonArray items;
		private int mTotal;
		
		public LeadersAdapter(float zoom, VisibleRegion visibleRegion) {
			mZoom = zoom;
			mVisibleRegion = visibleRegion;
			items = doLoad();
		}
		
		@Override
		public int getItemViewType(int position) {
			return items.size() < mTotal && position == items.size() ? 
					-1 : 
					0;
		}
	
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder holder;
	        switch (viewType) {
	            case -1: {
	                holder = new RecyclerViewEx.EndlessLoadingHolder(getLayoutInflater().inflate(R.layout.listview_loading, parent, false));
	                break;
	            }
	            default: {
					holder = new LeaderHolder(getLayoutInflater().inflate(R.layout.opinion_leader_item, parent, false));
					break;
	            }
	        }
	        return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			// Positions past the loaded items can only be the loading row; binding it fetches the
			// next page unless one is already loading.
			if (position < items.size()) {
				final LeaderHolder holder = (LeaderHolder)viewHolder;
				JsonElement el = items.get(position);
				holder.bind(el.getAsJsonObject());
			}else if (getItemViewType(position) == -1) {
        		if (!isLoading()) {
        			loadMore();
        		}
			}
		}

		@Override
		public int getItemCount() {
			// One extra loading row follows the items while the server total is higher than the
			// number loaded.
			return items == null ? 0 : items.size() < mTotal ? items.size()+1 : items.size();
		}
		
		@Override
		public int getTotalItemCount() {
			return mTotal;
		}
		
		@Override
		public int getLoadedItemCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public void loadMore() {
	        new AsyncTask<Void, Void, JsonArray>(){
				@Override
				protected void onPreExecute() {
					setIsLoading(true);
				}
				
				@Override
				protected JsonArray doInBackground(Void... params) {
					return doLoad();
				}
	            
				@Override
				protected void onPostExecute(JsonArray result) {
					setIsLoading(false);
					if (result != null) {
						// doLoad returns null on a failed request, so nothing is appended then; an
						// empty array from a null Items also adds nothing.
						items.addAll(result);	
						notifyDataSetChanged();
					}
				}
				
	        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
		private JsonElement doRequest() {
			// The leaders request skips the leaders already loaded. Larger screens (SCREEN_SIZE above 3)
			// take 21 items, a multiple of the three-column grid, and others take 20.
			String params = String.format(
				"zoomLevel=%s&northEastLat=%s&northEastLng=%s&southWestLat=%s&southWestLng=%s&skip=%s&take=%s",
				(int)mZoom,
				mVisibleRegion.latLngBounds.northeast.latitude,
				mVisibleRegion.latLngBounds.northeast.longitude,
				mVisibleRegion.latLngBounds.southwest.latitude,
				mVisibleRegion.latLngBounds.southwest.longitude,
				getLoadedItemCount(),
                GlobalConfiguration.SCREEN_SIZE > 3 ? 21 : 20
			);			
			
			if (mLastMyLocation != null) {
		    	params += String.format(
		    		"&myLat=%s&myLng=%s", 
		    		mLastMyLocation.getLatitude(),
		    		mLastMyLocation.getLongitude()
		    	);
		    }
			
			if (!TextUtils.isEmpty(mSearchPattern)) {
				try {
					params += String.format("&opinionFilter=%s", URLEncoder.encode(mSearchPattern, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}else if (!TextUtils.isEmpty(mTrendFilter)) {
				try {
					params += String.format("&trendFilter=%s", URLEncoder.encode(mTrendFilter, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			
			JsonRequestHelper jsonRequestHelper = new JsonRequestHelper("opinions/GetLeadersByCoordinates");
			jsonRequestHelper.setRequestParams(params);
			return jsonRequestHelper.sendRequest(ServiceManager.getPrimaryService());	
		}
		
		/**
		 * Sets mTotal from the response and returns its Items array, or null when there was no
		 * response at all.
		 */
		private JsonArray doLoad() {
			JsonElement jsonElement = doRequest();
			if (jsonElement != null) {
				mTotal = jsonElement.getAsJsonObject().get("Total").getAsInt();
				JsonElement jsonItems = jsonElement.getAsJsonObject().get("Items");
				// When Items is JSON null, an empty array is returned, so the page adds nothing.
				return jsonItems.isJsonNull() ? new JsonArray() : jsonItems.getAsJsonArray();
			}
			return null;
		}
	};
	
	/**
	 * Restores saved state, builds both panels and the web view, then requests the map
	 * asynchronously; the lists must exist before the map callback, because camera changes from
	 * then on call loadOpinions.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opinion_trends);
        GApp.sInstance.getAnalyticsTracker().pageView("/pressreader/OpinionTrends");
		
        mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.mapview);
        // Restores the location and filters written by onSaveInstanceState, so the first load
        // after recreation uses the same filters.
        if (savedInstanceState != null) {
        	if (savedInstanceState.containsKey("mLastMyLocation")) {
        		mLastMyLocation = (Location)savedInstanceState.get("mLastMyLocation");
        	}
        	if (savedInstanceState.containsKey("mSearchPattern")) {
        		mSearchPattern = savedInstanceState.getString("mSearchPattern");
        	}
        	if (savedInstanceState.containsKey("mTrendFilter")) {
        		mTrendFilter = savedInstanceState.getString("mTrendFilter");
        	}
        }
		
		initListView();
		initLeadersView();
		initSmartFlow();

		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				initMap(googleMap);
			}
		});
		
    	mMapTrendOverlay = findViewById(R.id.map_trend_overlay);
    	mMapTrendOverlayTextView = (TextView)findViewById(R.id.map_trend_overlay_title);
    	// Tapping the trend overlay clears only the trend filter and reloads; any search pattern
    	// is kept.
    	mMapTrendOverlayTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mTrendFilter = null;
				loadOpinions();
			}
		});
    	
    	// On tablets in portrait the opinion panel gets a fixed height, the map tools are lifted
    	// by that height, and the trend overlay is pushed down below the leaders panel.
    	if (GlobalConfiguration.SCREEN_SIZE >= 3) { // tablet
            if (isPortraitMode()) {
                int opinionsHeight = getOpinionPortraitHeight();
                listview_stub.getLayoutParams().height = opinionsHeight;
                listview_stub.requestLayout();

                View map_tools = findViewById(R.id.map_tools);
                ((FrameLayout.LayoutParams)map_tools.getLayoutParams()).bottomMargin += opinionsHeight;

                ((ViewGroup.MarginLayoutParams)mMapTrendOverlay.getLayoutParams()).topMargin += getResources().getDimensionPixelOffset(R.dimen.opinion_leader_stub_default_height);
            }
    	}

		View helpButton = findViewById(R.id.hotspotmap_help_about);
		if (helpButton != null) {
			helpButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(GApp.sInstance.getPageController().getHelpCenter("OpinionsHub"));
				}
			});
		}
		
		
    	// One delegating listener receives the SearchView callbacks and feeds two observables, one
    	// for submitted queries and one for text changes.
    	final RxSearchViewOnQueryTextListener delegatingOnQueryTextListener = new RxSearchViewOnQueryTextListener();
    	mQueryTextListener = new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				delegatingOnQueryTextListener.onQueryTextSubmit(query);
				return true;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				delegatingOnQueryTextListener.onQueryTextChange(newText);
				return true;
			}
		};
		
		// Each subscription installs a callback that forwards queries to its subscriber, and
		// removes it on the UI thread when unsubscribed.
		Observable.OnSubscribe<String> onTextSubmitSubscriber = new Observable.OnSubscribe<String>() {
			@Override
			public void call(final Subscriber<? super String> subscriber) {
				delegatingOnQueryTextListener.setOnQueryTextSubmitListener(new RxSearchViewOnQueryTextListener.OnQueryTextSubmitListener() {
					@Override
					public void onQueryTextSubmit(String query) {
						subscriber.onNext(query);
					}
				});
				subscriber.add(AndroidSubscriptions.unsubscribeInUiThread(new Action0() {
					@Override
					public void call() {
						delegatingOnQueryTextListener.setOnQueryTextSubmitListener(null);
					}
				}));
			}
		};
		
		// A submitted query is trimmed and ignored when it equals the current pattern; a new
		// pattern clears the trend filter, is stored in history and triggers a reload.
		Observable.create(onTextSubmitSubscriber)
			.subscribe(new Action1<String>() {
				@Override
				public void call(String query) {
					mSearchView.clearFocus();
					query = query.trim();
					if (!query.equals(mSearchPattern)) {
						mSearchPattern = query;
						mTrendFilter = null;
						addHistory(mSearchPattern);	
						loadOpinions();
					}
				}
			});
		
		// Same bridge for text changes; every change, and every focus event that replays the
		// pattern, goes into this stream.
		Observable.OnSubscribe<String> onTextChange = new Observable.OnSubscribe<String>() {
			@Override
			public void call(final Subscriber<? super String> subscriber) {
				delegatingOnQueryTextListener.setOnQueryTextChangedListener(new RxSearchViewOnQueryTextListener.OnQueryTextChangeListener() {
					@Override
					public void onQueryTextChange(String newText) {
						subscriber.onNext(newText);
					}
				});
				subscriber.add(AndroidSubscriptions.unsubscribeInUiThread(new Action0() {
					@Override
					public void call() {
						delegatingOnQueryTextListener.setOnQueryTextSubmitListener(null);
					}
				}));
			}
		};
		
		// Debouncing by 500 ms means fast typing sends one suggestions request after the typing
		// pauses, rather than one per keystroke.
		Observable.create(onTextChange).debounce(500, TimeUnit.MILLISECONDS).subscribe(new Action1<String>() {
            @Override
            public void call(String s) {
                populateSuggestions();
            }
        });
	}
	
	/**
	 * Replaces the stored intent so readParameters reads the new extras rather than the launch
	 * ones.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		readParameters();
	}

    /**
     * Applies intent extras: camera bounds, trend or search filters, and an opinion page to open.
     * It calls animateCamera on map, so it relies on initMap having run.
     */
    private void readParameters() {
        if (getIntent().getExtras() != null) {

            // The camera is fitted to the bounds only when all four corner values are present,
            // with padding from getDimensionSize(40).
            if (getIntent().getExtras().containsKey(PARAM_SOUTH_WEST_LAT) &&
                    getIntent().getExtras().containsKey(PARAM_SOUTH_WEST_LGN) &&
                    getIntent().getExtras().containsKey(PARAM_NORTH_EASY_LAT) &&
                    getIntent().getExtras().containsKey(PARAM_NORTH_EAST_LNG)) {

                LatLngBounds bounds = new LatLngBounds(
                        new LatLng(getIntent().getExtras().getDouble(PARAM_SOUTH_WEST_LAT), getIntent().getExtras().getDouble(PARAM_SOUTH_WEST_LGN)),
                        new LatLng(getIntent().getExtras().getDouble(PARAM_NORTH_EASY_LAT), getIntent().getExtras().getDouble(PARAM_NORTH_EAST_LNG))
                );

                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, GlobalConfiguration.getDimensionSize(40)));
            }

            String trend = getIntent().getExtras().getString(PARAM_TREND);
            String search = getIntent().getExtras().getString(PARAM_SEARCH);
            // showTrend is called with both values; in the requests the search pattern then takes
            // precedence over the trend.
            if (!TextUtils.isEmpty(trend) || !TextUtils.isEmpty(search)) {
                showTrend(trend, search);
            }

            // A name extra opens that opinion's page in the web view on top of the map.
            String name = getIntent().getExtras().getString(PARAM_NAME);
            if (!TextUtils.isEmpty(name) && mArticleHtmlWebView != null) {
                mArticleHtmlWebView.showOpinion(name);
            }
        }
    }
	
	/**
	 * Compares the display's pixel height and width; a square display counts as landscape.
	 */
	private boolean isPortraitMode() {
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

        return metrics.heightPixels > metrics.widthPixels;
	}
	
	/**
	 * Screens with SCREEN_SIZE above 3 get half the display height, for example 800 px on a 1600
	 * px tall display; others get getDimensionSize(200).
	 */
	private int getOpinionPortraitHeight() {
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		return (GlobalConfiguration.SCREEN_SIZE > 3) ? (int)((double)metrics.heightPixels / 2D) : GlobalConfiguration.getDimensionSize(200);
	}
	
	/**
	 * Sets up the web view that shows opinion pages and profiles, and the popup used for adding
	 * opinions.
	 */
	private void initSmartFlow() {
		mArticleHtmlWebView = (ArticleHtmlWebViewRoot)findViewById(R.id.webview);
		ArticleHtmlController.Mode sourceMode = ArticleHtmlController.Mode.SmartFlow;
		if (getIntent() != null && getIntent().hasExtra("mode")) {
			// The mode extra must match a Mode constant's name exactly, since Enum.valueOf throws
			// IllegalArgumentException otherwise.
			sourceMode = ArticleHtmlController.Mode.valueOf(getIntent().getStringExtra("mode"));
		}
		mArticleHtmlWebView.init(null, null, null, sourceMode);
		mArticleHtmlWebView.listener = new ArticleHtmlWebViewRoot.Listener() {
			@Override
			public void onHide(Article article, boolean fromArticleList, boolean nativeMode) {
				setTitle(R.string.opinion_trends);		
			}

			@Override
			public void updateTitleBar(final String title) {
                if (!TextUtils.isEmpty(title)) {
                    OpinionTrendsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            OpinionTrendsActivity.this.setTitle(title);
                            showActionBar(true);
                        }
                    });
                }
			}

			@Override
			public void onBackPressed() {
				if (mArticleHtmlWebView != null) {
					mArticleHtmlWebView.hide();
				}
			}
		};
		
		// Of the popup callbacks, only showOpinion has a body; it opens the named opinion in the
		// web view.
		mSmartPopupWindow = new SmartPopupWindow(this, null, ServiceManager.getPrimaryService());
		mSmartPopupWindow.setArticlePopupListener(new SmartPopupWindow.ArticlePopupListener() {
			@Override public void onTextViewClicked() {}
			@Override public void onShareClicked(Sharing.ShareService serviceId) {}
			@Override public void onListenClicked() {}
			@Override public void onCopyClicked() {}
			@Override public void onDismiss() {}
			@Override public void onArticleBookmarked(String articleLocation) {}
			@Override public void searchArticle(SearchDbAdapter.SearchParams searchParams) {}
			@Override public void onArticlCommentsCountUpdate(String articleID, int count) {}

			@Override public void showOpinion(String name) {
				if (mArticleHtmlWebView != null) {
					mArticleHtmlWebView.showOpinion(name);
				}
			}

			@Override public void showUserProfile(SearchDbAdapter.SearchParams searchParams) {
			}
		});
	}

    /**
     * The article controller gets the result first, so flows it started inside the web view can
     * finish.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		if (mArticleHtmlWebView != null && mArticleHtmlWebView.getArticleController() != null) {
			mArticleHtmlWebView.getArticleController().onActivityResult(requestCode, resultCode, data);
		}
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back closes the innermost open layer first: the web view page, then the expanded leaders
     * grid, then the expanded opinion list; only then does the activity handle it. An
     * IllegalStateException from the default handling is swallowed.
     */
    @Override
    public void onBackPressed() {
		if (mArticleHtmlWebView != null && mArticleHtmlWebView.getVisibility() == View.VISIBLE) {
			mArticleHtmlWebView.getArticleController().onBackPressed();
		}else if (mLeaders_expanded) {
			toggleLeadersView();
		}else if (mOpinions_expanded) {
			toggleOpinionView();			
		}else {
			try {
				super.onBackPressed();
			}catch(java.lang.IllegalStateException ex){

			}
		}
    }
	
	/**
	 * mSearchView is only assigned here, and showTrend and the suggestion code use it, so they
	 * rely on the options menu having been created.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_opinion_trends, menu);
	    
	    MenuItem searchItem = menu.findItem(R.id.menu_search);
	    mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
	    // Large tablets keep the search field expanded instead of showing it as an icon.
	    if (GlobalConfiguration.isTablet() && GlobalConfiguration.SCREEN_SIZE > 3) {
	    	mSearchView.setIconifiedByDefault(false);
			mSearchView.clearFocus();
		}
	    
	    // A restored or preset pattern is placed in the field without submitting, so no second
	    // load starts.
	    if (!TextUtils.isEmpty(mSearchPattern)) {
			mSearchView.setQuery(mSearchPattern, false);
            mSearchView.setIconified(false);
            mSearchView.clearFocus();
		}
	    
		mSearchView.setQueryHint(GApp.sInstance.getString(R.string.search_opinions));
	    mSearchView.setOnQueryTextListener(mQueryTextListener);
	    // Closing the search view takes the field's current text as the pattern and reloads.
	    mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				mSearchPattern = mSearchView.getQuery().toString();
				loadOpinions();
				return false;
			}
		});
	    
	    // Each focus path replays the current pattern into the text-change stream, so suggestions
	    // appear after the debounce even before the user types.
	    mSearchView.setOnSearchClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.hasFocus()) {
					mQueryTextListener.onQueryTextChange(mSearchPattern);
				}
			}
	    });
	    
	    mSearchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mQueryTextListener.onQueryTextChange(mSearchPattern);
				}
			}
		});
		
	    mAutoCompleteTextView = (SearchView.SearchAutoComplete) mSearchView.findViewById(R.id.search_src_text);
	    // Threshold 0 lets the dropdown show while the field is empty.
	    mAutoCompleteTextView.setThreshold(0);
	    mAutoCompleteTextView.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mQueryTextListener.onQueryTextChange(mSearchPattern);
				}
			}
	    });

	    // The clear button always drops the pattern and reloads. With an empty field it collapses
	    // the view when it is iconified by default; otherwise it clears the text, keeps focus and
	    // brings the keyboard back.
	    mSearchView.findViewById(R.id.search_close_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mSearchPattern = null;
				if (TextUtils.isEmpty(mSearchView.getQuery())) {
	        		if (mSearchView.isIconfiedByDefault()) {
						mSearchView.clearFocus();
						mSearchView.setIconified(true);	        			
	        		}
                }else {
					mSearchView.setQuery(null, true);
					mSearchView.requestFocus();
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
				loadOpinions();
			}
		});
	    // Dropdown rows are prebuilt views, so a suggestion click is forwarded to the row's second
	    // click listener; rows that are not SearchListItemListener views, or are disabled, leave
	    // the click unhandled.
	    mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
			@Override public boolean onSuggestionSelect(int position) {return false;}
			@Override
			public boolean onSuggestionClick(int position) {
				Adapter adapter = mSearchView.getSuggestionsAdapter();
				if (adapter != null && adapter.getCount() > position && position >= 0) {
					View child = adapter.getView(position, null, null);
					if (child != null && child.isEnabled() && child instanceof SearchListItemListener) {
						View.OnClickListener ocl = ((SearchListItemListener)child).getOnClickListener2();
						ocl.onClick(child);
						return true;
					}
				}
				return false;
			}
		});
		return true;
	}
	
	@Override
    protected void onPause() {
        super.onPause();
    }
 
	/**
	 * Releases the popup, removes every circle and detaches the location listener before the
	 * activity is torn down.
	 */
	@Override
	protected void onDestroy() {
		if (mSmartPopupWindow != null) {
			mSmartPopupWindow.destroy();
			mSmartPopupWindow=null;
		}

		mMarkers.clear();
		if (map != null) {
			map.clear();
			map.setOnMyLocationChangeListener(null);
		}

		super.onDestroy();
	}
	
	/**
	 * Builds the opinion list and its sort bar. When the layout has no list stub, the list goes
	 * into the secondary drawer and the end drawer is unlocked.
	 */
	private void initListView() {
		listview_stub = (ViewGroup)findViewById(R.id.listview_stub);
		View container = LayoutInflater.from(this).inflate(R.layout.opinion_listview, listview_stub, false);
		
		mListView = (ListLayoutRecyclerView)container.findViewById(R.id.listview);
        mListView.getCurrentList().addItemDecoration(new DividerItemDecoration(this, 1));
		mListView.setEmptyHint(getString(R.string.opinion_list_empty));
		// When the list reaches an edge: an expanded list whose first item is fully visible
		// collapses, and a collapsed list whose last item is fully visible expands, unless a page
		// is still loading.
		mListView.getCurrentList().setOnScrollListener(new RecyclerViewEx.EndlessRecyclerOnScrollListener() {
			@Override
			protected void onDrawEdge() {
				RecyclerViewEx.EndlessAdapter adapter = (RecyclerViewEx.EndlessAdapter)mListView.getCurrentList().getAdapter();
				if (adapter == null || adapter.getItemCount() == 0) {
					if (mOpinions_expanded) {
						toggleLeadersView();
					}
				}else if (mOpinions_expanded) {
					int position = ((LinearLayoutManager) mListView.getCurrentList().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
					if (position == 0) {
						toggleOpinionView();
					}
				}else {
					int position = ((LinearLayoutManager) mListView.getCurrentList().getLayoutManager()).findLastCompletelyVisibleItemPosition();
					if (position == adapter.getItemCount()-1) {
						if (!adapter.isLoading()) {
							toggleOpinionView();
						}
					}
				}
			}
		});
		
		mListview_header_text = (TextView)container.findViewById(R.id.listview_header_text);
		mListview_header_text.setText(R.string.opinions);
		((View)mListview_header_text.getParent()).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleOpinionView();
			}
		});
		
		if (listview_stub != null) {
			listview_stub.addView(container);
		}else {
			getSecondaryMenuContainer().addView(container);
        	getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
		}
		
		sortRate = (ImageView)container.findViewById(R.id.sortRate);
		sortDate = (ImageView)container.findViewById(R.id.sortDate);
		sortTopGrowing = (ImageView)container.findViewById(R.id.sortTopGrowing);
		
		// Button highlighting starts from the saved sort setting.
		setSortButtonImages(GApp.sInstance.getUserSettings().getOpinionsSort());
		
		sortRate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sort(SortType.Rate);
			}
		});
		
		sortDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sort(SortType.Date);
			}
		});
		
		sortTopGrowing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sort(SortType.TopGrowing);
			}
		});
		
		// On Lollipop and later the list_divider view is hidden when present.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (findViewById(R.id.list_divider) != null) {
				findViewById(R.id.list_divider).setVisibility(View.GONE);			
			}
		}
		
		// Below SCREEN_SIZE 4 the map info view is hidden.
		if (GlobalConfiguration.SCREEN_SIZE < 4) {
			View mapviewInfo = findViewById(R.id.mapview_info);
			if (mapviewInfo != null) {
				mapviewInfo.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Ordering is done by the server through orderBy, so a changed sort type is saved and the data
	 * reloaded; picking the current type only refreshes the buttons.
	 */
	private void sort(SortType sortType) {
		setSortButtonImages(sortType);
		if (!sortType.equals(GApp.sInstance.getUserSettings().getOpinionsSort())) {
			GApp.sInstance.getUserSettings().setOpinionsSortType(sortType);
			loadOpinions();
		}
	}
	
	/**
	 * Every button is dimmed to 0.45 alpha with a black tint, then the selected one is raised to
	 * full alpha with a white tint.
	 */
	private void setSortButtonImages(SortType sortType) {
		sortRate.setAlpha(0.45f);
		sortDate.setAlpha(0.45f);
		sortTopGrowing.setAlpha(0.45f);

		sortRate.setColorFilter(Color.BLACK);
		sortDate.setColorFilter(Color.BLACK);
		sortTopGrowing.setColorFilter(Color.BLACK);

		switch(sortType) {
			case Rate:
				sortRate.setAlpha(1.0f);
				sortRate.setColorFilter(Color.WHITE);
				break;

			case Date:
				sortDate.setAlpha(1.0f);
				sortDate.setColorFilter(Color.WHITE);
				break;

			case TopGrowing:
				sortTopGrowing.setAlpha(1.0f);
				sortTopGrowing.setColorFilter(Color.WHITE);
				break;
		}
	}

	/**
	 * Builds the leaders grid: three columns when SCREEN_SIZE is above 3, else two, matching the
	 * page sizes of 21 and 20 used by LeadersAdapter.
	 */
	private void initLeadersView() {
		mLeaders_stub = (ViewGroup)findViewById(R.id.leader_stub);
		View container = LayoutInflater.from(this).inflate(R.layout.opinion_leader_listview, mLeaders_stub, false);
		
		mLeaders_ClickView = container.findViewById(R.id.clickListView);
		mLeaders_grid = (ListLayoutRecyclerView)container.findViewById(R.id.listview);
		mLeaders_grid.getCurrentList().setLayoutManager(new GridLayoutManager(this, GlobalConfiguration.SCREEN_SIZE > 3 ? 3 : 2));
		mLeaders_grid.setEmptyHint(getString(R.string.opinion_leaders_empty));
		// Only an expanded grid reacts to its edge: an empty grid collapses; in portrait it
		// collapses when the last item is fully visible and not loading, in landscape when the
		// first item is fully visible. GridLayoutManager extends LinearLayoutManager, so the cast
		// holds.
		mLeaders_grid.getCurrentList().setOnScrollListener(new RecyclerViewEx.EndlessRecyclerOnScrollListener() {
			@Override
			protected void onDrawEdge() {
				RecyclerViewEx.EndlessAdapter adapter = (RecyclerViewEx.EndlessAdapter)mLeaders_grid.getCurrentList().getAdapter();
				if (mLeaders_expanded) {
					if (adapter == null || adapter.getItemCount() == 0) {
						toggleLeadersView();
					}else if (isPortraitMode()) {
						int position = ((LinearLayoutManager) mLeaders_grid.getCurrentList().getLayoutManager()).findLastCompletelyVisibleItemPosition();
						if (position == adapter.getItemCount()-1) {
							if (!adapter.isLoading()) {
								toggleLeadersView();
							}
						}
					}else {
						int position = ((LinearLayoutManager) mLeaders_grid.getCurrentList().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
						if (position == 0) {
							toggleLeadersView();
						}
					}
				}
			}
		});
		
		// Every touch event on the cover view calls toggleLeadersView; the 600 ms guard in
		// canToggleList means the down and up of one tap toggle only once.
		mLeaders_ClickView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				toggleLeadersView();
				return true;
			}
		});
		
		mLeaders_header_text = (TextView)container.findViewById(R.id.listview_header_text);
		// The header shows the processing text until the first adapter arrives and onSetAdapter
		// writes the leaders count.
		mLeaders_header_text.setText(R.string.dlg_processing);
		((View)mLeaders_header_text.getParent()).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleLeadersView();
			}
		});
		
		if (mLeaders_stub != null) {
			mLeaders_stub.addView(container);
		}
	}

	/**
	 * Does nothing within 600 ms of the last toggle, and refuses to expand an empty list. The
	 * animation and the flip of mOpinions_expanded happen only on tablets in portrait: expanding
	 * grows the list to the map's height and slides the leaders panel up by its height; collapsing
	 * returns to getOpinionPortraitHeight.
	 */
	private void toggleOpinionView() {
		if (canToggleList()) {
			
			if (!mOpinions_expanded) {
				RecyclerView.Adapter adapter = mListView.getCurrentList().getAdapter();
				if (adapter == null || adapter.getItemCount() == 0) {
					return;
				}
			}
			
			toggleTime = System.currentTimeMillis();
			
			if (isPortraitMode() && GlobalConfiguration.SCREEN_SIZE >= 3) {
				ObjectAnimator mLeadersAnimY = ObjectAnimator.ofFloat(mLeaders_stub, "translationY", mLeaders_stub.getTranslationY(), mOpinions_expanded ? 0 : -mLeaders_stub.getHeight());
				ValueAnimator pAnim;
				if (mOpinions_expanded) {
					pAnim = ValueAnimator.ofObject(new HeightEvaluator(listview_stub), listview_stub.getHeight(), getOpinionPortraitHeight());
				}else {
					pAnim = ValueAnimator.ofObject(new HeightEvaluator(listview_stub), listview_stub.getHeight(), mapFragment.getView().getHeight());
				}
				AnimatorSet set = new AnimatorSet();
				pAnim.setDuration(300).setInterpolator(new AccelerateDecelerateInterpolator());
				set.play(pAnim).with(mLeadersAnimY);
		        set.start();
				
				mOpinions_expanded = !mOpinions_expanded;
			}
		}
	}
	
	
	/**
	 * Example: a toggle at time t blocks calls at t+400 ms and allows one at t+700 ms; the
	 * absolute value also allows it when the clock has moved backwards by more than 600 ms.
	 */
	private boolean canToggleList() {
		return Math.abs(toggleTime - System.currentTimeMillis()) > 600;
	}
	
	/**
	 * Expanding grows the leaders panel to its parent's height minus getDimensionSize(200) in
	 * portrait or getDimensionSize(100) in landscape and shows the tint; collapsing returns it to
	 * the default height dimension and hides the tint.
	 */
	private void toggleLeadersView() {
		if (canToggleList()) {
			
			if (!mLeaders_expanded) {
				RecyclerView.Adapter adapter = mLeaders_grid.getCurrentList().getAdapter();
				if (adapter == null || adapter.getItemCount() == 0) {
					return;
				}
			}
			
			toggleTime = System.currentTimeMillis();
			
			int target;
			boolean isPortraitMode = isPortraitMode();
			if (mLeaders_expanded) {
				target = getResources().getDimensionPixelSize(R.dimen.opinion_leader_stub_default_height);
				mTintView.setVisibility(View.GONE);
			}else {
				target = ((View)mLeaders_stub.getParent()).getHeight() - GlobalConfiguration.getDimensionSize(isPortraitMode ? 200 : 100);
				mTintView.setVisibility(View.VISIBLE);
			}
			
			// scroll is how far the panel height will change: with a 1200 px parent, a 300 px
			// reserve and a 150 px panel, target is 900 and scroll 750.
			int scroll = mLeaders_stub.getMeasuredHeight();
			scroll = target - scroll;

			AnimatorSet set = new AnimatorSet();
			
			ValueAnimator pAnim = ValueAnimator.ofObject(new HeightEvaluator(mLeaders_stub), mLeaders_stub.getHeight(), target);
			pAnim.setDuration(300).setInterpolator(new AccelerateDecelerateInterpolator());
			
			// On portrait tablets the opinion list and map tools slide down by the list's height,
			// and the camera is shifted by the height change; ignoreChangePosition is set first so
			// that shift does not reload the data.
			if (isPortraitMode && GlobalConfiguration.SCREEN_SIZE >= 3) {
				ObjectAnimator mLeadersAnimY = ObjectAnimator.ofFloat(listview_stub, "translationY", listview_stub.getTranslationY(), mLeaders_expanded ? 0 : listview_stub.getHeight());
				
				View map_tools = findViewById(R.id.map_tools);
				ObjectAnimator mToolsAnimY = ObjectAnimator.ofFloat(map_tools, "translationY", map_tools.getTranslationY(), mLeaders_expanded ? 0 : listview_stub.getHeight());
				
				set.play(pAnim).with(mLeadersAnimY).with(mToolsAnimY);
				
				ignoreChangePosition = System.currentTimeMillis();
				map.animateCamera(CameraUpdateFactory.scrollBy(0f, -scroll));
			}else {
				set.play(pAnim);
			}
	        set.start();
			
	        mLeaders_expanded = !mLeaders_expanded;
	        // The touch cover is hidden while expanded so the grid itself receives touches.
	        mLeaders_ClickView.setVisibility(mLeaders_expanded ? View.INVISIBLE : View.VISIBLE);
		}
	}
	
	/**
	 * Stores the values that onCreate restores: location, search pattern and trend filter.
	 */
	@Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putParcelable("mLastMyLocation", mLastMyLocation);
    	outState.putString("mSearchPattern", mSearchPattern);
    	outState.putString("mTrendFilter", mTrendFilter);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int id = item.getItemId();

		if (id == R.id.menu_add) {
			addNewOpinon();
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Device accounts are sent to authorization instead of the add-opinion popup.
	 */
	private void addNewOpinon() {
		if (ServiceManager.getPrimaryService().isDeviceAccount()) {
			startActivity(GApp.sInstance.getPageController().getAuthorization());
		}else {
			mSmartPopupWindow.showAddOpinion();
		}
	}

	/**
	 * Stores the map and wires location, camera, click and button handlers. Every camera change,
	 * including those from readLastKnowLocation and readParameters, can lead to loadOpinions.
	 */
	private void initMap(GoogleMap googleMap) {
		map = googleMap;

		enableMyLocation();
		map.setOnMyLocationChangeListener(this);

		UiSettings settings = map.getUiSettings();
		settings.setZoomControlsEnabled(false);
		settings.setMyLocationButtonEnabled(false);
		
		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				// Camera moves made by toggleLeadersView within the last 2000 ms are ignored;
				// every other pan or zoom reloads the circles, list and grid.
				if (Math.abs(ignoreChangePosition-System.currentTimeMillis()) >= 2000) {
					loadOpinions();
				}
			}
		});
		
		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng point) {
				// Finds the first circle whose centre is nearer to the tap than its radius, and
				// zooms to a box through its north, east, south and west edges; a 5000 m circle
				// gives a box about 10 km across.
				for (Circle m : mMarkers) {
					if (m == null) continue;
					LatLng center = m.getCenter();
					double radius = m.getRadius();
				
					float[] result = new float[1];
					Location.distanceBetween(point.latitude, point.longitude, center.latitude, center.longitude, result);
					if (result[0] < radius) {
						LatLngBounds.Builder builder = new LatLngBounds.Builder();
					    builder.include(computeOffset(center, radius, 0d))
					           .include(computeOffset(center, radius, 90d))
					           .include(computeOffset(center, radius, 180d))
					           .include(computeOffset(center, radius, 270d));

					      LatLngBounds bounds = builder.build();
					      map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, GlobalConfiguration.getDimensionSize(40)));
					      break;
					}
				}
			}
		});

		readLastKnowLocation();
		
		findViewById(R.id.mapview_mylocation).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                askLocationPermission();
				if (mLastMyLocation != null) {
					moveToPosition(mLastMyLocation);
				}
			}
		});
		
    	mTintView = findViewById(R.id.tint);
    	mTintView.setOnClickListener(new View.OnClickListener() {
    		@Override
			public void onClick(View v) {
				collapseActiveView();
			}
    	});

		// readParameters is delayed by 1000 ms after the map is ready and skipped when the
		// activity is finishing.
		HandlerHolder.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					readParameters();
				}
			}
		}, 1000);

        askLocationPermission();
	}

    private void askLocationPermission() {
        askPermission(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION});
    }

    /**
     * Either coarse or fine location permission is enough to turn on the map's location layer.
     */
    private void enableMyLocation() {
        if (map != null && (GApp.sInstance.hasPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) || GApp.sInstance.hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION))) {
            map.setMyLocationEnabled(true);
        }
    }

	/**
	 * Uses the best enabled provider's last fix; the camera moves only when no location was known
	 * before. Any Throwable, such as a SecurityException, is caught and printed.
	 */
	private void readLastKnowLocation() {
        if (GApp.sInstance.hasPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) || GApp.sInstance.hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            try {
                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (lm != null) {
                    String bestProvider = lm.getBestProvider(new Criteria(), true);
                    if (!TextUtils.isEmpty(bestProvider)) {
                        Location l = lm.getLastKnownLocation(bestProvider);
                        if (l != null) {
                            if (mLastMyLocation == null) {
                                moveToPosition(l);
                            }
                            mLastMyLocation = l;
                        }
                    }
                }

            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
	}


    /**
     * Reacts only when results hold both location permissions, whatever their values;
     * enableMyLocation and readLastKnowLocation then check the real permission state again.
     */
    @Override
    protected void onPermissionsResult(Hashtable<String, Integer> results) {
        if(results.containsKey(android.Manifest.permission.ACCESS_COARSE_LOCATION) && results.containsKey(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            enableMyLocation();
            readLastKnowLocation();
        }
    }

    /**
     * Collapses whichever panels are expanded; each toggle is still subject to the 600 ms guard,
     * so when both are open only the leaders panel may close at once.
     */
    private void collapseActiveView() {
    	if (mLeaders_expanded) {
    		toggleLeadersView();
    	}
    	if (mOpinions_expanded) {
    		toggleOpinionView();
    	}
	}
    
	// Destination point on a great circle from a start point, a distance in metres and a heading in degrees.
	private LatLng computeOffset(LatLng from, double distance, double heading) {
	    // Dividing by the mean Earth radius of 6371009 m turns the distance into an angle, so 1000
	    // m becomes about 0.000157 rad; a heading of 0 points north and 90 east.
	    distance = distance / 6371009;
	    heading = Math.toRadians(heading);
	    double fromLat = Math.toRadians(from.latitude);
	    double fromLng = Math.toRadians(from.longitude);
	    double cosDistance = Math.cos(distance);
	    double sinDistance = Math.sin(distance);
	    double sinFromLat = Math.sin(fromLat);
	    double cosFromLat = Math.cos(fromLat);
	    double sinLat = cosDistance * sinFromLat + sinDistance * cosFromLat * Math.cos(heading);
	    double dLng = Math.atan2(
	            sinDistance * cosFromLat * Math.sin(heading), 
	            cosDistance - sinFromLat * sinLat);
	    return new LatLng(Math.toDegrees(Math.asin(sinLat)), Math.toDegrees(fromLng + dLng));
	}
	
	/**
	 * Centres the camera on the location at a fixed zoom level of 10.
	 */
	private void moveToPosition(Location location){
		CameraPosition cameraPosition = new CameraPosition.Builder()
		    .target(new LatLng(location.getLatitude(), location.getLongitude())) 
		    .zoom(10)
		    .build(); 

		map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}
	
	/**
	 * Reads the camera's zoom and visible region and uses the same values for all three loads; the
	 * trend overlay is shown only while a trend filter is set.
	 */
	private void loadOpinions() {
		CameraPosition position = map.getCameraPosition();
		float zoom = position.zoom;
		Projection projection = map.getProjection();
		VisibleRegion visibleRegion = projection.getVisibleRegion();
		
		if (!TextUtils.isEmpty(mTrendFilter)) {
			mMapTrendOverlayTextView.setText(mTrendFilter);
			mMapTrendOverlay.setVisibility(View.VISIBLE);
		}else {
			mMapTrendOverlay.setVisibility(View.GONE);
		}
		
		loadMap(visibleRegion, zoom);
		loadTrendingOpinions(visibleRegion, zoom);
		loadLeaders(visibleRegion, zoom);
	}
	
	private void loadTrendingOpinions(final VisibleRegion visibleRegion, final float zoom) {
		mListView.loadAdapterAsync(new ListLayoutRecyclerView.ListAdapterLoaderListener() {
			@Override
			public void onSetAdapter(RecyclerView.Adapter adapter) {
				// The header shows the server total before the word, for example "45" followed by
				// the opinions string.
				mListview_header_text.setText(String.format("%s %s", ((RecyclerViewEx.EndlessAdapter)adapter).getTotalItemCount(), getString(R.string.opinions)));
			}
			
			@Override
			public RecyclerView.Adapter loadAdapter() {
				return new OpinionAdapter(
					zoom, 
					visibleRegion
				);
			}
		});
	}
	
	/**
	 * Only the latest map request matters; cancelling the previous task keeps an older result from
	 * replacing the circles of a newer one.
	 */
	private AsyncTask<Void, Void, JsonElement> loadMapTask;
	private void loadMap(final VisibleRegion visibleRegion, final float zoom) {
		if (loadMapTask != null) {
			loadMapTask.cancel(true);
		}
		loadMapTask = new AsyncTask<Void, Void, JsonElement>() {
			private JsonElement doRequest(double northEastLat, double northEastLng, double southWestLat, double southWestLng) {
		    	String params = String.format(
		    		"zoomLevel=%s&northEastLat=%s&northEastLng=%s&southWestLat=%s&southWestLng=%s", 
		    		(int)zoom, 
		    		northEastLat, 
		    		northEastLng, 
		    		southWestLat, 
		    		southWestLng
		    	);
		    	
		    	if (mLastMyLocation != null) {
			    	params += String.format(
			    		"&myLat=%s&myLng=%s", 
			    		mLastMyLocation.getLatitude(),
			    		mLastMyLocation.getLongitude()
			    	);
			    }
		    	
		    	// Filtered requests go to the online map endpoint with opinionsFilter or
		    	// trendsFilter, plural names unlike the list requests; without a filter the
		    	// offline map endpoint is used.
		    	String service;
		    	if (!TextUtils.isEmpty(mSearchPattern)) {
		    		service = "opinions/OpinionsOnlineMap";
		    		try {
						params += String.format("&opinionsFilter=%s", URLEncoder.encode(mSearchPattern, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}else if (!TextUtils.isEmpty(mTrendFilter)) {
					service = "opinions/OpinionsOnlineMap";
					try {
						params += String.format("&trendsFilter=%s", URLEncoder.encode(mTrendFilter, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}else {
					service = "opinions/OpinionsOfflineMap";
				}
		    	
		    	return new JsonRequestHelper(service)
		    		.setRequestParams(params)
		    		.sendRequest(ServiceManager.getPrimaryService());
			}
			
			@Override
			protected JsonElement doInBackground(Void... params) {
				return doRequest(
					visibleRegion.latLngBounds.northeast.latitude, 
					visibleRegion.latLngBounds.northeast.longitude, 
					visibleRegion.latLngBounds.southwest.latitude, 
					visibleRegion.latLngBounds.southwest.longitude
				);
			}
            
			@Override
			protected void onPostExecute(JsonElement result) {
				// All circles are removed before the result is drawn, so a missing or non-array
				// result leaves the map empty.
				if (!isCancelled()) {
					mMarkers.clear();
					map.clear();
					
					if (result != null && result.isJsonArray()) {
						JsonArray array = result.getAsJsonArray();
						
						int sc = getResources().getColor(R.color.opinion_stroke);
						int fc = getResources().getColor(R.color.opinion_fill);
						
						for(int i=0;i < array.size();i++) {
							JsonObject item = array.get(i).getAsJsonObject();
							JsonObject center = item.get("Center").getAsJsonObject();
							// Each item becomes a circle at its Center Lat/Lng with its Radius,
							// drawn with the opinion stroke and fill colours.
							mMarkers.add(map.addCircle(new CircleOptions()
				                .center(new LatLng(center.getAsJsonPrimitive("Lat").getAsDouble(), center.getAsJsonPrimitive("Lng").getAsDouble()))
				                .radius(item.getAsJsonPrimitive("Radius").getAsDouble())
				                .strokeColor(sc)
				                .strokeWidth(GlobalConfiguration.getDimensionSize(2))
				                .fillColor(fc)));
						}
					}
				}
			}
            
        };
		loadMapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private void loadLeaders(final VisibleRegion visibleRegion, final float zoom) {
		mLeaders_grid.loadAdapterAsync(new ListLayoutRecyclerView.ListAdapterLoaderListener() {
			@Override
			public void onSetAdapter(RecyclerView.Adapter adapter) {
				// The leaders header is built from the option_leaders_count string with the server
				// total.
				mLeaders_header_text.setText(OpinionTrendsActivity.this.getString(R.string.option_leaders_count, ((RecyclerViewEx.EndlessAdapter)adapter).getTotalItemCount()));
			}
			
			@Override
			public RecyclerView.Adapter loadAdapter() {
				return new LeadersAdapter(
					zoom, 
					visibleRegion
				);
			}
		});
	}

	/**
	 * The first fix centres the camera; later fixes only update the position sent with requests.
	 */
	@Override
	public void onMyLocationChange(Location location) {
		if (mLastMyLocation == null) {
			moveToPosition(location);
		}
		mLastMyLocation = location;
	}
	
	/**
	 * At most one suggestions request is current; a new one cancels the previous task.
	 */
	private AsyncTask<Void, Void, JsonElement> suggestionsTask;
	private void populateSuggestions() {
		if (suggestionsTask != null) {
			suggestionsTask.cancel(true);
		}
		suggestionsTask = new AsyncTask<Void, Void, JsonElement>() {
			// The query is read when the task is built, on the calling thread, so the background
			// work never touches the view.
			private String searchPattern = mSearchView.getQuery().toString();
			final List<String> mHistory = new ArrayList<String>(3);
			@Override
			protected JsonElement doInBackground(Void... params) {
				String param = null;
				try {
					// Up to 3 history entries are fetched for search area 3; unless cancelled, a
					// second request asks for up to 5 matching opinions and trends.
					param = String.format(
						"SearchArea=%s&pattern=%s&rowCount=%s",
						3,
						URLEncoder.encode(searchPattern, "UTF-8"),
						3
					);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				JsonElement result = new JsonRequestHelper("fts/GetHistory").setRequestParams(param).sendRequest(ServiceManager.getPrimaryService());
				if (result != null && !isCancelled() && result.isJsonArray()) {
					JsonArray array = result.getAsJsonArray();
					for (int i=0; i<array.size(); i++) {
						mHistory.add(array.get(i).getAsString());
					}
				}
				
				if (!isCancelled()) {
		            param = null;
					try {
			            param = String.format(
			            	"pattern=%s&rowCount=%s",
							URLEncoder.encode(searchPattern, "UTF-8"),
			            	5
			            );
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
		            result = new JsonRequestHelper("Opinions/SearchOpinions").setRequestParams(param).sendRequest(ServiceManager.getPrimaryService());
					return result;
				}				
				return null;
			}
			
			@Override
			protected void onPostExecute(JsonElement result) {
				if (!isCancelled()) {
					
					// Rows are built in a fixed order: history header and entries, popular
					// opinions, one row holding all trend labels, then a clear-history link when
					// there was history.
					final List<View> views = new ArrayList<View>();

					// History
					if (mHistory.size() > 0) {
						SearchHeaderListItem view = new SearchHeaderListItem(OpinionTrendsActivity.this, null);
						view.txtTitle.setText(getString(R.string.history));
						views.add(view);
					
						for (int i = 0; i < mHistory.size(); i++) {
							SearchListItem item = new SearchListItem(OpinionTrendsActivity.this, null);
							views.add(item);

							final String historyItem = mHistory.get(i);
							item.txtTitle.setText(historyItem);
							item.setOnClickListener2(new OnClickListener() {
								@Override
								public void onClick(View v) {
									mSearchView.setQuery(historyItem, false);
									mSearchView.clearFocus();
									mSearchPattern = historyItem;
									mTrendFilter = null;
									loadOpinions();
								}
							});
						}
					}
					
					if (result != null && !result.isJsonNull()) {
						JsonObject jsonObject = result.getAsJsonObject();
						
						// Opinions
						JsonArray opinions = jsonObject.get("Opinions").getAsJsonArray();
						if (opinions.size() > 0) {
							SearchHeaderListItem item = new SearchHeaderListItem(OpinionTrendsActivity.this, null);
							item.txtTitle.setText("Popular Opinions");
							views.add(item);

							for (int i = 0; i < opinions.size(); i++) {
								final OpinionSuggestionItem suggestion = new OpinionSuggestionItem(OpinionTrendsActivity.this, null);
								views.add(suggestion);

								JsonObject opinionObject = opinions.get(i).getAsJsonObject();
								final Opinion opinion = new Opinion(opinionObject);
								suggestion.txtTitle.setText(opinion.text);
								suggestion.txtCount.setText(String.valueOf(opinion.numberOfFollowers));
								suggestion.statusIcon.setImageResource(opinion.followedByCurrentUser ? R.drawable.i_check : R.drawable.i_plus_gray);
								
								suggestion.setOnClickListener2(new OnClickListener() {
									@Override public void onClick(View v) {
										openOpinion(opinion);
										mSearchView.clearFocus();
									}
								});
								
								suggestion.statusLayout.setOnClickListener(new OnClickListener() {
									@Override public void onClick(View v) {
										if (!isFollowingProcessing(opinion)) {
											// Following from a suggestion also updates the
											// matching row in the list by id, since the list holds
											// different Opinion objects parsed from another
											// response.
											if (doChangeFollow(opinion, new Runnable() {
												@Override
												public void run() {
													suggestion.statusIcon.setImageResource(opinion.followedByCurrentUser ? R.drawable.i_check : R.drawable.i_plus_gray);
													suggestion.statusIcon.setVisibility(View.VISIBLE);
													suggestion.statusProgress.setVisibility(View.INVISIBLE);
													
													OpinionAdapter opinionAdapter = (OpinionAdapter)mListView.getCurrentList().getAdapter();
													if (opinionAdapter != null) {
														List<Opinion> items = ((OpinionAdapter)mListView.getCurrentList().getAdapter()).items;
														if (items != null) {
															for (int i=0;i<items.size();i++) {
																if (items.get(i).id == opinion.id) {
																	items.get(i).followedByCurrentUser = opinion.followedByCurrentUser;
																	mListView.getCurrentList().getAdapter().notifyItemChanged(i);
																	break;
																}
															}
														}
													}
												}
											})) {
												suggestion.statusIcon.setVisibility(View.INVISIBLE);
												suggestion.statusProgress.setVisibility(View.VISIBLE);
											}
										}
									}
								});
							}
						}
						
						// Trends
						JsonArray trends = jsonObject.get("Trends").getAsJsonArray();
						if (trends.size() > 0) {
							SearchHeaderListItem item = new SearchHeaderListItem(OpinionTrendsActivity.this, null);
							item.txtTitle.setText("Popular tags");
							views.add(item);
							
							TrendsSuggestionItem suggestion = new TrendsSuggestionItem(OpinionTrendsActivity.this, null);
							views.add(suggestion);
							
							for (int i = 0; i < trends.size(); i++) {
								JsonObject trendObject = trends.get(i).getAsJsonObject();
								final String trend = trendObject.get("Text").getAsString();
								suggestion.addItem(trend, new OnClickListener() {
									@Override
									public void onClick(View v) {
										showTrend(trend);
									}
								});
							}
						}
					}
					
					if (mHistory.size() > 0) {
						SearchListItem item = new SearchListItem(OpinionTrendsActivity.this, null);
						views.add(item);
						item.txtTitle.setTextAppearance(OpinionTrendsActivity.this, R.style.search_links);
						item.txtTitle.setText(getString(R.string.clear_history));
						item.setOnClickListener2(new View.OnClickListener() {
							public void onClick(View v) {
								clearHistory();
							}
						});
					}

					// The cursor only supplies a row count equal to the number of views; getView
					// is overridden to return the prebuilt views, so newView and bindView are
					// never used.
					MatrixCursor fake = new MatrixCursor(new String[]{BaseColumns._ID});
					for (int i=0;i<views.size();i++) {
						fake.addRow(new Object[]{String.valueOf(i)});
					}	    		
					CursorAdapter adapter = new CursorAdapter(OpinionTrendsActivity.this, fake) {
						@Override
						public View newView(Context context, Cursor cursor, ViewGroup parent) {
							return null;
						}
						
						@Override
						public void bindView(View view, Context context, Cursor cursor) {}
						
						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
							return views.get(position);
						}
				  	};
			    	mSearchView.setSuggestionsAdapter(adapter);
			    	// The dropdown opens only when there is something to show and the field still
			    	// has focus, and is dismissed otherwise.
			    	if (views.size() > 0 && mSearchView.hasFocus()) {
			    		mAutoCompleteTextView.showDropDown();
		    		}else {
			    		mAutoCompleteTextView.dismissDropDown();
		    		}
					
				}
			}
		};
		suggestionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private void showTrend(String trend) {
		showTrend(trend, null);
	}

	/**
	 * Sets both filters; a null search clears the field's text. Open panels are collapsed before
	 * the reload.
	 */
	private void showTrend(String trend, String search) {
		mSearchPattern = search;
		mTrendFilter = trend;
		mSearchView.setQuery(mSearchPattern, false);
		mSearchView.clearFocus();
		collapseActiveView();
		loadOpinions();
	}

	/**
	 * Empty patterns are not stored; the request runs on the thread pool and its result is
	 * ignored.
	 */
	private void addHistory(final String pattern) {
		if (!TextUtils.isEmpty(pattern)) {
			GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("pinions/AddOpinionHistory") {
				@Override
				public void run() {
					JsonObject body = new JsonObject();
					body.addProperty("pattern", pattern);
					new JsonRequestHelper("Opinions/AddOpinionHistory")
						.setRequestBody(body.toString())
						.sendRequest(ServiceManager.getPrimaryService());
				}
			});
		}
	}
	
	/**
	 * Clears the search history on the server, then rebuilds the suggestions unless the activity
	 * is finishing.
	 */
	private void clearHistory() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
            	new JsonRequestHelper("fts/RemoveHistory")
            		.setRequestParams("SearchArea=3")
            		.sendRequest(ServiceManager.getPrimaryService());
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (!isCancelled() && !isFinishing()) {
					populateSuggestions();
				}
			}
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Returns true when a request was started, false when a device account was sent to
	 * authorization instead. The visible region is read here on the UI thread, where GoogleMap
	 * must be used, before the work moves to the thread pool.
	 */
	private boolean doChangeFollow(final Opinion item, final Runnable callback) {
		if (ServiceManager.getPrimaryService().isDeviceAccount()) {
			startActivity(GApp.sInstance.getPageController().getAuthorization());
		}else {
			mOpinionProcessingHash.add(item.id);
			
			Projection projection = map.getProjection();
			VisibleRegion visibleRegion = projection.getVisibleRegion();
			
			final boolean isVisible = mLastMyLocation != null && visibleRegion.latLngBounds.contains(new LatLng(mLastMyLocation.getLatitude(), mLastMyLocation.getLongitude()));
			GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("Opinion - change follow") {
				@Override
				public void run() {
					// The endpoint depends on the current state: followed items are unfollowed,
					// others followed.
					JsonElement result = new JsonRequestHelper(item.followedByCurrentUser ? "Opinions/UnFollowOpinionAsync" : "Opinions/FollowOpinionAsync")
						.setRequestBody(String.format(Locale.US, "{OpinionId: %s}", item.id))
						.sendRequest(ServiceManager.getPrimaryService());
					
					mOpinionProcessingHash.remove(item.id);
					
					// On success the flag flips and the follower count moves by one, for example
					// 12 to 13 on follow; visible followers change only when the user's location
					// was inside the map's visible region. A failed request leaves the item
					// unchanged.
					if (result != null) {
						item.followedByCurrentUser = !item.followedByCurrentUser;
						item.numberOfFollowers += item.followedByCurrentUser ? 1 : -1;
						if (isVisible) {
							item.numberOfVisibleFollowers += item.followedByCurrentUser ? 1 : -1;
						}
					}
					
					// The callback runs on the UI thread after success or failure, so spinners are
					// cleared either way, unless the task was cancelled or the activity is
					// finishing.
					if (!isCanceled() && !isFinishing()) {
						runOnUiThread(callback);
					}
				}
			});
			return true;
		}
		return false;
	}
	
	private boolean isFollowingProcessing(Opinion item) {
		return mOpinionProcessingHash.contains(item.id);
	}
	/**
	 * Opens the opinion's page by its web name; nothing happens when the web view is absent.
	 */
	private void openOpinion(Opinion item) {
		if (mArticleHtmlWebView != null) {
			mArticleHtmlWebView.showOpinion(item.webName);
		}
	}
	
	/**
	 * Builds profile search parameters from the account number and shows that profile in the web
	 * view; a JSON parse error is only printed.
	 */
	private void openUser(String const_enaccount) {
		if (mArticleHtmlWebView != null) {
			try {
				SearchDbAdapter.SearchParams search = new SearchDbAdapter.SearchParams();
				search.extend(new JSONObject("{'type':'profile','profileId':'"+const_enaccount+"'}"));
				mArticleHtmlWebView.showUserProfile(search);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Suggestion row reusing the opinion list row layout, with the title limited to two lines and
	 * the spinner hidden until a follow starts.
	 */
	private static class OpinionSuggestionItem extends LinearLayout implements SearchListItemListener {
		private final TextView txtTitle;
		private final TextView txtCount;
		private final ImageView statusIcon;
		private final ProgressBar statusProgress;
		private final View statusLayout;
		private View.OnClickListener mOnClickListener2;

		public OpinionSuggestionItem(Context context, AttributeSet attrs) {
			super(context, attrs);
			LayoutInflater.from(context).inflate(R.layout.opinion_listview_item, this);
			
			txtTitle = (TextView) findViewById(R.id.title);
			txtTitle.setMaxLines(2);
			txtTitle.setEllipsize(TextUtils.TruncateAt.END);
			txtCount = (TextView) findViewById(R.id.count);
			statusIcon= (ImageView) findViewById(R.id.status_icon);
			statusProgress = (ProgressBar) findViewById(R.id.status_progress);
			statusLayout = findViewById(R.id.status_layout);
			
			findViewById(R.id.status_progress).setVisibility(View.GONE);
		}

		@Override
		public void setOnClickListener2(View.OnClickListener listener) {
			// Kept separately from the view's own click listener because dropdown row clicks
			// arrive through SearchView's suggestion listener, which calls getOnClickListener2.
			mOnClickListener2 = listener;
		}

		@Override
		public OnClickListener getOnClickListener2() {
			return mOnClickListener2;
		}
	}
	
	/**
	 * Single suggestion row holding all trend labels in a flow layout; each label carries its own
	 * click handler.
	 */
	private static class TrendsSuggestionItem extends LinearLayout implements SearchListItemListener {
		private final HorizontalFlowLayout grid;
		
		private View.OnClickListener mOnClickListener2;

		public TrendsSuggestionItem(Context context, AttributeSet attrs) {
			super(context, attrs);
			
			LayoutInflater.from(context).inflate(R.layout.opinion_trends_trends, this);
			grid = (HorizontalFlowLayout)findViewById(R.id.list);
		}
		
		@Override
		public void setOnClickListener2(View.OnClickListener listener) {
			mOnClickListener2 = listener;
		}

		@Override
		public OnClickListener getOnClickListener2() {
			return mOnClickListener2;
		}
		
		/**
		 * Inflates one label, sets its text and handler, and appends it to the flow layout.
		 */
		public void addItem(String trend, OnClickListener listener) {
			View label = LayoutInflater.from(getContext()).inflate(R.layout.opinion_trend_label, grid, false);
			TextView trend_lable = (TextView)label.findViewById(R.id.title);
			trend_lable.setText(trend);
			trend_lable.setOnClickListener(listener);
			grid.addView(label);
		}
	}
	
	/**
	 * Fields are filled only for keys present in the JSON, so missing keys keep 0, null or false.
	 * Follow state and counts are changed in place by doChangeFollow, and with no equals override,
	 * list lookups match by reference.
	 */
	private static class Opinion {
        public long id;
        public String text;
        public String webName;
        public int numberOfFollowers;
        public int numberOfVisibleFollowers;
        public boolean followedByCurrentUser;
        public int rating;
        
        public Opinion(JsonObject obj) {
    		if (obj.has("OpinionId")) {
				id = obj.getAsJsonPrimitive("OpinionId").getAsLong();
			}
			if (obj.has("Text")) {
				text = obj.getAsJsonPrimitive("Text").getAsString();
			}
			if (obj.has("WebName")) {
				webName = obj.getAsJsonPrimitive("WebName").getAsString();
			}
			if (obj.has("NumberOfFollowers")) {
				numberOfFollowers = obj.getAsJsonPrimitive("NumberOfFollowers").getAsInt();
				
			}
			if (obj.has("NumberOfVisibleFollowers")) {
				numberOfVisibleFollowers = obj.getAsJsonPrimitive("NumberOfVisibleFollowers").getAsInt();
			}
			if (obj.has("FollowedByCurrentUser")) {
				followedByCurrentUser = obj.getAsJsonPrimitive("FollowedByCurrentUser").getAsBoolean();
			}
			if (obj.has("Rating")) {
				rating = obj.getAsJsonPrimitive("Rating").getAsInt();
			}
        }
    }
}
