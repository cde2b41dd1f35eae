/*
 * Stores and queries an SQLite full-text index of articles, a search history and a word-suggestion
 * table through a native library loaded when the class initialises. Each query is built as an SQL
 * string, prepared into a native statement handle and stepped one row per call, so callers page
 * through results by calling the same getter again. Handles for items, history and suggestions are
 * cached between calls and released by the matching close method. insert writes the full-text row
 * first and then a suggestions row that reuses its rowid, and delete depends on that link.
 */
package com.evsanor.pressreader.android.search;

import android.database.sqlite.SQLiteException;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.layout.TextBlock;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SearchDbAdapterNDK extends SearchDbAdapter {
	static {
		// IsSupported is assigned in finally, so it is set whether or not loading throws, and it
		// is true only when loadLibrary returned normally.
		boolean isSupported = false;
		try {
            System.loadLibrary("search");
            isSupported = true;
        } catch (Throwable t) {
			t.printStackTrace();
        } finally {
			IsSupported = isSupported;
		}
    }

	/**
	 * The native entry points are static synchronized, so calls from every instance lock on the
	 * class and run one at a time. Statement handles are longs, and this class treats 0 as no
	 * prepared statement.
	 */
	public native static synchronized void openDb(String aPath);
	public native static synchronized void execute(String aStmt);
	public native static synchronized void close();
	public native static synchronized long prepareStmt(String aStmt);
	public native static synchronized String[] step(long aStmt);
	public native static synchronized void finalize(long aStmt);
	
	public static boolean IsSupported;
	
	/**
	 * Cached statement handles, one per paged query; 0 means the next getter must prepare a new
	 * one.
	 */
	private long mItemsStmt;
	private long mHistoryItemsStmt;
	private long mSuggestionPhraseStmt;
	
	private static String getDatabasePath() {
		return GApp.sInstance.getDatabasePath("search.db").getAbsolutePath();
	}

	// Doubles single quotes so the value can be embedded in an SQL string literal.
	private static String escapeQuotes(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	public SearchDbAdapterNDK() {
		openDb(getDatabasePath());
	}
	
	@Override
	public HashMap<String, String> getItem(final SearchParams aSearchItem) {
		HashMap<String, String> result = null;
		try {	
			String text = aSearchItem.getText();
			// The SELECT lists these columns in this order and then rank, so vals[i] from step
			// lines up with items[i]; the trailing rank value is not copied into the result.
			String[] items = new String[] {"issue_id", "issue_title", "issue_publish_date", "language_code", "article_id", "article_title", "article_subtitle", "article_annotation", "article_text"};

			StringBuilder sb = new StringBuilder();
			sb.append("SELECT ");
			boolean first = true;
			for(String item : items) {
				if (!first)
					sb.append(", ");
				sb.append(item);
				first = false;
			}
			sb.append(", rank(matchinfo(full_text_search, 'pcxnals'), 0.0, 0.0, 0.0, 0.0, 0.0, 2.0, 1.5, 0.0, 1.0) AS rank");

			sb.append( " from full_text_search where full_text_search MATCH '");
			sb.append(escapeQuotes(text));
			sb.append("'");
			sb.append(" ORDER BY rank DESC LIMIT 1000");
			String sql = sb.toString();
			result = new HashMap<String, String>();

			// A new statement is prepared only when the text differs from the last search or the
			// handle was released; otherwise step continues on the existing one, so each call
			// returns the next row, up to 1000.
			if (!lastKeyword.equals(text) || mItemsStmt == 0) {
				mItemsStmt = prepareStmt(sql);
				lastKeyword = text;
			}
			String[] vals = step(mItemsStmt);
			// When no row is left, step gives null or an empty array, and the method then returns
			// null.
			if(vals != null && vals.length > 0) {
				for (int i = 0; i < items.length; i++) {
					result.put(items[i], vals[i]);
				}
			} else {
				result = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	@Override
	public HashMap<String, String> getHistoryItem(final SearchParams aSearchItem) {
		final String searchText =  aSearchItem.getText();
		String sql = "";
		HashMap<String, String> result = null;
		String[] vals;
		try {	
			String[] items = new String[] {"history_text", "history_time"};

			result = new HashMap<String, String>();
			// Same caching rule as getItem, keyed on lastHistoryKeyword.
			if (!lastHistoryKeyword.equals(searchText) || mHistoryItemsStmt == 0) {
				// Non-empty text becomes a prefix match, e.g. 'new' gives MATCH 'new*'; empty text
				// lists all history, newest first, one row per distinct text.
				if (searchText != null && searchText.length() != 0) {
					sql = "SELECT history_text, history_time FROM full_text_search_history"
										+ " where history_text MATCH '" + escapeQuotes(searchText) + "*' group by history_text order by history_time DESC";
				} else {
					sql = "SELECT history_text, history_time FROM full_text_search_history"
										+ " group by history_text order by history_time DESC";
				}
				mHistoryItemsStmt = prepareStmt(sql);
				lastHistoryKeyword = searchText;
			}
			vals = step(mHistoryItemsStmt);
			if(vals != null && vals.length > 0) {
				// Only history_text, the first of the two selected columns, is copied into the
				// result.
				for (int i = 0; i < 1; i++) {
					result.put(items[i], vals[i]);
				}
			} else {
				result = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	
	@Override
	public HashMap<String, String> getSuggestion(final SearchParams aSearchItem) {
		String text = aSearchItem.getText();
		// A trailing space means a word was finished, so the snippet asks for one more word than
		// was typed.
		boolean endWithSpace = (text != null && text.length() > 0 && (text.charAt(text.length() - 1)) == ' ');
		// Characters other than word characters and whitespace are dropped, which also removes
		// quotes, and runs of whitespace collapse to one space; each word then gets a trailing *.
		// For "new yor" the filter is "new* yor*" with wordCount 2; for "new york " it is "new*
		// york*" with wordCount 3.
		String keyword = text.replaceAll("[^\\w\\d\\s]", "").replaceAll("\\s+", " ").trim();
		String[] variant = keyword.split("\\s");
		int count = variant.length;
		StringBuilder filter = new StringBuilder();
		for (int i = 0; i < count; i++) {
			String s = variant[i];
			filter.append(s);
			filter.append("*");
			if (i < count - 1)
				filter.append(" ");
		}
		
		keyword = filter.toString();
		int wordCount = count + (endWithSpace ? 1 : 0);
		HashMap<String, String> result = null;
		try {
			// snippet with empty markers, column -1 and wordCount tokens returns a phrase of that
			// many words from the matched text, lowercased; srank orders the candidates, and at
			// most 20 distinct terms are stepped.
			String sqlPhrase = "SELECT DISTINCT lower(snippet(suggestions,'','','', -1, " + wordCount + ")) AS term, "
								+ "srank(matchinfo(suggestions, 'pcxnals'), 2.0, 1.0) AS rank " 
							 	+ "FROM suggestions " 
							 	+ "WHERE suggestions MATCH '" + keyword + "' " 
							 	+ "ORDER BY rank DESC LIMIT 20;";
			
			// The cache is keyed on the built query, not on the raw text. Inputs that give the
			// same filter and word count therefore reuse the statement.
			if (!lastIndexKeyword.equals(sqlPhrase) || mSuggestionPhraseStmt == 0) {
				mSuggestionPhraseStmt = prepareStmt(sqlPhrase);
				lastIndexKeyword = sqlPhrase;
			}
			String[] vals;
			vals = step(mSuggestionPhraseStmt);
			// Each call returns the next suggestion term from the cached statement.
			result = createResult(vals, keyword);
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	/**
	 * Returns null when the filter is empty or no row is left; otherwise the first column, the
	 * term, is cleaned with the same regexes as the input and stored under psuggestion.
	 */
	private HashMap<String, String> createResult(String[] vals, String keyword) {
		HashMap<String, String> result = null;
		if (keyword == null || keyword.length() == 0) {
			return null;
		}
		
		try {
			if (vals == null || vals.length <= 0) {
				return null;
			}

			result = new HashMap<String, String>();
			keyword = vals[0].replaceAll("[^\\w\\d\\s]", "").replaceAll("\\s+", " ").trim();
			result.put("psuggestion", keyword);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	public int getArticlesCount(final SearchParams aSearchItem) {

    	// Uses a one-off statement that is finalized right after its single step, so nothing is
    	// cached.
    	StringBuilder sb = new StringBuilder();
		sb.append("SELECT count(*) AS total "); 
		sb.append(" from full_text_search where full_text_search MATCH '");
		sb.append(escapeQuotes(aSearchItem.getText()));
		sb.append("'");
		
		sb.append(" ORDER BY total DESC LIMIT 1");
		String sql = sb.toString();
		long stmt = prepareStmt(sql);
		String[] vals = step(stmt);
		finalize(stmt);
		
		// -1 is returned when no row comes back or the value does not parse as an int.
		int count = -1;
		if (vals != null && vals.length != 0) {
			try {
				count = Integer.parseInt(vals[0]);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return count;
	}
	
	@Override
	public long insert(final Article aArticle) {
		StringBuilder sb = new StringBuilder();
		List<String> textLines;
		try {
			textLines = aArticle.getTextLines();
		} catch (Throwable e) {
			e.printStackTrace();
			return -1;
		}
		// Text lines are joined without separators to form the article_text value.
		if (textLines != null) {
			for (String item : textLines) {
				sb.append(item);
			}
		}
		
		Issue issue = aArticle.getIssue();
		String issueId = issue.getId();

		TextBlock tb_title = aArticle.getTitle();
		TextBlock tb_subtitle = aArticle.getSubtitle();
		TextBlock tb_annotation = aArticle.getAnnotation();

		// Dates are stored as yyyy-MM-dd with Locale.US, so the digits do not follow the device
		// locale.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		
		// Returns 0 on success and -1 if building or running either statement throws.
		long result = 0;
		String sql;
		try {
    		sql = "REPLACE INTO full_text_search(issue_id, issue_title, issue_publish_date, language_code"
					+ ", article_id, article_title, article_subtitle, article_annotation"
					+ ", article_text)" + " VALUES("
		    		+ "'" + escapeQuotes(issueId) + "'"+ ", "
		    		+ "'" + escapeQuotes(issue.getTitle()) + "'"+ ", "
		    		+ "'" + dateFormat.format(issue.getDate()) + "'"+ ", "
		    		+ "'" + escapeQuotes(issue.getLanguageCode()) + "'"+ ", "
		    		+ "'" + escapeQuotes(aArticle.getArticleUID()) + "'";
			// A missing title, subtitle or annotation block is stored as an empty string rather
			// than left out, which keeps the nine values aligned with the nine columns.
			if (tb_title == null) {
				sql += ", ''";
			} else {
				sql += ", " + "'" + escapeQuotes(tb_title.getText()) + "'";
			}
			if (tb_subtitle == null) {
				sql += ", ''";
			} else {
				sql += ", " + "'" + escapeQuotes(tb_subtitle.getText()) + "'";
			}
			if (tb_annotation == null) {
				sql += ", ''";
			} else {
				sql += ", " + "'" + escapeQuotes(tb_annotation.getText()) + "'";
			}
			sql += ", "  + "'" + escapeQuotes(sb.toString()) + "'" + ");";

			execute(sql);
			// last_insert_rowid() is the rowid just written to full_text_search, so the
			// suggestions row shares the article's docid; this statement must run directly after
			// the first execute.
			sql = "REPLACE INTO suggestions(docid, article_title, article_text) VALUES(last_insert_rowid(), ";
			if (tb_title == null) {
				sql += "''";
			} else {
				sql += "'" + escapeQuotes(tb_title.getText()) + "'";
			}
			sql += ", " + "'" + escapeQuotes(sb.toString()) + "'" + ");";
			execute(sql);
		} catch (Exception e) {
			result = -1;
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	public long insertHistory(String aHistoryText) {
		String sql;
		long result = 0;
		long pDate = System.currentTimeMillis();
		try {
    		// history_time is the current time in epoch milliseconds, which getHistoryItem sorts
    		// by.
    		sql = "REPLACE INTO full_text_search_history(history_text, history_time) VALUES('" + escapeQuotes(aHistoryText) + "', " + pDate + ");";
			execute(sql);
		} catch (Throwable t) {
			result = -1;
			t.printStackTrace();
		}
		return result;
	}

	@Override
	public void delete(final MyLibraryItem aItem) {
		long stmt;
		String[] vals;
		try {
			// The same WHERE clause selects the issue's rows for both the docid scan and the final
			// delete.
			String whereClause = " WHERE issue_id LIKE '" + escapeQuotes(aItem.getIssueId()) + "'";

    		String sql = "SELECT docid from full_text_search" + whereClause;
			stmt = prepareStmt(sql);
			// Matching suggestions rows are removed by docid first, while the full_text_search
			// rows still exist to supply those docids.
			while ((vals = step(stmt)) != null && vals.length > 0) {
				sql = "DELETE FROM suggestions WHERE docid = " + vals[0];
				execute(sql);
			}
			finalize(stmt);
    		sql = "DELETE FROM full_text_search" + whereClause;
			execute(sql);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void create() {
		// Deleting the file and reopening gives an empty database before the tables are created.
		clear();
		openDb();

		String DATABASE_CREATE_SUGGESTIONS = "CREATE VIRTUAL TABLE "
				+ "suggestions"
				+ " USING FTS4 (article_title TEXT,"
				+ "article_text TEXT, tokenize=simple);";
		
		String DATABASE_CREATE_INDEX = "CREATE VIRTUAL TABLE "
				+ "full_text_search_index"
				+ " USING FTS4AUX (suggestions);";

		String DATABASE_CREATE_HISTORY = "CREATE VIRTUAL TABLE "
				+ "full_text_search_history"
				+ " USING FTS4 (history_text TEXT, history_time LONG);";
		
		String DATABASE_CREATE = "CREATE VIRTUAL TABLE "
				+ "full_text_search"
				+ " USING FTS4 (issue_id TEXT NOT NULL,"
				+ "issue_title TEXT NOT NULL,"
				+ "issue_publish_date TEXT NOT NULL,"
				+ "language_code TEXT,"
				+ "article_id TEXT NOT NULL,"
				+ "article_title TEXT," 
				+ "article_subtitle TEXT," 
				+ "article_annotation TEXT," 
				+ "article_text TEXT, tokenize=porter);";
		
		// full_text_search uses the porter tokenizer, so searches match word stems, while
		// suggestions uses simple; the FTS4AUX table over suggestions is created last because
		// suggestions must already exist.
		execute(DATABASE_CREATE);
		execute(DATABASE_CREATE_SUGGESTIONS);
		execute(DATABASE_CREATE_HISTORY);
		execute(DATABASE_CREATE_INDEX);
	}
	
	@Override
	public void clear() {
		File file = new File(getDatabasePath());
		// The boolean from delete is ignored, so a missing file passes without error.
		file.delete();
	}

	@Override
	public void closeDb() {
		close();
	}
	
	@Override
	public void closeItems() {
		// Finalizes and zeroes the handle so the next getItem prepares a new statement.
		finalize(mItemsStmt);
		mItemsStmt = 0;
	}
	
	@Override
	public void closeHistoryItems() {
		finalize(mHistoryItemsStmt);
		mHistoryItemsStmt = 0;
	}
	
	@Override
	public void closeIndexItems() {
		finalize(mSuggestionPhraseStmt);
		mSuggestionPhraseStmt = 0;
	}
	
	@Override
	public void openDb() {
		openDb(getDatabasePath());
	}
	
	@Override
	public void clearHistory() {
		String sql;
		try {
			sql = "DELETE FROM full_text_search_history";
			execute(sql);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public List<String> getLanguages() {
		String sql = "SELECT language_code from full_text_search GROUP BY language_code";
		
		List<String> languageList = new ArrayList<String>();
		long stmt = prepareStmt(sql);
		String[] vals;
		// The statement is stepped until it returns null or an empty array, giving one entry per
		// distinct language_code.
		while ((vals = step(stmt)) != null && vals.length > 0) {
			languageList.add(vals[0]);
		}
		finalize(stmt);
		
		return languageList;
	}
}
