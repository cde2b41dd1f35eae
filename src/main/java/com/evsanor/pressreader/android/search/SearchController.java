/*
 * Runs the search screen's work: suggestions, history and matching newspapers for the dropdown,
 * article search, per-issue hit counts, and launching store or order screens from a result.
 * requestShowDropDown cancels any pending SearchRunnable and queues a new one on a shared static
 * pool. That runnable reads the SearchDbAdapter cursors under a static lock and filters and sorts
 * newspapers from the provider. It then replaces mSearchItems and posts onSearchComplete to the UI
 * thread, so listeners must read getSearchItems only after that callback. The static helpers drain
 * the adapter's item cursor and always close it in a finally block.
 */
package com.evsanor.pressreader.android.search;

import android.app.Activity;
import android.content.Intent;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter.Mode;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.search.SearchDbAdapter.SearchParams;
import com.evsanor.pressreader.android.search.SearchDbAdapter.SearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class SearchController {
	/**
	 * Static and created lazily by requestShowDropDown, so every controller instance queues its
	 * dropdown searches on the same pool.
	 */
	private static volatile ThreadPool mThreadPool;
	/**
	 * Static, so runs from any controller read the adapter's suggestion and history cursors one
	 * run at a time rather than interleaving calls on them.
	 */
	private static final Object LOCK = new Object();
	/**
	 * Request code passed to startActivityForResult by all three SearchControllerHandler launches.
	 */
	public static final int CODE_SEARCH_NEWSPAPER = 511;
	
	public interface SearchListener {
		boolean searchText(final SearchParams params);
	}
	
	private final Activity mActivity;

	private SearchListener listener;
	
	public Activity getActivity() {
		return this.mActivity;
	}

	public SearchController(Activity context) {
		this.mActivity = context;
	}

	/**
	 * One dropdown search for a keyword. It checks isCanceled between cursor reads and newspapers,
	 * and a cancelled run returns without publishing, so the previous mSearchItems stays in place.
	 */
	private class SearchRunnable extends ThreadPool.TagedRunnable {
		private final SearchHintListener searchHintListener;
		private final String mSearchText;

		public SearchRunnable(final SearchHintListener listener, final String keyword) {
			super("SearchController SearchRunnable");
			this.mSearchText = keyword;
			this.searchHintListener = listener;
		}

		@Override
		public void run() {
			final List<SearchResult> suggestionItems = new ArrayList<SearchDbAdapter.SearchResult>();
			final List<SearchResult> historyItems = new ArrayList<SearchDbAdapter.SearchResult>();
			final List<SearchResult> issueItems = new ArrayList<SearchDbAdapter.SearchResult>();

			synchronized (LOCK) {
				// Suggestions and the newspaper match need at least three characters. For "ab"
				// only history is read and the issue list stays empty.
				if (mSearchText.length() > 2) {
					try {
						// Drains the suggestion cursor until it returns null or an empty map. Each
						// row may carry two candidate texts, and each goes through
						// insertSuggestion's duplicate and count checks.
						while (true) {
							if (this.isCanceled())
								return;
							final HashMap<String, String> result = GApp.sInstance.getSearchDbAdapter().getSuggestion(new SearchParams(mSearchText));
							if (result == null || result.isEmpty())
								break;
							insertSuggestion(suggestionItems, result.get("psuggestion"));
							insertSuggestion(suggestionItems, result.get("suggestion"));
						}
					} finally {
						// Runs on every exit, including a cancelled return, so the index cursor is
						// released before the history read or the next run starts.
						GApp.sInstance.getSearchDbAdapter().closeIndexItems();
					}
				}
				
				try {
					while (true) {
						if (this.isCanceled())
							return;
						final HashMap<String, String> result = GApp.sInstance.getSearchDbAdapter().getHistoryItem(new SearchParams(mSearchText));
						if (result == null || result.isEmpty())
							break;
						historyItems.add(new SearchResult(result.get("history_text")));
					}
				} finally {
					GApp.sInstance.getSearchDbAdapter().closeHistoryItems();
				}
			}
			
			List<Newspaper> filteredItems = null;
			
			final List<Service> services = GApp.sInstance.getServiceReachability().getOnlineServices(true);
			// With no online services the newspaper step is skipped and the founded count below
			// becomes 0.
			if (mSearchText.length() > 2 && !services.isEmpty()) {
				final NewspaperFilter filter = new NewspaperFilter(Mode.All);
				filter.filterKeyword = mSearchText.toLowerCase();
				filter.setServices(services);
				filteredItems = GApp.sInstance.getNewspaperProvider().filter(filter);				
				
				final List<Newspaper> items = new LinkedList<Newspaper>();
				for (Newspaper item : filteredItems) {
					if (this.isCanceled())
						return;
					// The provider filter's result is narrowed again here by the supplement-name
					// rule. filteredItems keeps the unnarrowed size, which is what is reported as
					// the founded count.
					if (isNewspaperMatched(mSearchText, item)) {
						items.add(item);
					}
				}

				// Built before sorting, so each newspaper's library item is looked up once. The
				// same map then supplies the issue date for each result.
				final NewspaperViewComparator comparator = new NewspaperViewComparator(items);
				Collections.sort(items, comparator);

				for (Newspaper item : items) {
					MyLibraryItem myLibraryItem = comparator.findMyLibrary(item);
					SearchResult searchResult = new SearchDbAdapter.SearchResult(item.getCid(),
							item.getTitle(), myLibraryItem == null ? null : myLibraryItem.getIssueDate());
					issueItems.add(searchResult);
				}
			}
			
			if (!this.isCanceled()) {
				// The worker thread replaces the field before posting the callback, so
				// onSearchComplete on the UI thread sees the new result set.
				mSearchItems = new SearchResultItems(mSearchText, filteredItems == null ? 0 : filteredItems.size(), issueItems, historyItems, suggestionItems);				
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						searchHintListener.onSearchComplete();
					}
				});
			}
		}
	}

	private SearchRunnable mSeachRunnable;

	/**
	 * Starts as an empty set with empty lists, so getSearchItems returns a usable object before
	 * any search finishes.
	 */
	private SearchResultItems mSearchItems = new SearchResultItems();

	public SearchResultItems getSearchItems() {
		return this.mSearchItems;
	}

	/**
	 * Snapshot of one dropdown search: the keyword, how many newspapers the provider filter
	 * returned, and the issue, history and suggestion lists. The no-argument form has empty lists
	 * and a null keyword.
	 */
	public static class SearchResultItems {
		public SearchResultItems() {
		}

		public SearchResultItems(final String sourceSearchText, final int founded, final List<SearchResult> issues,
                                 final List<SearchResult> history, final List<SearchResult> suggestions) {
			this.mSearchText = sourceSearchText;
			this.mIssuesFounded = founded;
			this.mIssueItems = issues;
			this.mHistoryItems = history;
			mSuggestionItems = suggestions;
		}

		public int getIssuesFounded() {
			return mIssuesFounded;
		}

		public void setIssuesFounded(int value) {
			mIssuesFounded = value;
		}

		public List<SearchResult> getIssueItems() {
			return mIssueItems;
		}

		public void setIssueItems(List<SearchResult> items) {
			mIssueItems = items;
		}

		public List<SearchResult> getHistoryItems() {
			return mHistoryItems;
		}
		
		public void setHistoryItems(List<SearchResult> items) {
			mHistoryItems = items;
		}

		public void setSuggestionItems(List<SearchResult> items) {
			mSuggestionItems = items;
		}

		public List<SearchResult> getSuggestionItems() {
			return mSuggestionItems;
		}

		private int mIssuesFounded;
		private List<SearchResult> mIssueItems = new ArrayList<SearchDbAdapter.SearchResult>();
		private List<SearchResult> mHistoryItems = new ArrayList<SearchDbAdapter.SearchResult>();
		private List<SearchResult> mSuggestionItems = new ArrayList<SearchDbAdapter.SearchResult>();
		public String mSearchText;
	}

	/**
	 * Walks the adapter's result cursor until getItem returns null or an empty map. It keeps only
	 * articles whose issue is in the library and whose layout loads.
	 */
	public static List<Article> searchArticles(final SearchParams params) {
		List<Article> articleItems = new ArrayList<Article>();
		try {
			// Each getItem call yields the next row, so the loop ends only on a null or empty map
			// and closeItems must follow.
			while (true) {
				final HashMap<String, String> result = GApp.sInstance.getSearchDbAdapter().getItem(params);
				if (result == null || result.isEmpty())
					break;

				final String articleId = result.get(SearchDbAdapter.Columns.ARTICLE_ID);
				final String issueId = result.get(SearchDbAdapter.Columns.ISSUE_ID);
				final MyLibraryItem myLibraryItem = GApp.sInstance.getMyLibraryCatalog().findItem(issueId);
				
				if(myLibraryItem != null){
					// A missing layout is loaded and stored on the library item, so later hits in
					// the same issue reuse it instead of loading again. A load that yields null
					// just drops the hit.
					if (myLibraryItem.getLayout() == null) {
						myLibraryItem.setLayout(Issue.load(myLibraryItem));
					}
					if (myLibraryItem.getLayout() != null) {
						final Article article = myLibraryItem.getLayout().getArticle(UUID.fromString(articleId));
						if (article != null) {
							articleItems.add(article);
						}
					}
				}
			}
		} finally {
			GApp.sInstance.getSearchDbAdapter().closeItems();
		}
		return articleItems;
	}

	/**
	 * Counts from searchStatistics: total is every hit, issue is hits in the current library
	 * issue, and cid is the part of those whose issue id starts with the current item's cid.
	 */
	public static class SearchStatistics {
		public int total;
		public int issue;
		public int cid;
	}
	
	public static SearchStatistics searchStatistics(final SearchParams params){ 
		SearchStatistics result = new SearchStatistics();
		
		// With no current library item, only total is counted.
		final MyLibraryItem libraryItem = GApp.sInstance.getMyLibraryCatalog().getCurrent();
		
		try {
			while (true) {
				final HashMap<String, String> article = GApp.sInstance.getSearchDbAdapter().getItem(params);
				if (article == null || article.isEmpty())
					break;
				
				result.total++;
				if (libraryItem != null) {
					String issueId = article.get(SearchDbAdapter.Columns.ISSUE_ID);
					
					// equals returning true means issueId is not null here. The cid test compares
					// the first four characters of the issue id with the current item's cid.
					if (libraryItem.getIssueId().equals(issueId)) {
						result.issue++;
					
						if (libraryItem.getCid().equals(issueId.substring(0, 4))) {
							result.cid++;
						}
					}
				}
			}
		}
		finally {
			GApp.sInstance.getSearchDbAdapter().closeItems();
		}
		
		return result;
	}

	public void searchArticle(final SearchParams params) {
		// The query is stored in history before the listener runs, whether or not a listener is
		// set. The listener's boolean result is not used.
		GApp.sInstance.getSearchDbAdapter().insertHistory(params.getText());
		if(listener != null)
			listener.searchText(params);
	}

	public void setListener(SearchListener listener) {
		this.listener = listener;
	}

	/**
	 * Keeps the list in descending count order by inserting before the first entry with a smaller
	 * count. Equal counts keep arrival order: inserting 5 into [9,5,2] gives [9,5,5,2].
	 */
	private void insertSuggestionItem(List<SearchResult> suggestionItems, SearchResult item) {
		int size = suggestionItems.size();
		for (int i = 0; i < size; i++) {
			if (suggestionItems.get(i).getCount() < item.getCount()) {
				suggestionItems.add(i, item);
				return;
			}
		}
		suggestionItems.add(item);
	}

	/**
	 * Skips null or empty text and text already listed. SearchResult equality compares id and
	 * title, and text-only results all share an empty id. A suggestion with no matching articles
	 * is dropped.
	 */
	private void insertSuggestion(List<SearchResult> suggestionItems, String text) {
		if (text != null && text.length() != 0) {
			final SearchResult searchResult = new SearchResult(text);
			if (!suggestionItems.contains(searchResult)) {
				searchResult.setCount(GApp.sInstance.getSearchDbAdapter().getArticlesCount(new SearchParams(text)));
				if (searchResult.getCount() > 0) {
					insertSuggestionItem(suggestionItems, searchResult);
				}
			}
		}
	}
	
	/**
	 * Non-supplement newspapers always match. A supplement matches when any word of the search
	 * text, split on spaces and hyphens, is a case-insensitive prefix of its supplement name. For
	 * example, "new-york" gives "new" and "york", so a supplement named "York Edition" matches.
	 */
	private boolean isNewspaperMatched(final String searchText, Newspaper item) {
		boolean isMatched = true;
		
		if (item.isSupplement()) {
			boolean isAnyMatched = false;
			String[] searchTexts = searchText.replace("-", " ").split(" ");
	
			for (String s : searchTexts) {				
				String trimmedString = s.trim();
				if (trimmedString.length() == 0) {
					continue;
				}
				
				if(item.getSupplementName().toLowerCase().startsWith(trimmedString.toLowerCase())) {
					isAnyMatched = true;
					break;
				}
			}
			
			isMatched = isAnyMatched;
		}
		
		return isMatched;
	}
	
	public void clearHistory() {
		GApp.sInstance.getSearchDbAdapter().clearHistory();
	}

	public static class SearchControllerHandler {
		
		/**
		 * Opens the local store filtered by the result's title and cid, then finishes the calling
		 * activity. The other two launches leave it open.
		 */
		public void openLocalStoreItemWithSupplements(final Activity mActivity, final SearchResult item) {
			final Intent intent = GApp.sInstance.getPageController().getLocalStore();
			
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			intent.putExtra("search_text", item.getTitle());	
			intent.putExtra("issue_cid", item.getId());
			mActivity.startActivityForResult(intent, CODE_SEARCH_NEWSPAPER);
			mActivity.finish();
		}
		
		public void openNewOrder(final Activity activity, final SearchResult item, final Newspaper newspaper) {
			Intent intent = GApp.sInstance.getPageController().getNewOrder(newspaper.getCid());

			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			activity.startActivityForResult(intent, CODE_SEARCH_NEWSPAPER);
		}
		
		public void openLocalStore(final Activity activity, String text) {
			final Intent intent = GApp.sInstance.getPageController().getLocalStore();
			intent.putExtra("search_text", text);
			activity.startActivityForResult(intent, CODE_SEARCH_NEWSPAPER);
		}
	}
	
	/**
	 * A newspaper with supplements goes to the filtered local store, and any other goes to its
	 * new-order screen. An id the provider does not know does nothing.
	 */
	public void openSource(final SearchResult item) {
		Newspaper newspaper = GApp.sInstance.getNewspaperProvider().getNewspaper(item.getId());
		if (newspaper != null) {
			if (newspaper.getSupplementsCount() > 0) {
				mSearchControllerHandler.openLocalStoreItemWithSupplements(mActivity, item);
			} else {
				mSearchControllerHandler.openNewOrder(mActivity, item, newspaper);
			}
		}
	}
	
	private final SearchControllerHandler mSearchControllerHandler = new SearchControllerHandler();
	public void searchSource(String text) {
		mSearchControllerHandler.openLocalStore(mActivity, text);
	}

	/**
	 * Orders matched newspapers for the dropdown: library newspapers first with the newest
	 * download first, then favorites, then higher rate, then titles in descending case-insensitive
	 * order. Comparing item2's values against item1's is what gives the descending order. For
	 * example, if item2 was downloaded later, compare returns a positive value and item1 sorts
	 * after it.
	 */
	private static class NewspaperViewComparator implements Comparator<Newspaper> {
		private final List<MyLibraryItem> mMyLibraryItems;
		private final Hashtable<Newspaper, MyLibraryItem> mHash = new Hashtable<Newspaper, MyLibraryItem>();

		public NewspaperViewComparator(List<Newspaper> items) {
			mMyLibraryItems = GApp.sInstance.getMyLibraryCatalog().getItems();
			for (Newspaper item : items) {
				MyLibraryItem myLibraryItem = getMyLibrary(item);
				if (myLibraryItem != null) {
					mHash.put(item, myLibraryItem);
				}
			}
		}

		public MyLibraryItem findMyLibrary(Newspaper item) {
			return mHash.get(item);
		}
		
		@Override
		public int compare(Newspaper item1, Newspaper item2) {
			final MyLibraryItem lMyLibrary = findMyLibrary(item2);
			final MyLibraryItem rMyLibrary = findMyLibrary(item1);

			if (lMyLibrary != null && rMyLibrary != null && lMyLibrary.getDownloadDate() != null &&
					rMyLibrary.getDownloadDate() != null) {
				return lMyLibrary.getDownloadDate().compareTo(rMyLibrary.getDownloadDate());
			}

			// Reached when one side has no library item, or a download date is missing. In that
			// case whichever side has a library entry sorts first, and among library entries a dated one
			// sorts first.
			if (lMyLibrary != null && rMyLibrary != null) {
				return (lMyLibrary.getDownloadDate() != null ? 1 : 0) - (rMyLibrary.getDownloadDate() != null ? 1 : 0);
			} else if (lMyLibrary != null) {
				return 1;
			} else if (rMyLibrary != null) {
				return -1;
			} else {
				if (item2.isFavorite() != item1.isFavorite()) {
					return item2.isFavorite() ? 1 : -1;
				}
				if (item2.getRate() != item1.getRate()) {
					return item2.getRate() > item1.getRate() ? 1 : -1;
				}
				return item2.getTitle().compareToIgnoreCase(item1.getTitle());
			}
		}
		
		/**
		 * Among library items with the newspaper's cid, picks the one with the latest download
		 * date. If none has a date, it keeps the first match. For dates null, March and May it
		 * returns the May item.
		 */
		private MyLibraryItem getMyLibrary(Newspaper item) {
			MyLibraryItem foundedItem = null;
			
			for (MyLibraryItem myLibraryItem : mMyLibraryItems) {
				if (myLibraryItem.getCid().equals(item.getCid())) {					
					if (foundedItem == null) {
						foundedItem = myLibraryItem;
					}					
					if (myLibraryItem.getDownloadDate() != null && (foundedItem.getDownloadDate() == null || foundedItem.getDownloadDate().before(myLibraryItem.getDownloadDate()))) {						
						foundedItem = myLibraryItem;
					}
				}
			}
		

			return foundedItem;
		}
	}

    /**
     * Clears any pending searches.
     */
    public synchronized void clear() {
        // mSeachRunnable is only set after the pool exists, so a non-null runnable means
        // mThreadPool is not null here.
        if (mSeachRunnable != null)
            mThreadPool.remove(mSeachRunnable);
    }

	/**
	 * Synchronized, so replacing and queueing the runnable cannot interleave with clear or with
	 * another request on this controller.
	 */
	public synchronized void requestShowDropDown(SearchHintListener listener, String keyword) {
		if (mSeachRunnable != null)
			mThreadPool.remove(mSeachRunnable);
		if (mThreadPool == null)
			mThreadPool = new ThreadPool("SearchController", 1, 1);
		mSeachRunnable = new SearchRunnable(listener, keyword);
		mThreadPool.execute(mSeachRunnable);
	}

	public interface SearchHintListener {
		void onSearchComplete();
	}
}
