package com.evsanor.pressreader.android.core.analytics.readingmap.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A batch of reading-map frames of one type, sent as JSON to the online reading statistics
 * service: {"Type": 1, "Date": "...", "Frames": [...]}. The frames alone are what is stored while
 * offline; the entity is rebuilt from the type when they are sent.
 */
public class ReadingMapEntity {

    /**
     * Frames of the page (replica) view.
     */
    public static final int TYPE_NEWSPAPER = 1;

    /**
     * A batch is ready to send once it holds this many frames.
     */
    private static final int MAX_FRAMES = 10;

    /**
     * UTC times such as "2015-03-21T08:30:00". Shared and not thread-safe.
     */
    public static final DateFormat sDateFormat = createDateFormat();

    private final int mType;
    private final List<BaseFrame> mFrames = new ArrayList<>();
    private String mDate;

    private ReadingMapEntity(int type) {
        mType = type;
    }

    private static DateFormat createDateFormat() {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        // UTC keeps the time independent of the device's zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static ReadingMapEntity createEntity(int type) {
        return new ReadingMapEntity(type);
    }

    public static ReadingMapEntity createNewspaperEntity() {
        return createEntity(TYPE_NEWSPAPER);
    }

    public int getType() {
        return mType;
    }

    /**
     * This is the live list and not a copy, so changes made through it change the batch.
     */
    public List<BaseFrame> getFrames() {
        return mFrames;
    }

    /**
     * Returns true when the batch is full and should be sent.
     */
    public boolean addFrame(BaseFrame frame) {
        mFrames.add(frame);
        // True from the tenth frame on, and after every later add until clearFrames is called.
        return mFrames.size() >= MAX_FRAMES;
    }

    public void clearFrames() {
        mFrames.clear();
    }

    /**
     * Stamps the entity with the current time, so the payload carries the send time.
     */
    public void updateDateBeforePush() {
        // Uses the shared format, so calls from different threads must not overlap.
        mDate = sDateFormat.format(new Date());
    }

    /**
     * An entity without frames has nothing to send.
     */
    public boolean isValid() {
        // Only the frames are checked; a missing date does not make the entity invalid.
        return !mFrames.isEmpty();
    }

    /**
     * The frames as a JSON array; a frame that cannot be serialized is left out.
     */
    public String serializeFrames() {
        return getFramesJson().toString();
    }

    public String serialize() {
        // Uses whatever date is set, so call updateDateBeforePush first, or "Date" is left out.
        return serialize(getFramesJson());
    }

    /**
     * Sends already serialized frames; each message is a JSON value, and text that is not JSON is
     * sent as a string.
     */
    public String serialize(List<String> messages) {
        JSONArray frames = new JSONArray();
        for (String message : messages) {
            try {
                // Only the first JSON value of each message is read; text after it is ignored.
                frames.put(new JSONTokener(message).nextValue());
            } catch (JSONException e) {
                frames.put(message);
            }
        }
        return serialize(frames);
    }

    /**
     * Null when the entity cannot be serialized.
     */
    public String serialize(JSONArray frames) {
        try {
            JSONObject entity = new JSONObject();
            entity.put("Type", mType);
            // mDate is null until updateDateBeforePush runs, and a null value leaves the "Date"
            // key out.
            entity.put("Date", mDate);
            entity.put("Frames", frames);
            return entity.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            // Callers must handle a null result.
            return null;
        }
    }

    private JSONArray getFramesJson() {
        JSONArray frames = new JSONArray();
        for (BaseFrame frame : mFrames) {
            try {
                frames.put(frame.serialize());
            } catch (JSONException e) {
                // Only the failing frame is dropped; the others are still sent.
                e.printStackTrace();
            }
        }
        return frames;
    }
}
