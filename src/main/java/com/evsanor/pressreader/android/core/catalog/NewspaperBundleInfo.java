/*
 * Holds one entry of a bundle, parsed from SAX attributes: a cid with a price, flags and an
 * optional issue date or weekday rule. The entry can be changed afterwards through setters.
 */
package com.evsanor.pressreader.android.core.catalog;

import java.util.Date;

import org.xml.sax.Attributes;

public class NewspaperBundleInfo extends AbstractEntity {

    /**
     * Empty stands for a missing or unrecognised weekday attribute.
     */
    public enum DaysOfWeek {
        Empty,
        Sunday,
        Monday,
        Tuesday,
        Wednesday,
        Thursday,
        Friday,
        Saturday,
        AllDays
    }

    private String mCid;
    private float mPrice;
    private boolean mApplyToSections;
    private boolean mIsExclude;
    private Date mIssueDate;
    private DaysOfWeek mIssueWeekDays;

    public NewspaperBundleInfo(Attributes attrs) {
        mCid = attrs.getValue("cid");
        mPrice = getFloatAttrValue(attrs.getValue("price"), 0);
        mApplyToSections = getBoolAttrValue(attrs.getValue("apply-to-sections"));
        mIsExclude = getBoolAttrValue(attrs.getValue("is-exclude"));
        mIssueDate = getDateAttrValue(attrs.getValue("issue-date"));
        try {
            String issueWeekDays = attrs.getValue("issue-weekdays");
            // valueOf needs the exact constant name, so "monday" or "Mon" throws and is mapped to
            // Empty below.
            mIssueWeekDays = issueWeekDays == null ? DaysOfWeek.Empty : DaysOfWeek.valueOf(issueWeekDays);
        } catch (IllegalArgumentException e) {
            mIssueWeekDays = DaysOfWeek.Empty;
        }
    }

    public String getCid() {
        return mCid;
    }

    public void setCid(String cid) {
        mCid = cid;
    }

    public float getPrice() {
        return mPrice;
    }

    /**
     * Takes an int, which is widened to the float field, so fractional prices can only come from
     * parsing.
     */
    public void setPrice(int mPrice) {
        this.mPrice = mPrice;
    }

    public boolean isApplyToSections() {
        return mApplyToSections;
    }

    public void setApplyToSections(boolean applyToSections) {
        this.mApplyToSections = applyToSections;
    }

    public boolean isExclude() {
        return mIsExclude;
    }

    public void setIsExclude(boolean isExclude) {
        this.mIsExclude = isExclude;
    }

    public Date getIssueDate() {
        return mIssueDate;
    }

    public void setIssueDate(Date mIssueDate) {
        this.mIssueDate = mIssueDate;
    }

    public DaysOfWeek getIssueWeekDays() {
        return mIssueWeekDays;
    }

    public void setIssueWeekDays(DaysOfWeek mIssueWeekDays) {
        this.mIssueWeekDays = mIssueWeekDays;
    }
}
