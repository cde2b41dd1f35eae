/*
 * Defines the search data types and the schema that the controller reads through. SearchParams
 * carries the query as a JSON object, and SearchResult is one row for the dropdown, compared by id
 * and title. In this class the query methods return empty maps, empty lists or zero, and the
 * close, write and schema methods do nothing. The only concrete work is fillSearchInfo, which
 * walks every library issue on a background pool and passes each article to insert. The SQL
 * strings describe FTS4 tables for articles, suggestions and history, plus an fts4aux view over
 * the suggestions table.
 */
package com.evsanor.pressreader.android.search;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchDbAdapter {
	protected final String TABLE_NAME = "full_text_search";
	protected final String SUGGESTIONS_TABLE_NAME = "suggestions";
	protected final String HISTORY_TABLE_NAME = "full_text_search_history";
	protected final String TAG = "SearchDbAdapter";

	public static final String INDEX_NAME = "full_text_search_index";
	protected String lastKeyword = "";
	protected String lastHistoryKeyword = "";
	protected String lastIndexKeyword = "";

	/**
	 * Column names of the fts4aux view: term, the column number, the number of rows containing the
	 * term and its total occurrences.
	 */
	public static final class IndexColumns {
		
		public static final String COL = "col";
		public static final String DOCUMENTS = "documents";
		public static final String OCCURRENCES = "occurrences";
		
		public static final String TERM = "term";		
	}

	public static final class Columns {

		// FTS4 TABLE
		public static final String ISSUE_ID = "issue_id"; 
		public static final String ISSUE_TITLE = "issue_title";
		public static final String PUBLISH_DATE = "issue_publish_date";
		
		public static final String LANGUAGE_CODE = "language_code";
		
		public static final String ARTICLE_ID = "article_id";
		public static final String ARTICLE_TITLE = "article_title";
		public static final String ARTICLE_SUBTITLE = "article_subtitle";
		public static final String ARTICLE_ANNOTATION = "article_annotation";		
		public static final String ARTICLE_TEXT = "article_text";

		// FTS4 HISTORY TABLE
		public static final String HISTORY_TEXT = "history_text";
		public static final String HISTORY_TIME = "history_time";
	}
	
	/**
	 * The query is held under the JSON key "query", and extend can add further keys beside it. The
	 * attached Article is kept outside the JSON, so toString leaves it out.
	 */
	public static final class SearchParams {

		private final JSONObject mData = new JSONObject();
		private Article mArticle;

		public SearchParams() { }
		
		public SearchParams(String text) {
			try {
				mData.put("query", text);
			} catch (JSONException e) {					
				e.printStackTrace();
			}
		}
		
		/**
		 * Copies every key from data into this object and overwrites keys that are already there,
		 * including the query. It returns this so calls can be chained. A JSONException is printed
		 * and ends the copy, leaving any keys copied so far.
		 */
		public SearchParams extend(JSONObject data) {
			try {
				Iterator<String> keyIterator = data.keys();
				
				while (keyIterator.hasNext()) {
					String key = keyIterator.next();
					mData.put(key, data.get(key));
				}
			} catch (JSONException e) {					
				e.printStackTrace();
			}			
			
			return this;
		}
		
		public String toString() {
			return mData.toString();
		}

		public void setArticle(final Article article) {
			mArticle = article;
		}

		public String getText() {
		    return mData.optString("query");
		}
		
		public Article getArticle() {
			return mArticle;
		}
		
		public void setText(String text) {
			try {
				mData.put("query", text);
			} catch (JSONException e) {					
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The count is set separately and left out of equals, as is the date, so two results with the
	 * same id and title are equal even when counts differ.
	 */
	public static final class SearchResult {

		private String mId, mTitle;
		private Date mDate;
		private int mCount; 
		public SearchResult(String id, String title, Date date) {
			setId(id);
			setTitle(title);
			setDate(date);
		}
		
		/**
		 * Used for history and suggestion entries, which have an empty id and no date, so equality
		 * among them comes down to the text.
		 */
		public SearchResult(String title) {
			this("",title,null);			
		}
		
		public String getId() {
			return this.mId;
		}
		
		public void setId(String id) {
			// Null becomes an empty string here and in setTitle, so equals can call mId.equals and
			// mTitle.equals without null checks.
			this.mId = (id == null ? "" : id);
		}
		
		public String getTitle() {
			return this.mTitle;
		}
		
		public void setTitle(String title) {
			this.mTitle = (title == null ? "" : title);	
		}
		
		@Override
		public boolean equals(Object o) {
			boolean isEqual = false;
			if (o != null && o instanceof SearchResult)
			{
				SearchResult obj = (SearchResult)o;
				if (obj.mId.equals(mId) && obj.mTitle.equals(mTitle))
				{
					isEqual = true;
				}
			}
			
			return isEqual;
		}

		public void setDate(Date date){
			this.mDate = date;
		}
		
		public Date getDate(){
			return this.mDate;
		}
		public void setCount(int count) {
			this.mCount = count;
		}
	
		public int getCount() {
			return this.mCount;
		}
    }

	/**
	 * Each call is one step of a cursor that callers drain until a null or empty map. Here it
	 * returns an empty map, so such loops end on their first call.
	 */
	public HashMap<String, String> getItem(SearchParams params) {
		return new HashMap<String, String>();
	}

	public HashMap<String, String> getHistoryItem(SearchParams params) {
		return new HashMap<String, String>();
	}

	public HashMap<String, String> getSuggestion(SearchParams params) {
		return new HashMap<String, String>();
	}

	public int getArticlesCount(SearchParams params) {
		return 0;
	}
	
	public void closeItems() { }

	public void closeHistoryItems() { }

	public void closeIndexItems() { }
	
	public long insert(Article article) {
		return 0;
	}

	public long insertHistory(String searchText) {
		return 0;
	}

	public void delete(MyLibraryItem libraryItem) { }

	public void create() { }

	public void clear() { }

	public void openDb() {	}

	public void closeDb() { }

	public void clearHistory() { }
	
	public List<String> getLanguages() {
		return new ArrayList<String>();
	}
	
	/**
	 * The porter tokenizer stems words, so a query can match other forms of the same word in
	 * titles, annotations and text.
	 */
	protected final String CREATE_TABLE = "CREATE VIRTUAL TABLE " + TABLE_NAME + 
							" USING FTS4 (" + 
							Columns.ISSUE_ID + " TEXT NOT NULL," +							
							Columns.ISSUE_TITLE + " TEXT NOT NULL," +
							Columns.PUBLISH_DATE + " TEXT NOT NULL," +
							Columns.LANGUAGE_CODE + " TEXT," +

							Columns.ARTICLE_ID + " TEXT NOT NULL," +
							Columns.ARTICLE_TITLE + " TEXT," +				
							Columns.ARTICLE_SUBTITLE + " TEXT," +				
							Columns.ARTICLE_ANNOTATION + " TEXT," +
							
							Columns.ARTICLE_TEXT + " TEXT, tokenize=porter);";
	
	/**
	 * The simple tokenizer keeps terms unstemmed, so the suggestion terms that the index view
	 * exposes stay as whole lowercase words.
	 */
	protected final String CREATE_SUGGESTIONS_TABLE = "CREATE VIRTUAL TABLE " + SUGGESTIONS_TABLE_NAME +
								" USING FTS4 (" +								
								Columns.ARTICLE_TITLE + " TEXT," +
								Columns.ARTICLE_TEXT + " TEXT, tokenize=simple);";
	
	protected final String CREATE_HISTORY_TABLE = "CREATE VIRTUAL TABLE " + HISTORY_TABLE_NAME +
								" USING FTS4 (" +								
								Columns.HISTORY_TEXT + " TEXT, " +
								Columns.HISTORY_TIME + " LONG);";
	
	/**
	 * An fts4aux table over the suggestions table, listing each term with the IndexColumns fields.
	 */
	protected final String CREATE_INDEX = "CREATE VIRTUAL TABLE " + INDEX_NAME +
								" USING FTS4AUX (" +								
								SUGGESTIONS_TABLE_NAME + ");";

	/**
	 * Runs on the app's shared pool and catches every Throwable, so a failing indexing pass is
	 * printed without reaching the pool.
	 */
	public void fillSearchInfo() {
		GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("SearchDbAdapter fillSearchInfo") {		
			@Override
			public void run() {
				try {
					fillSearchInfoInternal();
				} catch (Throwable ex) {					
					ex.printStackTrace();
				}
			}
		});
	}

	/**
	 * Walks every library item's pages and articles and calls insert for each article not yet
	 * covered. Any exception inside an issue is printed, and the loop then continues with the next
	 * library item.
	 */
	private void fillSearchInfoInternal() {
		List<MyLibraryItem> items = GApp.sInstance.getMyLibraryCatalog().getItems();

		for (MyLibraryItem myLibraryItem : items) {
			Issue issue = Issue.load(myLibraryItem);					

			try {					
				List<String> articeIds = new ArrayList<String>();

				int pagecount = issue.getPages().size();
				for (int j = 0; j < pagecount; j++) {
					Page page = issue.getPage(j);

					if (page != null && page.getArticles() != null) {
						int articleCount = page.getArticles().size();

						for (int k = 0; k < articleCount; k++){
							Article article = (Article) page.getArticles().get(k);

							// The ids of each inserted article's linked articles are recorded
							// first. A later article whose id is already recorded is skipped, so a
							// linked chain is inserted once through the article reached first.
							if (article != null && !articeIds.contains(article.getLongArticleId())){
								List<Article> relatedArticles = article.buildLinkedArticlesList(true);

								for (Article relatedArticle : relatedArticles) {
									String aId = relatedArticle.getLongArticleId();
									if (!articeIds.contains(aId)) {
										articeIds.add(aId);
									}
								}

								article.getLongArticleId();

								this.insert(article);
							}
						}
					}
				}					
			} catch (Exception ex) {			
				ex.printStackTrace();
			}
		}
	}
}
