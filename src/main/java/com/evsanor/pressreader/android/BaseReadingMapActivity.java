/*
 * Records reading-map frames with their reading times. onCreate builds the entity before
 * super.onCreate, so it exists during subclass setup. Subclasses set mCurrentArticleFrame and call
 * the timing methods. sendCurrentFrame stamps and adds the frame, sending and clearing the entity
 * when addFrame returns true. onDestroy flushes the last frame and sends any frames that remain.
 */
package com.evsanor.pressreader.android;

import android.os.Bundle;

import com.evsanor.pressreader.android.core.analytics.readingmap.model.BaseFrame;
import com.evsanor.pressreader.android.core.analytics.readingmap.model.ReadingMapEntity;

public abstract class BaseReadingMapActivity extends BaseDrawerActivity{
	
	private ReadingMapEntity mReadingMapEntity;
	private long mStartPlayingTime;
	private long mStartHideTime;
	private long mHideDuration;
	protected BaseFrame mCurrentArticleFrame;
	
	protected abstract ReadingMapEntity initReadingMapEntity();
	protected abstract void addFrames();
	
	@Override
	protected void onDestroy() {
		sendCurrentFrame();

		if (mReadingMapEntity.getFrames().size() > 0) {
			GApp.sInstance.getReadingMapService()
					.processStatisticsAsync(mReadingMapEntity);
		}

		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mReadingMapEntity = initReadingMapEntity();
		super.onCreate(savedInstanceState);
	}
	
	protected void startReadingMapPlayingTime() {
		mStartPlayingTime = System.currentTimeMillis();
	}

	protected void startReadingMapPausingTime() {
		mStartHideTime = System.currentTimeMillis();
	}

	protected void stopReadingMapPausingTime() {
		// A stop without a matching start is ignored. For example, hiding from 1000 to 4000 ms
		// adds 3000 to the hidden total.
		if (mStartHideTime > 0) {
			long hideTime = System.currentTimeMillis() - mStartHideTime;
			mHideDuration += hideTime;
			mStartHideTime = 0L;
		}
	}

	protected void sendCurrentFrame() {
		if (mCurrentArticleFrame != null) {
			long playingTime = System.currentTimeMillis() - mStartPlayingTime;
			mCurrentArticleFrame.setStartTime(ReadingMapEntity.sDateFormat
					.format(mStartPlayingTime));
			mCurrentArticleFrame.setDuration(String.valueOf(playingTime));
			// Reading time excludes hidden time. For example, 10000 ms played with 3000 ms hidden
			// gives 7000.
			mCurrentArticleFrame.setReadingDuration(playingTime - mHideDuration);
			if (mReadingMapEntity.addFrame(mCurrentArticleFrame)) {
				GApp.sInstance.getReadingMapService().processStatisticsAsync(
						mReadingMapEntity);
				mReadingMapEntity.clearFrames();
			}

			// Hidden time is reset for each frame, so the next frame starts counting from zero.
			mStartHideTime = 0L;
			mHideDuration = 0L;
		}
	}
}
