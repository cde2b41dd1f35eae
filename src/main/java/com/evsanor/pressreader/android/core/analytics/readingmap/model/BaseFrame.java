package com.evsanor.pressreader.android.core.analytics.readingmap.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One continuous stretch of reading: when it started, how long it lasted, and how much of that
 * the reader actually spent reading (paused time excluded), in milliseconds.
 */
public abstract class BaseFrame {
    /**
     * Start time and duration are preformatted strings and are written as given; the reading
     * duration is a number.
     */
    private String mStartTime;
    private String mDuration;
    private long mReadingDuration;

    public void setStartTime(String startTime) {
        mStartTime = startTime;
    }

    public void setDuration(String duration) {
        mDuration = duration;
    }

    public void setReadingDuration(long readingDuration) {
        mReadingDuration = readingDuration;
    }

    /**
     * Subclasses add their own fields to this object.
     */
    protected JSONObject serialize() throws JSONException {
        // org.json drops a key whose value is null, so a frame with no start time or duration has
        // no such key.
        JSONObject frame = new JSONObject();
        frame.put("StartTime", mStartTime);
        frame.put("Duration", mDuration);
        frame.put("ReadingDuration", mReadingDuration);
        return frame;
    }
}
