/*
 * Displays an advertisement page in a WebView inside a PopupWindow, placed by the advertisement's
 * alignment. The view is built later, on the anchor's UI thread, and sized as a strip along one
 * screen edge. The timers run on a background thread and post show and dismiss back through the
 * anchor.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.advertisement.AdvertisementPopupItem;
import com.evsanor.pressreader.android.core.advertisement.AlignmentEnum;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Ad shown in a WebView popup. activate() schedules showing it after the opening time and hiding
 * it after the opening time plus the duration. deactivate() cancels both and hides a shown ad.
 */
public class AdvertisementPopup extends PopupWindow{

    private AdvertisementPopupItem mAdvertisement;

    private Timer mTimer;

    private Context mContext;
    private View mAnchor;

    private int mGravity;

    private WebView mWebView;
    private final String mTAG = "Advertisement Popup";

    public AdvertisementPopup(Context context, View anchor, AdvertisementPopupItem adv) {
        super(context);
        mContext = context;
        mAdvertisement = adv;
        mAnchor = anchor;

        try {
            mGravity = AlignmentEnum.parseGravity(adv.getAlignment());
        } catch (Exception ex) {
            // If parsing fails, mGravity stays at its default of 0.
            ex.printStackTrace();
        }

        // Posting through the anchor defers building the WebView to the anchor's UI thread.
        mAnchor.post(new Runnable() {
            @Override
            public void run() {
                initLayout();
            }
        });
    }

    private void initLayout() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mWebView = new WebView(mContext);
        setContentView(mWebView);

        Pair<Integer,Integer> screenSize = ViewUtils.getScreenSize();

        final boolean isPortrait = ViewUtils.getOrientation() == 0;

        // LEFT/RIGHT ads take the side length as width and the full screen height; others take the
        // full width and the side length as height. For example, TOP with side 90 on a 1080x1920
        // screen gives 1080x90.
        final boolean isHorizontal = mAdvertisement.getAlignment() == AlignmentEnum.LEFT ||
                mAdvertisement.getAlignment() == AlignmentEnum.RIGHT;
        if (isPortrait) {
            setWidth(isHorizontal ? mAdvertisement.getSideLength() : screenSize.first);
            setHeight(isHorizontal ? screenSize.second : mAdvertisement.getSideLength());
        } else {
            setWidth(isHorizontal ? mAdvertisement.getSideLength() : screenSize.first);
            setHeight(isHorizontal ? screenSize.second : mAdvertisement.getSideLength());
        }

        if (mWebView == null) {
            Log.w(mTAG, "Web view not found");
            return;
        }
        // Returning true after loadUrl keeps link navigation inside this WebView.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        // Consuming every touch means the page itself receives no touch input.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });


        // The URL is chosen by the orientation at build time and is not switched later.
        mWebView.loadUrl(isPortrait ? mAdvertisement.getPortraitUrl() : mAdvertisement.getLandscapeUrl());
    }

    private void defineTimers() {
        // Both tasks post to the anchor, because popup calls must run on the UI thread, not on the
        // Timer thread.
        TimerTask taskShow = new TimerTask() {
            @Override
            public void run() {
                mAnchor.post(new Runnable() {
                    @Override
                    public void run() {
                        setAnimationStyle(R.style.PopupAnimation);
                        show();
                    }
                });
            }
        };

        TimerTask taskDismiss = new TimerTask() {
            @Override
            public void run() {
                mAnchor.post(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                });
            }
        };

        mTimer = new Timer();
        // Both delays count from activate(); for example, opening 2000 and duration 5000 show the
        // ad at 2 s and dismiss it at 7 s.
        mTimer.schedule(taskShow, mAdvertisement.getTimeOpening());
        mTimer.schedule(taskDismiss, mAdvertisement.getTimeOpening() + mAdvertisement.getDuration());
    }

    private void show() {
        // Offsets are 0, so the position comes only from the gravity within the anchor's window.
        showAtLocation(mAnchor, mGravity, 0, 0);
    }

    public void activate() {
        defineTimers();
    }

    public void deactivate() {
        // Timer.cancel also drops scheduled tasks that have not run, so a popup already shown is
        // dismissed here. Calling it before activate() does nothing.
        if (mTimer != null)
            mTimer.cancel();
        dismiss();
    }
}
