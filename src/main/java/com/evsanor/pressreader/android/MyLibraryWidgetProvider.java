/*
 * Drives a home-screen widget that shows one library item's thumbnail and title, with buttons to
 * open it and to step to the next or previous item. Clicks arrive as broadcasts to this provider
 * carrying a custom action, the widget id and the issue id; onReceive either launches an activity
 * or redraws that widget with a neighbouring item. While any widget is enabled, a content observer
 * on the library catalog calls forceUpdateWidgets. Each refresh shows the last entry of
 * getForWidgetItems, or a splash layout when that list is empty.
 */
package com.evsanor.pressreader.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.RemoteViews;

import com.evsanor.pressreader.android.core.graphics.ImageResize;
import com.evsanor.pressreader.android.core.graphics.PageBitmapLoader;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryCatalog;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.io.File;
import java.util.List;

public class MyLibraryWidgetProvider extends AppWidgetProvider {

    /**
     * Set as actions on the broadcasts built in updateWidget and matched in onReceive; ISSUE_ID is
     * the extra key for the shown item's issue id.
     */
    public final static String ACTION_OPEN  = ".OPEN";
    public final static String ACTION_NEXT  = ".NEXT";
    public final static String ACTION_PREV  = ".PREV";
    public final static String ISSUE_ID     = ".ISSUE_ID";
    
    /**
     * Shared by every updateWidget call and loaded on first need; it is drawn under the thumbnail
     * of unopened, non-advice items.
     */
    private static volatile Drawable sOverlayPacket = null;
    
