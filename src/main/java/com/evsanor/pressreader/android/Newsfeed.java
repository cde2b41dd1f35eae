package com.evsanor.pressreader.android;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.evsanor.pressreader.android.smartflow.ArticleHtmlController;
import com.evsanor.pressreader.android.view.ArticleHtmlWebViewRoot;
import com.evsanor.pressreader.android.view.LogoLoaderLayout;

/**
 * The news feed and the other smart-flow pages that are not bound to one issue (bookmarks,
 * monitors, a profile). The page is chosen by the ArticleHtmlController.Mode name in the "mode"
 * extra; "profileId" opens that profile, and "splash" keeps the start-up logo over the page until
 * it is ready.
 */
public class Newsfeed extends BaseDrawerActivity {

    private static final int SPLASH_FADE_DURATION = 300;

    protected ArticleHtmlWebViewRoot mArticleHtmlWebView;
    private View mSplashView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initLayout();
        setTitle(R.string.newsfeed);

        ViewGroup cf = (ViewGroup) findViewById(R.id.content_frame);
        mArticleHtmlWebView = new ArticleHtmlWebViewRoot(this, null);
        cf.addView(mArticleHtmlWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (getIntent().getBooleanExtra(PageController.NewsfeedParams.EXTRA_SPLASH, false)) {
            mSplashView = new LogoLoaderLayout(this, null);
            // The splash takes the touches meant for the page until it is gone.
            mSplashView.setClickable(true);
            cf.addView(mSplashView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        mArticleHtmlWebView.listener = new ArticleHtmlWebViewRoot.Listener() {
            @Override
            public void onBackPressed() {
                // The page has no history left to go back in.
                finish();
            }

            @Override
            public void updateTitleBar(String title) {
                if (TextUtils.isEmpty(title)) {
                    setTitle(R.string.newsfeed);
                } else {
                    setTitle(title);
                }
            }

            @Override
            public void onTextViewReady() {
                hideSplash();
            }
        };
        mArticleHtmlWebView.init(null, null, null, getMode(getIntent()));

        openProfile(getIntent());
    }

    /**
     * The mode is sent by name; an intent without one shows the news feed.
     */
    protected ArticleHtmlController.Mode getMode(Intent intent) {
        String mode = intent.getStringExtra(PageController.NewsfeedParams.EXTRA_MODE);
        if (!TextUtils.isEmpty(mode)) {
            try {
                return ArticleHtmlController.Mode.valueOf(mode);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return ArticleHtmlController.Mode.TopNews;
    }

    private void openProfile(Intent intent) {
        String profileId = intent.getStringExtra(PageController.NewsfeedParams.EXTRA_PROFILE_ID);
        if (!TextUtils.isEmpty(profileId) && getController() != null) {
            getController().openProfile(profileId);
        }
    }

    protected ArticleHtmlController getController() {
        return mArticleHtmlWebView != null ? mArticleHtmlWebView.getArticleController() : null;
    }

    private void hideSplash() {
        if (mSplashView == null) {
            return;
        }
        final View splash = mSplashView;
        mSplashView = null;
        AlphaAnimation fade = new AlphaAnimation(1, 0);
        fade.setDuration(SPLASH_FADE_DURATION);
        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                splash.setVisibility(View.GONE);
                if (splash.getParent() != null) {
                    ((ViewGroup) splash.getParent()).removeView(splash);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        splash.startAnimation(fade);
    }

    /**
     * The screen is reused for another smart-flow page (it is opened with CLEAR_TOP), so the new
     * page replaces the current one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (getController() != null) {
            getController().clearHistory();
            getController().switchToMode(getMode(intent), null);
            openProfile(intent);
        }
    }

    @Override
    public void onBackPressed() {
        if (getIsDrawerShown()) {
            getDrawerLayoutEx().closeDrawer();
        } else if (getController() != null) {
            getController().onBackPressed();
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getController() != null) {
            getController().resumeTimers();
            getController().readingStatStartStop(true);
        }
    }

    @Override
    protected void onPause() {
        if (getController() != null) {
            getController().readingStatStartStop(false);
        }
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (getController() != null) {
            getController().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected boolean isSupportsLockScreen() {
        return true;
    }
}
