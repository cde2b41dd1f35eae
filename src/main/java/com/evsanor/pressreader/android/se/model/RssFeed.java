/*
 * Parses a cached XML news feed into channels of items, and into categories that group those
 * items. It also offers helpers for the cache file, the image directory and thumbnail names.
 * Loader reads the cache file on construction and wires Android SAX listeners that build Channel
 * and Item objects as elements close. It first expects a channels root and, if that parse throws a
 * SAXException, reparses the same file with an rss root. Only channels that hold items are kept,
 * and each item is also filed under every category text it carries. Afterwards, isInitialized
 * tells whether parsing succeeded and getRssFeed returns the result.
 */
package com.evsanor.pressreader.android.se.model;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.Html;
import android.util.Xml;

import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.NDWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RssFeed {
	
	public static final String RSS_FILE_NAME = "rss.xml";
	public static final String RSS_IMAGES_DIR = "rss_images";
	
	/**
	 * Both helpers resolve under the same data directory, passing true to getDataDir, that Loader
	 * reads the cache from.
	 */
	public static File getRssCacheFile() {
		return new File(DataStorageHelper.getDataDir(true), RSS_FILE_NAME);
	}
	
	public static File getRssImagesDir() {
		return new File(DataStorageHelper.getDataDir(true), RSS_IMAGES_DIR);
	}
	
	/**
	 * Finds the first slash-enclosed date with a 19xx or 20xx year, month 01–12 and day 01–31,
	 * separated by dash, space, slash or dot, and returns it as year_month_day. With no match the
	 * default is used: "/1900/01/01/" splits into "", "1900", "01", "01", giving 1900_01_01.
	 */
	public static String getRssThumbnailDate(String thumbnail){
		String regexDatePattern = "/((19|20)\\d\\d)[- /.](0[1-9]|1[012])[- /.](0[1-9]|[12][0-9]|3[01])/";
		Pattern p = Pattern.compile(regexDatePattern);
		Matcher m = p.matcher(thumbnail);
		String dateStr = "/1900/01/01/";
		if(m.find()) {
			dateStr = thumbnail.substring(m.start(), m.end());
		}
		
		String[] vals = dateStr.split("[- /.]");
		return vals[1] + "_" + vals[2] + "_"+ vals[3];		
	}
	
	/**
	 * Returns the text after the last slash, so a/b/c.jpg gives c.jpg. Because split drops
	 * trailing empty tokens, a/b/ gives b, and a string without slashes is returned whole.
	 */
	public static String getThumbnailFileName(String thumbnail){
		String[] fileNameTokens = thumbnail.split("/");
		return fileNameTokens[fileNameTokens.length - 1]; 
	}

	private ArrayList<Channel> mChannels = new ArrayList<Channel>();
	/**
	 * Filled only by Loader, from its category map once parsing ends.
	 */
	private ArrayList<Category> mCategories;
	
	
	public RssFeed() {
	
	}
	
	public ArrayList<Channel> getChannels() {
		return mChannels;
	}
	
	/**
	 * Parses the whole file in the constructor, so each new Loader rereads the cache file.
	 */
	public static class Loader {
		
		private RssFeed mRssFeed;
		private HashMap<String, Category> mCategoriesMap;
		private boolean mIsInitialized;
		
		public Loader() {			
			RootElement rootElement = new RootElement("channels");
			
			initElementListener(rootElement);
			// Set before parsing and cleared by any failure below, so it stays true only when one
			// of the two parses completes.
			mIsInitialized = true;
			
			File rssFile = new File(DataStorageHelper.getDataDir(true), RSS_FILE_NAME);
			
			FileInputStream fileInputStream = null;
			try {
				
				fileInputStream = new FileInputStream(rssFile);
				Xml.parse(fileInputStream, Xml.Encoding.UTF_8, rootElement.getContentHandler());
				
			} catch(SAXException e) {
				// not a channels list, retry the file as a plain rss document
				try {
					RootElement rssElement = new RootElement("rss");
					// Calling initElementListener again replaces the feed and the category map,
					// which discards whatever the failed channels pass had already collected.
					initElementListener(rssElement);
					try {
						fileInputStream.close();
					} catch (IOException ioEx) {
						ioEx.printStackTrace();
					}
					// The failed parse has partly consumed the first stream, so the file is
					// reopened to parse it from the start.
					fileInputStream = new FileInputStream(rssFile);
					Xml.parse(fileInputStream, Xml.Encoding.UTF_8, rssElement.getContentHandler());
				} catch (Exception ex) {
					mIsInitialized = false;
					e.printStackTrace();
				}
			} catch(Exception e) {
				mIsInitialized = false;
				e.printStackTrace();
			} finally {
				// Runs on success and on failure alike, so the category list always exists and
				// holds whatever was collected; its order follows the map, not the file.
				mRssFeed.mCategories = new ArrayList<Category>(mCategoriesMap.values());
				if (fileInputStream != null) {
					try {
						fileInputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
				
		}
		
		private void initElementListener(RootElement rootElement) {
			final Element channelElement = rootElement.getChild("channel");
			// Anonymous listeners can only capture final locals, so the current channel, the
			// current item and the kept-channel count live in mutable holders shared by every
			// listener below.
			final NDWrapper<Channel> mCurrentChannelWrapper = new NDWrapper<Channel>();
			final NDWrapper<Item> mCurrentItemWrapper = new NDWrapper<RssFeed.Item>();
			final NDWrapper<Integer> mChannelsCountWrapper = new NDWrapper<Integer>();
			mRssFeed = new RssFeed();
			mCategoriesMap = new HashMap<String, Category>();
			mChannelsCountWrapper.value = 0;
			
			/* add listeners for elements */
			channelElement.setStartElementListener(new StartElementListener() {
				@Override
				public void start(Attributes attributes) {
					mCurrentChannelWrapper.value = new Channel();
					mCurrentChannelWrapper.value.setIsFeatured(com.evsanor.pressreader.android.core.utils.Extensions.tryParse(attributes.getValue("featured"), false));
					// The index is the count of channels kept so far, so a kept channel's index
					// equals its position in the channel list. A dropped empty channel's index is
					// reused by the next channel.
					mCurrentChannelWrapper.value.setIndex(mChannelsCountWrapper.value);
				}
			});				
			
			channelElement.getChild("title").setEndTextElementListener(new EndTextElementListener() {				
				@Override
				public void end(String body) {
					mCurrentChannelWrapper.value.mTitle = body;
					
				}
			});
			
			Element itemElement = channelElement.getChild("item");
			itemElement.setStartElementListener(new StartElementListener() {
				@Override
				public void start(Attributes attributes) {
					mCurrentItemWrapper.value = new Item();
				}
			});	
			
			itemElement.getChild("title").setEndTextElementListener(new EndTextElementListener() {				
				@Override
				public void end(String body) {
					// Html.fromHtml turns markup and entities into plain text; description and
					// story content get the same treatment.
					mCurrentItemWrapper.value.mTitle = Html.fromHtml(body).toString();
				}
			}); 
			
			itemElement.getChild("creator").setEndTextElementListener(new EndTextElementListener() {				
				@Override
				public void end(String body) {
					mCurrentItemWrapper.value.mCreator = body;
				}
			});
			
			itemElement.getChild("category").setEndTextElementListener(new EndTextElementListener() {				
				@Override
				public void end(String value) {
					
					// The list is created lazily, so getCategories returns null for a parsed item
					// that has no category elements.
					if (mCurrentItemWrapper.value.mCategories == null){
						mCurrentItemWrapper.value.mCategories = new ArrayList<String>();
					}
					
					mCurrentItemWrapper.value.mCategories.add(value);
					// Categories are keyed by their exact text, so an item that lists the same
					// category twice is added to it twice.
					Category currentCategory = mCategoriesMap.get(value);
					if (currentCategory != null){
						currentCategory.getItems().add(mCurrentItemWrapper.value);
					}
					else {			
						currentCategory = new Category();
						currentCategory.mTitle = value;
						// The item is filed when its category element ends, before the item itself
						// finishes. Fields parsed later still appear in the category because both
						// hold the same object.
						currentCategory.mItems.add(mCurrentItemWrapper.value);
						mCategoriesMap.put(value, currentCategory);
					}					
				}
			});
			
			itemElement.getChild("country").setEndTextElementListener(new EndTextElementListener() {				
				@Override
				public void end(String body) {
					mCurrentItemWrapper.value.mCountry = body;					
				}
			}); 
			
			itemElement.getChild("pubDate").setEndTextElementListener(new EndTextElementListener() {				
				@Override
				public void end(String body) {
					mCurrentItemWrapper.value.mPubDate = body;					
				}
			});			
			
			itemElement.getChild("thumbnailUrl").setEndTextElementListener(new EndTextElementListener() {				
				@Override
				public void end(String body) {
					mCurrentItemWrapper.value.mThumbnailUrl = body;					
				}
			});
			
			itemElement.getChild("storyimageUrl").setEndTextElementListener(new EndTextElementListener() {				
				@Override
				public void end(String body) {
					mCurrentItemWrapper.value.mStoryImageUrl = body;					
				}
			});
			
			itemElement.getChild("description").setEndTextElementListener(new EndTextElementListener() {				
				@Override
				public void end(String body) {		
					mCurrentItemWrapper.value.mDescription = Html.fromHtml(body).toString();					
				}
			});
			
			itemElement.getChild("story_content").setEndTextElementListener(new EndTextElementListener() {				
				@Override
				public void end(String body) {								
					mCurrentItemWrapper.value.mStoryContent = Html.fromHtml(body).toString();					
				}
			});
			
			itemElement.getChild("link").setEndTextElementListener(new EndTextElementListener() {				
				@Override
				public void end(String body) {								
					mCurrentItemWrapper.value.mLink = body;					
				}
			});
			
			itemElement.setEndElementListener(new EndElementListener() {
				@Override
				public void end() {
					mCurrentChannelWrapper.value.mItems.add(mCurrentItemWrapper.value);
				}
			});
			
			channelElement.setEndElementListener(new EndElementListener() {				
				@Override
				public void end() {
					// Channels with no items are dropped and do not advance the count used for
					// indexes.
					if (mCurrentChannelWrapper.value.getItems().size() != 0) {
						mRssFeed.mChannels.add(mCurrentChannelWrapper.value);
						mChannelsCountWrapper.value = mChannelsCountWrapper.value + 1;
					}
				}
			});
					
		}
		
		public boolean isInitialized() {
			return mIsInitialized;
		}
		
		public RssFeed getRssFeed() {
			return mRssFeed;
		}
	}	
			
	public static class NamedItem {
		
		protected String mTitle;
				
		public String getTitle() {
			return mTitle;
		}		
	}
	
	public static class ChannelTitle extends NamedItem {
		public ChannelTitle(String value) {
			mTitle = value;
		}
	}
	
	/**
	 * Category reuses this type for a title and item list, but the parser sets neither its
	 * featured flag nor its index.
	 */
	public static class Channel {
		
		protected String mTitle;
		protected boolean mIsFeatured;
		protected int mIndex;
		protected ArrayList<Item> mItems = new ArrayList<Item>();
		
		public String getTitle() {
			return mTitle;
		}
		
		public boolean isFeatured() {
			return mIsFeatured;
		}
		
		public void setIsFeatured(boolean value) {
			mIsFeatured = value;
		}
		
		public int getIndex(){ 
			return mIndex;
		}
		
		public void setIndex(int value){
			mIndex = value;
		}
		
		public ArrayList<Item> getItems() {
			return mItems;
		}		
	}
	
	public static class Category extends Channel{
			
	}
	
	/**
	 * The parser's listeners fill these fields by direct access. The three-argument constructor
	 * sets only title, date and story content, leaving the rest null.
	 */
	public static class Item extends NamedItem {
		
		private String mCreator;		
		private String mCountry;
		private String mPubDate;
		private String mStoryImageUrl;
		private ArrayList<String> mCategories;
		private String mDescription;
		private String mThumbnailUrl;
		private String mStoryContent;
		private String mLink;
		
		public Item() {
			
		}
		
		public Item(String title, String pubdate, String storyContent) {
			mTitle = title;
			mPubDate = pubdate;
			mStoryContent = storyContent;
		}
		
		public String getCreator() {
			return mCreator;
		}
		
		public String getCountry() {
			return mCountry;
		}
		
		public String getPubDate() {
			return mPubDate;
		}
		
		public String getStoryImageUrl() {
			return mStoryImageUrl;
		}
		
		public String getDescription() {
			return mDescription;
		}
		
		public String getStoryContent() {
			return mStoryContent;
		}
		
		public ArrayList<String> getCategories() {
			return mCategories;
		}
		
		public String getThumbnailUrl() {
			return mThumbnailUrl;
		}
		
		public String getLink() {
			return mLink;
		}
		
	}	
	
	public static final int LATEST_NEWS_MSG = 0;
	public static final int ARTICLE_SHOW_DETAILS = 1;
	
}