    private ContentObserver mObserver;

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        // Guards against registering a second observer if onEnabled runs again on an instance that
        // already holds one.
        if(mObserver == null) {
            mObserver = new ContentObserver(new Handler()) {

                @Override
                public void onChange(boolean selfChange) {
                    forceUpdateWidgets();
                }
            };
            // With notifyForDescendants false, only changes notified on the catalog URI itself
            // trigger forceUpdateWidgets.
            GApp.sInstance.getContentResolver().registerContentObserver(MyLibraryCatalog.MY_LIBRARY_CATALOG, false, mObserver);
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        
        // The observer is null when onEnabled never ran on this instance, so there is nothing to
        // unregister.
        if (mObserver != null) {
            GApp.sInstance.getContentResolver().unregisterContentObserver(mObserver);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The open broadcast for an item that is missing or not semi-ready carries no issue id, so
        // issueId can be null here.
        String issueId = intent.getStringExtra(ISSUE_ID);
        String action = intent.getAction();
        
        if (action.equals(ACTION_OPEN)) {
            PendingIntent pendingIntent = null;
            
            MyLibraryItem item = GApp.sInstance.getMyLibraryCatalog().findItem(issueId);
            
            // An item that cannot be found or is not semi-ready falls through to the main screen
            // instead.
            if (item != null && item.isSemiReady()) {

                // Advice items open the library screen with the item's id; any other item is made
                // current and opened in the newspaper view.
                if (item.isAdvice()) {
                    pendingIntent = PendingIntent.getActivity(GApp.sInstance, 0, GApp.sInstance.getPageController()
                            .getMyLibrary().putExtra("issue_id", item.getId()), PendingIntent.FLAG_ONE_SHOT);
                } else {
                    item.setAsCurrent();
                    Intent intentActivity = GApp.sInstance.getPageController().getNewspaperView()
                            .putExtra("FORCE_MYLIBRARY", true).putExtra("issue_id", item.getIssueId());
                    // CLEAR_TOP brings an existing newspaper activity to the front instead of
                    // stacking another copy on top.
                    intentActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    pendingIntent = PendingIntent.getActivity(GApp.sInstance, 0, intentActivity, PendingIntent.FLAG_ONE_SHOT);
                }
            } else {
                pendingIntent = PendingIntent.getActivity(GApp.sInstance, 0, GApp.sInstance.getPageController().getMain(), PendingIntent.FLAG_ONE_SHOT);
            }

            
            if (pendingIntent != null) {
                try {
                    // The PendingIntent is built and sent at once; FLAG_ONE_SHOT allows it to be
                    // sent only a single time.
                    pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }

        }
        else if (action.equals(ACTION_NEXT)) {
            MyLibraryItem item = null;
            // Finds the shown issue and steps forward with wrap-around: with 3 items and the
            // current one at index 2, item becomes index 0.
            List<MyLibraryItem> items = GApp.sInstance.getMyLibraryCatalog().getForWidgetItems();            
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getIssueId().equals(issueId)) {
                    if (i == items.size() - 1)
                        item = items.get(0);
                    else
                        item = items.get(i + 1);
                }
            }
            // The widget id comes from the broadcast that updateWidget attached to the button, so
            // only that widget is redrawn.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // If the issue id is no longer in the list, item stays null and the widget is left
            // alone; an empty list redraws it as the splash.
            if (item != null || items.size() == 0)
                updateWidget(context, AppWidgetManager.getInstance(context), appWidgetId, item);
            
        } else if (action.equals(ACTION_PREV)) {
            MyLibraryItem item = null;
            List<MyLibraryItem>items = GApp.sInstance.getMyLibraryCatalog().getForWidgetItems();            
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getIssueId().equals(issueId)) {
                    // Steps backward with wrap-around: with 3 items and the current one at index
                    // 0, item becomes index 2.
                    if (i == 0)
                        item = items.get(items.size() - 1);
                    else
                        item = items.get(i - 1);
                }
            }
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (item != null || items.size() == 0)
                updateWidget(context, AppWidgetManager.getInstance(context), appWidgetId, item);
        }

        // The base class still dispatches the standard widget broadcasts to onUpdate, onEnabled
        // and onDisabled, so this call must stay.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        for (int appWidgetIndx = 0; appWidgetIndx < appWidgetIds.length; appWidgetIndx++) {
            int appWidgetId = appWidgetIds[appWidgetIndx];
            // The list is fetched again for each widget, and every widget is reset to its last
            // entry, dropping any next/prev position.
            List<MyLibraryItem> totalItems = GApp.sInstance.getMyLibraryCatalog().getForWidgetItems();
            MyLibraryItem item = null;
            if (totalItems.size() > 0)
                item = totalItems.get(totalItems.size() - 1);
            updateWidget(context, appWidgetManager, appWidgetId, item);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Crops from the top of the bitmap, keeping its full width and taking as many rows as match
     * the target's aspect ratio.
     */
    private static Rect getImageSrcRect(Bitmap bitmap, Rect imageRect) {
        Rect imageSrcRect = new Rect();
        imageSrcRect.right = bitmap.getWidth();
        // Example: bitmap 200x400 drawn into a 100x150 target gives a scale of 100/200 = 0.5, so
        // 150/0.5 = 300 rows, below 400, and the top 300 rows are used; a shorter bitmap keeps its
        // full height.
        imageSrcRect.bottom = (int) Math.min(bitmap.getHeight(), (float) imageRect.height() / ((float) imageRect.width() * 1.0f / imageSrcRect.width()));

        return imageSrcRect;
    }
    
    /**
     * Builds the whole widget from a fresh RemoteViews, so anything not set here is not carried
     * over from the widget's previous state.
     */
    private static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, MyLibraryItem item) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.mylibrary_widget);
        // The arrows start hidden and are shown only at the end, when at least two items exist.
        rv.setViewVisibility(R.id.widget_next, View.GONE);
        rv.setViewVisibility(R.id.widget_prev, View.GONE);

        if (item != null) {
            rv.setViewVisibility(R.id.widget_item_splash, View.GONE);
            rv.setViewVisibility(R.id.widget_item, View.VISIBLE);

        } else {
            rv.setViewVisibility(R.id.widget_item_splash, View.VISIBLE);
            rv.setViewVisibility(R.id.widget_item, View.GONE);
            // With no item, the title shows the app label over the splash view.
            rv.setTextViewText(R.id.widget_title, context.getString(R.string.app_label));
        }

        if (item != null && item.hasThumbnail()) {
            try {
                int iconWidth = context.getResources().getDimensionPixelSize(R.dimen.widget_mylibrary_width);
                int iconHeight = context.getResources().getDimensionPixelSize(R.dimen.widget_mylibrary_height);

                Bitmap b = null;
                if (ImageResize.IS_SUPPORTED) {

                    // A scaled copy is cached next to the thumbnail and named by target width,
                    // e.g. widget_120.jpg for 120 px, so later refreshes skip the rescale.
                    File widgetThumb = new File(item.getThumbnailFile().getParentFile(), "widget_" + iconWidth + ".jpg");
                    if (!widgetThumb.exists()) {
                        Bitmap source = BitmapFactory.decodeFile(item.getThumbnailFile().getAbsolutePath());
                        if (source != null) {
                            // Keeps the aspect ratio: a 600x900 source at iconWidth 120 gives
                            // 900*120/600 = 180.
                            int calculatedHeight = source.getHeight() * iconWidth / source.getWidth();
                            PageBitmapLoader.highQualityScaleNative(source, iconWidth, calculatedHeight, widgetThumb);
                        }
                    }

                    // A failed decode of the cached copy falls back to decoding the full thumbnail
                    // below.
                    if (widgetThumb.exists()) {
                        try {
                            b = BitmapFactory.decodeFile(widgetThumb.getAbsolutePath());
                        } catch (Throwable e) {
                            b = null;
                        }
                    }
                }

                if (b == null)
                    b = BitmapFactory.decodeFile(item.getThumbnailFile().getAbsolutePath());

                // The canvas always has the fixed widget size; RGB_565 has no alpha, so the grey
                // fill shows wherever the thumbnail does not cover.
                final Bitmap bitmap = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.RGB_565);

                Canvas canvas = new Canvas(bitmap);
                Rect rect;
                
                Paint paintBg = new Paint();
                paintBg.setAntiAlias(true);
                paintBg.setColor(Color.parseColor("#484848"));
                paintBg.setStyle(Paint.Style.FILL);
                rect = new Rect(0, 0, iconWidth, iconHeight);                
                canvas.drawRect(rect, paintBg);
                
                // When no thumbnail could be decoded, the widget still gets a plain grey image.
                if (b == null) {
                    rv.setImageViewBitmap(R.id.widget_item, bitmap);
                } else {
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setFilterBitmap(true);

                    rect = new Rect(0, 0, iconWidth, iconHeight);
                    
                    
                    // Unopened, non-advice items get the overlay drawn over the whole area first;
                    // the thumbnail target is inset by 8 px at left, top and right but not bottom,
                    // so the overlay stays visible around it.
                    if (!item.isOpened() && !item.isAdvice()) {
                        if (sOverlayPacket == null) {
                            sOverlayPacket =  context.getResources().getDrawable(R.drawable.plasticbag).mutate();
                        }
                        int padding = 8;
                        rect.left += padding;
                        rect.top += padding;
                        rect.right -= padding;
                        sOverlayPacket.setBounds(0, 0, iconWidth, iconHeight);
                        sOverlayPacket.draw(canvas);
                    }


                    // The top-aligned crop from getImageSrcRect is scaled into rect; b can be
                    // recycled afterwards because its pixels are already on the canvas.
                    Rect bitmapRect = getImageSrcRect(b, rect);
                    canvas.drawBitmap(b, bitmapRect, rect, paint);
                    b.recycle();
                }

                rv.setImageViewBitmap(R.id.widget_item, bitmap);
            } catch (Throwable e) {
                // Any failure while building the image, including an OutOfMemoryError, is logged;
                // the title below is still set.
                e.printStackTrace();
            }

            // The title is set only on this path, so an item without a thumbnail keeps the
            // layout's default title.
            rv.setTextViewText(R.id.widget_title, item.getTitle());
            rv.setViewVisibility(R.id.widget_title, View.VISIBLE);
            
        }

        // on item click
        if (item != null && item.isSemiReady()) {
            // Using appWidgetId as the request code keeps each widget's PendingIntents apart, and
            // FLAG_UPDATE_CURRENT replaces the extras of an existing one with the current issue
            // id.
            rv.setOnClickPendingIntent(R.id.widget_item, PendingIntent.getBroadcast(context, appWidgetId, new Intent(context, MyLibraryWidgetProvider.class).setAction(ACTION_OPEN).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId).putExtra(ISSUE_ID, item.getIssueId()), PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            // With no issue id attached, the open branch of onReceive finds no item and sends the
            // user to the main screen.
            rv.setOnClickPendingIntent(R.id.widget_item, PendingIntent.getBroadcast(context, appWidgetId, new Intent(context, MyLibraryWidgetProvider.class).setAction(ACTION_OPEN).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId), PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // on next / previous item click
        if (item != null) {
            rv.setOnClickPendingIntent(R.id.widget_next, PendingIntent.getBroadcast(context, appWidgetId, new Intent(context, MyLibraryWidgetProvider.class).setAction(ACTION_NEXT).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId).putExtra(ISSUE_ID, item.getIssueId()), PendingIntent.FLAG_UPDATE_CURRENT));
            rv.setOnClickPendingIntent(R.id.widget_prev, PendingIntent.getBroadcast(context, appWidgetId, new Intent(context, MyLibraryWidgetProvider.class).setAction(ACTION_PREV).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId).putExtra(ISSUE_ID, item.getIssueId()), PendingIntent.FLAG_UPDATE_CURRENT));
            // With a single item, next and prev would just return to the same item, so the arrows
            // stay hidden.
            if (GApp.sInstance.getMyLibraryCatalog().getForWidgetItems().size() > 1) {
                rv.setViewVisibility(R.id.widget_next, View.VISIBLE);
                rv.setViewVisibility(R.id.widget_prev, View.VISIBLE);
            }
        }
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }
    
    /**
     * Called by the catalog observer to redraw every placed widget with the last item, or the
     * splash view when the list is empty.
     */
    public static void forceUpdateWidgets() {
        Context context = GApp.sInstance.getApplicationContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int appWidgetIds[] = appWidgetManager.getAppWidgetIds(new ComponentName(context, MyLibraryWidgetProvider.class));

        for (int appWidgetIndx = 0; appWidgetIndx < appWidgetIds.length; appWidgetIndx++) {
            int appWidgetId = appWidgetIds[appWidgetIndx];
            List<MyLibraryItem> totalItems = GApp.sInstance.getMyLibraryCatalog().getForWidgetItems();
            if (totalItems.size() > 0) {
                MyLibraryItem item = totalItems.get(totalItems.size() - 1);
                updateWidget(context, appWidgetManager, appWidgetId, item);
            } else {
                // The empty case builds the splash layout directly and sets no click handlers on
                // it.
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.mylibrary_widget);
                views.setTextViewText(R.id.widget_title, context.getString(R.string.app_label));
                views.setViewVisibility(R.id.widget_next, View.GONE);
                views.setViewVisibility(R.id.widget_prev, View.GONE);
                views.setViewVisibility(R.id.widget_item_splash, View.VISIBLE);
                views.setViewVisibility(R.id.widget_item, View.GONE);
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
        }
    }
}
