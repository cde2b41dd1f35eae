package com.evsanor.pressreader.android.newspaperview;

import com.evsanor.pressreader.android.core.layout.WordHighlight;
import com.evsanor.pressreader.android.core.layout.WordHighlightList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The word index of one page (its unpacked words file), read the first time a search needs it.
 * A null file, or one not unpacked yet, finds nothing; the file is looked for again on the next
 * search.
 */
public class PageIndex {

	private final File mIndexFile;
	private WordHighlightList mWords;

	public PageIndex(File indexFile) {
		mIndexFile = indexFile;
	}

	public List<WordHighlight> findMatched(String text) {
		// The words file is read once and kept until recycle. A missing file is not remembered, so
		// each later search checks for it again.
		if (mWords == null) {
			if (mIndexFile == null || !mIndexFile.exists()) {
				return new ArrayList<WordHighlight>();
			}
			mWords = new WordHighlightList(mIndexFile);
		}
		return mWords.findMatched(text);
	}

	public void recycle() {
		if (mWords != null) {
			// Clearing the list and dropping it makes the next search read the file again.
			mWords.clear();
			mWords = null;
		}
	}
}
