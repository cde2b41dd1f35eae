/*
 * Carries an issue date with optional issue and expunge versions; the Newspaper constructor copies
 * the newspaper's latest issue date and both version fields.
 */
package com.evsanor.pressreader.android.core.catalog;

import java.util.Date;

public class IssueDateInfo {
    public int issueVersion;
    public String expungeVersion;
    public Date date;

    public IssueDateInfo() {
    }

    public IssueDateInfo(Date date) {
        this.date = date;
    }

    public IssueDateInfo(Newspaper newspaper) {
        this.date = newspaper.latestIssueDate;
        this.issueVersion = newspaper.mIssueVersion;
        this.expungeVersion = newspaper.mExpungeVersion;
    }
}
