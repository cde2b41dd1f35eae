/*
 * A search box built on SearchView that fills its suggestion drop-down with rows it builds itself:
 * matching sources, then suggestions, then history, then action links. Typing sends the trimmed
 * text to a SearchController. When results arrive through onSearchComplete, build() splits the
 * available rows among the three groups, creates the views and wraps them in a cursor adapter
 * whose row count matches the view list. Tapping a row goes through the suggestion listener, which
 * runs the click action stored on that row. Submitting runs an article search, and detaching stops
 * later rebuilds and releases the popup and controller state.
 */
package com.evsanor.pressreader.android.search;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.os.Build;
import android.provider.BaseColumns;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.SearchView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.EditText;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.sharing.Sharing;
import com.evsanor.pressreader.android.smartflow.SmartPopupWindow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class SearchLayout extends SearchView implements SearchController.SearchHintListener {

	/**
	 * The SearchView's own text field, looked up by id in init. When it is null, the focus
	 * handling is not installed.
	 */
	private SearchAutoComplete mSearchAutoComplete;
	private SearchController mSearchController;

	/**
	 * Optional outside listener, told of focus changes on the text field before the keyboard is
	 * hidden on focus loss.
	 */
	private OnFocusChangeListener mSuggestionOnFocusChangeListener;

	/**
	 * Group indices shared by ITEMS_COUNT_LIMIT, the count arrays and the result of
	 * calculateItemsCount.
	 */
	private final static int INDEX_HISTORY = 0;
	private final static int INDEX_ISSUES = 1;
	private final static int INDEX_SUGGESTION = 2;



	/**
	 * Share of the remaining rows each group may take. There is one row per group and one column
	 * per typed length: 0, 1, 2, or 3 and more. With an empty query every row goes to history;
	 * with three or more characters history gets 0.2, and sources and suggestions get 0.4 each.
	 */
	private final static float[][] ITEMS_COUNT_LIMIT = new float[3][4];
	static {
		ITEMS_COUNT_LIMIT[INDEX_HISTORY] = new float[] { 1.0f, 0.5f, 0.25f, 0.2f };
		ITEMS_COUNT_LIMIT[INDEX_ISSUES] = new float[] { 0f, 0.25f, 0.25f, 0.4f };
		ITEMS_COUNT_LIMIT[INDEX_SUGGESTION] = new float[] { 0f, 0.25f, 0.5f, 0.4f };
	}

	/**
	 * Static, so the last typed text is shared by every instance and outlives this view;
	 * restoreText puts it back.
	 */
	private static String sLastTypedText = "";
	/**
	 * Advanced-search popup, created on first use and destroyed on detach.
	 */
	private SmartPopupWindow mSmartPopupWindow;

	/**
	 * Set on detach so that a late onSearchComplete no longer rebuilds this view.
	 */
	private boolean mIsDetached;
	
	public SearchLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SearchLayout(Context context) {
		super(context);
		init();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	public void setSuggestionOnFocusChangeListener(OnFocusChangeListener suggestionOnFocusChangeListener) {
		mSuggestionOnFocusChangeListener = suggestionOnFocusChangeListener;
	}

	public SearchController getController() {
		return mSearchController;
	}

	/**
	 * Rebuilds the drop-down from the controller's latest results, but only when they belong to
	 * the current trimmed query, so results for older text are ignored.
	 */
	private void build() {

		Rect r = new Rect();
		getWindowVisibleDisplayFrame(r);
		// Pixels between this view's bottom and the bottom of the visible window frame, which is
		// the height the drop-down can fill.
		final int maxHeight = r.bottom - getBottom();

		String query = getQuery().toString();
		// Column into ITEMS_COUNT_LIMIT, from 0 to 3, counted on the untrimmed query.
		final int keysCount = Math.min(3, query.length());
		final int item_height = getResources().getDimensionPixelSize(R.dimen.search_list_item_height);
		SearchController.SearchResultItems searchResultItems = mSearchController.getSearchItems();
		
		if (searchResultItems != null && query.trim().equals(searchResultItems.mSearchText)) {
	
			final int[] itemsCountArray = new int[3];
			itemsCountArray[INDEX_HISTORY] = searchResultItems.getHistoryItems().size();
			itemsCountArray[INDEX_SUGGESTION] = searchResultItems.getSuggestionItems().size();
			itemsCountArray[INDEX_ISSUES] = searchResultItems.getIssueItems().size();
	
			final float[] percentages = new float[3];
			for (int i = 0; i < 3; ++i) {
				percentages[i] = ITEMS_COUNT_LIMIT[i][keysCount];
			}
	
			// The row budget is at least 4. For example, 900 px free at 60 px per row gives max(8,
			// 15) - 4 = 11. Headers, the remaining-count row and the link rows are added on top of
			// this budget.
			int[] results = calculateItemsCount(percentages, itemsCountArray, Math.max(8, maxHeight / item_height) - 4);
	
			final List<View> views = new ArrayList<View>();
	
			// Groups appear in this order whatever their index values.
			buildItemsSources(searchResultItems, views, results[INDEX_ISSUES]);
			buildItemsSuggestions(searchResultItems.getSuggestionItems(), views, results[INDEX_SUGGESTION]);
			buildItemsHistory(searchResultItems.getHistoryItems(), views, results[INDEX_HISTORY]);
			buildItemsAdvancedItems(views);
	
			// The first row gets rounded top corners and the last row gets rounded bottom corners.
			// A leading header also loses its divider.
			if (views.size() > 0) {
				View view = views.get(0);
				if (view instanceof SearchHeaderListItem) {
					view.setBackgroundResource(R.drawable.menu_list_header_bg_light_top_rounded);
					((SearchHeaderListItem) view).divider.setVisibility(GONE);
				} else if (view instanceof SearchListItemListener) {
					view.setBackgroundResource(R.drawable.menu_list_item_bg_light_rounded_top);
				}
				view = views.get(views.size() - 1);
				if (view instanceof SearchListItemListener) {
					view.setBackgroundResource(R.drawable.menu_list_item_bg_light_rounded_bottom);
				}
			}
	
			// One id-only cursor row per view, so the adapter's count equals views.size().
			final MatrixCursor cursor = new MatrixCursor(new String[] { BaseColumns._ID });
			for (int i = 0; i < views.size(); i++) {
				cursor.addRow(new Object[] { String.valueOf(i) });
			}
	
			setSuggestionsAdapter(new CursorAdapter(getContext(), cursor) {
	
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// Returns the prebuilt view for that position and ignores convertView, so rows
					// are never recycled and newView and bindView are not reached through it.
					return views.get(position);
				}
	
				@Override
				public void bindView(View view, Context context, Cursor cursor) {
				}
	
				@Override
				public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
					return null;
				}
	
			});
			
			requestLayout();
		}
	}

	/**
	 * Hands out the total in passes. In each pass, every group in turn takes the truncated share
	 * of what is still left, or all of its items if it has fewer. Passes repeat until one hands
	 * out nothing or the total reaches zero, and itemsCount is used up along the way. Example:
	 * total 16, shares 0.25/0.25/0.5 and counts 10/3/10 give 4/3/4, then 1/0/2, then 0/0/1. That
	 * ends at 5/3/7 with one row left over, because every share then truncates to 0.
	 */
	private int[] calculateItemsCount(float[] percentages, int[] itemsCount, int total) {
		int[] result = new int[percentages.length];
		int totalOld;
		do {
			totalOld = total;
			for (int i = 0; i < result.length && total > 0; i++) {
				int maxCount = (int) ((float) (total) * percentages[i]);
				if (itemsCount[i] > maxCount) {
					itemsCount[i] -= maxCount;
					result[i] += maxCount;
					total -= maxCount;
				} else {
					total -= itemsCount[i];
					result[i] += itemsCount[i];
					itemsCount[i] = 0;
				}
			}
		} while (totalOld != total && total > 0);
		return result;
	}

	private void buildItemsSources(SearchController.SearchResultItems searchResultItems, List<View> views, int maxCount) {

		// Offline, no source rows are added at all, not even the header.
		if (NetworkConnectionManager.isNetworkAvailable()) {
			final List<SearchDbAdapter.SearchResult> items = searchResultItems.getIssueItems();

			// The header is added whenever there is budget, even if there are no issue items.
			if (maxCount > 0) {

				Display display = getActivity().getWindowManager().getDefaultDisplay();

				final boolean isPortrait;
				// Orientation is judged from the display's pixel size: portrait allows 5 rows and
				// landscape allows 2.
				if (display.getHeight() > display.getWidth()) {
					isPortrait = true;
				} else {
					isPortrait = false;
				}

				int count = isPortrait ? 5 : 2;
				maxCount = Math.min(maxCount, count);

				int addedCount = 0;
				SearchHeaderListItem header = new SearchHeaderListItem(getContext(), null);
				header.txtTitle.setText(getContext().getString(R.string.local_store_title));
				views.add(header);
				
				for (int i = 0; i < maxCount && i < items.size(); i++, addedCount++) {
					final SearchListItem view = new SearchListItem(getContext(), null);
					views.add(view);
					final SearchDbAdapter.SearchResult item = items.get(i);
					view.txtTitle.setText(item.getTitle());
					view.setOnClickListener2(new OnClickListener() {

						@Override
						public void onClick(View v) {
							mSearchController.openSource(item);
						}
					});
					
					if (item.getDate() != null) {
						view.txtDescription.setText((new SimpleDateFormat("d MMM yyyy")).format(item.getDate()));
					}
				}

				// Adds a row with the count of found sources not shown, for example 12 found and 5
				// shown gives 7.
				if (searchResultItems.getIssuesFounded() > addedCount) {
					SearchListItem view = new SearchListItem(getContext(), null);
					view.txtTitle.setText(GApp.sInstance.getString(R.string.more_n_sources, (searchResultItems.getIssuesFounded() - addedCount)));
					view.setOnClickListener2(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							// Searches sources for the trimmed query in the box at tap time, not
							// the text at build time.
							mSearchController.searchSource(getQuery().toString().trim());
						}
					});
					views.add(view);
				}
			}
		}
	}

	/**
	 * Suggestion rows show the match count, left blank when it is zero or less. Tapping sets the
	 * query and submits it.
	 */
	private void buildItemsSuggestions(final List<SearchDbAdapter.SearchResult> items, List<View> views, int maxCount) {
		if (maxCount > 0) {
			SearchHeaderListItem header = new SearchHeaderListItem(getContext(), null);
			header.txtTitle.setText(getContext().getString(R.string.suggestions));
			views.add(header);

			for (int i = 0; i < maxCount && i < items.size(); i++) {
				final SearchListItem view = new SearchListItem(getContext(), null);
				views.add(view);
				final SearchDbAdapter.SearchResult item = items.get(i);
				view.txtTitle.setText(item.getTitle());
				view.txtDescription.setText(item.getCount() > 0 ? String.valueOf(item.getCount()) : "");
				view.setOnClickListener2(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						setQuery(item.getTitle(), true);
						
					}
				});
			}
		}
	}

	/**
	 * History rows behave like suggestions but show no count.
	 */
	private void buildItemsHistory(final List<SearchDbAdapter.SearchResult> items, List<View> views, int maxCount) {
		if (maxCount > 0) {
			SearchHeaderListItem header = new SearchHeaderListItem(getContext(), null);
			header.txtTitle.setText(getContext().getString(R.string.history));
			views.add(header);

			for (int i = 0; i < maxCount && i < items.size(); i++) {
				final SearchListItem view = new SearchListItem(getContext(), null);
				views.add(view);
				final SearchDbAdapter.SearchResult item = items.get(i);
				view.txtTitle.setText(item.getTitle());
				view.setOnClickListener2(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						setQuery(item.getTitle(), true);
					}
				});
			}
		}
	}

	/**
	 * Always adds a clear-history link, and adds an advanced-search link only when the network is
	 * available.
	 */
	private void buildItemsAdvancedItems(List<View> views) {
		SearchListItem view;

		view = new SearchListItem(getContext(), null);
		views.add(view);
		view.setOnClickListener2(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (mSearchController != null) {
					mSearchController.clearHistory();
				}
				// Asks for fresh results for the current text so the drop-down is rebuilt after
				// clearing.
				mSearchController.requestShowDropDown(SearchLayout.this, getQuery().toString());
			}
		});
		view.txtTitle.setTextAppearance(getContext(), R.style.search_links);
		view.txtTitle.setText(getContext().getString(R.string.clear_history));
		
		if (NetworkConnectionManager.isNetworkAvailable()) {
			view = new SearchListItem(getContext(), null);
	
			views.add(view);
			view.setOnClickListener2(new OnClickListener() {
	
				@Override
				public void onClick(View arg0) {
	
					// Closes the drop-down and keyboard before the popup is shown.
					showDropDown(false);
					hideKeyboard();
					if (mSmartPopupWindow == null) {
						initPopup();
						
					}
					mSmartPopupWindow.showSearch(getQuery().toString());
				}
			});
			view.txtTitle.setTextAppearance(getContext(), R.style.search_links);
			view.txtTitle.setText(getContext().getString(R.string.advanced_search));
		}

	}

	/**
	 * Called from both constructors once SearchView has inflated its children, so search_src_text
	 * can be found.
	 */
	private void init() {
		mSearchAutoComplete = (SearchAutoComplete) findViewById(R.id.search_src_text);

		if (mSearchAutoComplete != null) {
			// Threshold 0 lets the drop-down open with an empty box.
			mSearchAutoComplete.setThreshold(0);

			mSearchAutoComplete.setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if (mSuggestionOnFocusChangeListener != null) {
						mSuggestionOnFocusChangeListener.onFocusChange(view, hasFocus);
					}
					if (!hasFocus) {
						hideKeyboard();
					}
				}
			});
		}
		mSearchController = new SearchController(getActivity());

		setOnQueryTextListener(new OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// After starting the article search, returning false leaves SearchView's default
				// submit handling in place.
				startSearch(true);
				return false;
			}

			@Override
			public boolean onQueryTextChange(String query) {
				// Every text change is recorded and sent on trimmed, including changes made by
				// setQuery.
				sLastTypedText = query;
				mSearchController.requestShowDropDown(SearchLayout.this, query.trim());
				return false;
			}
		});

		if (Build.VERSION.SDK_INT >= 11) {
			// An empty adapter is installed first; build later replaces it.
			MatrixCursor cursor = new MatrixCursor(new String[] { BaseColumns._ID });
			setSuggestionsAdapter(new CursorAdapter(getContext(), cursor) {
	
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					return null;
				}
	
				@Override
				public void bindView(View view, Context context, Cursor cursor) {
				}
	
				@Override
				public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
					return null;
				}
	
			});
		}
		
		// Asks for results for an empty query so the drop-down has content before anything is
		// typed.
		mSearchController.requestShowDropDown(SearchLayout.this, "");

		setOnSuggestionListener(new OnSuggestionListener() {

			@Override
			public boolean onSuggestionSelect(int arg0) {
				return false;
			}

			@Override
			public boolean onSuggestionClick(int position) {

				// Rows are prebuilt views, so a tap is resolved by fetching the view at that
				// position and running the action stored on it. Returning true stops SearchView's
				// default handling of the suggestion.
				Adapter adapter = getSuggestionsAdapter();
				if (adapter != null && adapter.getCount() > position && position >= 0) {
					View view = adapter.getView(position, null, null);
					if (view != null && view.isEnabled() && view instanceof SearchListItemListener) {
						OnClickListener listener = ((SearchListItemListener) view).getOnClickListener2();
						listener.onClick(view);
						return true;
					}
				}
				return false;
			}
		});

		setOnSearchClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

			}
		});

	}
	
	/**
	 * The popup is tied to this layout. Of its callbacks, only searchArticle does anything: it
	 * forwards to the controller.
	 */
	private void initPopup() {
		mSmartPopupWindow = new SmartPopupWindow(getActivity(), null, GApp.sInstance.getServiceReachability()
				.getPreferredOnlineService(null));
		mSmartPopupWindow.setSearchLayout(this);
		mSmartPopupWindow.setArticlePopupListener(new SmartPopupWindow.ArticlePopupListener() {
			
			@Override
			public void onArticleBookmarked(String objectId) {
			}

			@Override
			public void onTextViewClicked() {
				
			
				
			}

			@Override
			public void onShareClicked(Sharing.ShareService service) {
			}

			@Override
			public void onListenClicked() {
			}

			@Override
			public void onCopyClicked() {
			}

			@Override
			public void onArticlCommentsCountUpdate(String articleId, int number) {
			}

			@Override
			public void showOpinion(final String query) {
			}

			@Override
			public void searchArticle(SearchDbAdapter.SearchParams params) {
				getController().searchArticle(params);
			}

			@Override
			public void onDismiss() {
			}

			@Override
			public void showUserProfile(SearchDbAdapter.SearchParams params) {
			}
		});
	}

	/**
	 * clearFocus also fires the text field's focus listener with false, which hides the keyboard
	 * again.
	 */
	private void startSearch(boolean hideDropDown) {
		hideKeyboard();
		if (hideDropDown) {
			showDropDown(false);
			hideKeyboard();
			clearFocus();
		}

		// The untrimmed query is used; startSearch(String) skips only an empty string.
		startSearch(getQuery().toString());
	}

	public void hideKeyboard() {
		final InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(getWindowToken(), 0);
	}

	private void startSearch(String word) {
		if (!TextUtils.isEmpty(word)) {
			SearchDbAdapter.SearchParams searchParams = new SearchDbAdapter.SearchParams(word);
			if (mSearchController != null) {
				mSearchController.searchArticle(searchParams);
			}
		}
	}

	@Override
	public void onSearchComplete() {
		// Skips the rebuild when the view is disabled or detached, or the activity is finishing,
		// because build reads the window and the activity's display.
		if (isEnabled() && !mIsDetached && !getActivity().isFinishing()) {
			build();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Set before the controller is cleared so that onSearchComplete refuses to build from here
		// on.
		mIsDetached = true;
		if (mSmartPopupWindow != null) {
			mSmartPopupWindow.destroy();
			mSmartPopupWindow = null;
		}
		if (mSearchAutoComplete != null) {
			mSearchAutoComplete.dismissDropDown();
		}
		mSearchController.clear();
		super.onDetachedFromWindow();
	}

	public void restoreText() {
		// The query is not submitted, but the text change still reaches the controller through
		// onQueryTextChange.
		setQuery(sLastTypedText, false);
	}

	public void showDropDown(boolean show) {
		if (show) {
			// Showing always rebuilds; if the results do not match the current query, the
			// drop-down is left as it was.
			build();
		} else {
			mSearchAutoComplete.dismissDropDown();
		}
	}

	public EditText getSearchView() {
		return mSearchAutoComplete;
	}
	
	public Activity getActivity() {
		// Requires the context to be an AppCompat ContextThemeWrapper whose base context is the
		// Activity; any other context makes the cast throw.
		return ((Activity) ((ContextThemeWrapper) getContext()).getBaseContext());
	}
}
