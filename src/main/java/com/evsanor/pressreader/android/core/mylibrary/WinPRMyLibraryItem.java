/*
 * Builds a library item from a queued message XML file and gives the file locations of its
 * downloaded issue. The constructor stores the message id and base directory and sets the state.
 * It then parses the XML once with android.sax listeners, which fill the inherited fields and
 * count the Page elements. loadPagesFromDb parses the same file a second time, turns each Page
 * element's attributes into a Page object, and sizes its list from the count taken by the
 * constructor. Both parses swallow SAX and I/O errors, so a failed read leaves fields unset
 * instead of throwing.
 */
package com.evsanor.pressreader.android.core.mylibrary;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.layout.LayoutRect;
import com.evsanor.pressreader.android.core.layout.Page;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class WinPRMyLibraryItem extends MyLibraryItem {

	/**
	 * mMessageId must be assigned before loadMessageXml runs, because both the file name and the
	 * expected root tag are built from it.
	 */
	public WinPRMyLibraryItem(String baseDirectory, long messageId) {
		mBaseDir = new File(baseDirectory);
		mMessageId = messageId;
		mState.set(STATE_HAS_EVERYTHING);
		WinPRMyLibraryItem.this.correctState();
		loadMessageXml(getMessageFile());
	}
	
	private void loadMessageXml(File file) {
		try {
			InputStream fis = new FileInputStream(file);
			// Only a document whose root tag is "m" followed by the message id, such as "m42" for
			// message 42, reaches these listeners.
			RootElement root = new RootElement("m" + mMessageId);
			root.getChild("issue-id").setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					mIssueId = body;
				}
			});
			root.getChild("title").setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					mTitle = body;
				}
			});
			root.getChild("enable-smart").setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					// parseBoolean accepts "true" in any letter case; any other text, including an
					// empty body, gives false.
					mEnableSmart = Boolean.parseBoolean(body);
				}
			});
			root.getChild("parent-name").setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					mParentName = body;
				}
			});
			root.getChild("country").setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					mCountry = body.replaceAll("\\s", ""); // strip any whitespace from the value
				}
			});
			root.getChild("language").setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					mLanguage = body.replaceAll("\\s", ""); // strip any whitespace from the value
				}
			});
			root.getChild("smartflow-disabled").setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					// Only the exact text "1" sets this flag; "true" leaves it false.
					mSmartFlowDisabled = "1".equals(body);
				}
			});
			root.getChild("Certificate").setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					mCertificateString = body;
				}
			});
			root.getChild("EncryptionType").setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					EncryptionType = Integer.valueOf(body);
				}
			});
			
			Element documentInfoElement = root.getChild("DocumentInfo");
			documentInfoElement.getChild("IsRightToLeft").setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					// Unlike enable-smart, this match is case-sensitive, so "True" gives false.
					mIsRightToLeft = "true".equals(body);
				}
			});
			
			// The counter sits in a wrapper because the anonymous listener can only capture a
			// final local but must raise the value once per Page.
			final NDWrapper<Integer> pages = new NDWrapper<Integer>(0);
			Element pageElement = documentInfoElement.getChild("Pages").getChild("Page");
			// Only Page tags under DocumentInfo/Pages are counted, so three of them give a count
			// of 3.
			pageElement.setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					pages.value++;
				}
			});
			
			Xml.parse(fis, Xml.Encoding.UTF_8, root.getContentHandler());
			
			mPagesCount = pages.value;
			
			//Initializing default values
			mSoundDisabled = 1;
			// These restrictions are not read from the XML. They are set only after a successful
			// parse, and the whole block is skipped when parsing throws.
			mBookmarksRestricted = true;
			mPagePrintingDisabled = true;
			mArticlePrintingDisabled = true;
			mCommentsDisabled = true;
			mArticleEmailSharingDisabled = true;
			mDiggitDisabled = true;
			mDeliciousDisabled = true;
			mFacebookDisabled = true;
			mTwitterDisabled = true;
			mLivejournalDisabled = true;
			mWordpressDisabled = true;
			mEvernoteDisabled = true;
			mInstapaperDisabled = true;
			mTranslationDisabled = true;
			mCopyArticleDisabled = true;
			mVoteDisabled = true;
			
		} catch (FileNotFoundException e) {
			// The error is only printed, and the object keeps whatever fields the listeners set
			// before the failure.
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private File getMessageFile() {
		// For message 42 this is queue/42.xml under getDataDir(true).
		return new File(getDataDir(true), "queue/" + mMessageId + ".xml");
	}
	
	@Override
	public File getLayoutFile() {
		return new File(getDataDir(true), "issues/" + mMessageId + "/layout");
	}
	
	@Override
	public File getPagesFile() {
		return new File(getDataDir(true), "issues/" + mMessageId + "/pages");
	}
	
	@Override
	public File getPdfFile() {
		return new File(getDataDir(true), "issues/" + mMessageId + "/" + mMessageId + ".pdn");
	}
	
	/**
	 * Despite the name, this re-parses the queued message XML rather than reading a database. It
	 * returns the pages in document order, or null when the file cannot be read or parsed.
	 */
	@Override
	public List<Page> loadPagesFromDb(final Issue issue) {
		try {
			InputStream fis = new FileInputStream(getMessageFile());
			RootElement root = new RootElement("m" + mMessageId);
			final List<Page> pages = new ArrayList<Page>(mPagesCount);
			Element pageElement = root.getChild("DocumentInfo").getChild("Pages").getChild("Page");
			pageElement.setStartElementListener(new StartElementListener() {
			
				public void start(Attributes attributes) {
					Page page = new Page();
					page.setIssue(issue);
					page.setNumber(Integer.parseInt(attributes.getValue("PageNumber")));
					page.setName(attributes.getValue("PageName"));
					page.setSection(attributes.getValue("Section"));
					// The origin is always "0","0", and the W and H attributes are passed as raw
					// strings.
					page.setRect(new LayoutRect("0", "0", attributes.getValue("W"), attributes.getValue("H")));
					
					// ZoomScales is a comma list, so "100,150,200" becomes {100, 150, 200}; spaces
					// around the commas make parseInt throw.
					String[] zoomsStr = attributes.getValue("ZoomScales").split(",");
					page.setZoomScales(new int[zoomsStr.length]);
					for (int i = 0; i < zoomsStr.length; i++)
						page.getZoomScales()[i] = Integer.parseInt(zoomsStr[i]);
					
					pages.add(page);
				}
			});
			
			Xml.parse(fis, Xml.Encoding.UTF_8, root.getContentHandler());
			return pages;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	
		
		return null;
	}
}
