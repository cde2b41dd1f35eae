/*
 * Declares the callbacks an analytics backend receives: app start, replica and text reading
 * screens with issue id and date, web pages, and generic page views, events and timings.
 */
package com.evsanor.pressreader.android.core.analytics;

import android.content.Context;

import java.util.Date;

public interface AnalyticsTracker {

    public void start(Context context);

    public void replicaOpen(String cid, Date date);

    public void replicaPage(String cid, Date date, int index);

    public void textOpen(String cid, Date date);

    public void textArticle(String cid, Date date, int index, String name);

    public void webPage(String name);

    public void event(String category, String name, String label, int value);

    public void pageView(String name);

    public void timing(String category, String name, long value, String label);
}
