package com.evsanor.pressreader.android.core.analytics.readingmap.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reading frame of the page view: the issue and the pages that were on screen.
 */
public class NewspaperFrame extends BaseFrame {
    private final String mIssueId;
    /**
     * Pages are kept in the order added. The same array goes into the output, so later pages show
     * in later serializations.
     */
    private final JSONArray mPages = new JSONArray();

    public NewspaperFrame(String issueId) {
        mIssueId = issueId;
    }

    /**
     * Adds the render view's description of the page area on screen.
     */
    public void addPage(JSONObject page) {
        mPages.put(page);
    }

    @Override
    protected JSONObject serialize() throws JSONException {
        JSONObject frame = super.serialize();
        // A null issue id leaves the IssueId key out.
        frame.put("IssueId", mIssueId);
        frame.put("Pages", mPages);
        return frame;
    }
}
