package com.evsanor.pressreader.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evsanor.pressreader.android.core.RadioItem;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.radio.RadioData;
import com.evsanor.pressreader.android.radio.RadioService;
import com.evsanor.pressreader.android.view.ArticleVoteControl;
import com.evsanor.pressreader.android.view.CommonListItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Plays the articles of one issue through RadioService: the issue's article list by section, the
 * playing article with its votes, and the player controls. The issue comes from the
 * PageController.RadioParams extras; "issue_article_id" or "issue_page" picks the first article.
 * An issue the server marks as limited plays its free articles in full and any other article only
 * for the free play time. Media buttons reach this screen as intents carrying a KeyEvent.
 */
public class Radio extends BaseActivity {

    /**
     * The issue the service is playing, shared so that a screen started again for it (after a
     * configuration change, or by a media button) controls the same playback.
     */
    private static RadioItem sRadioItem;
    private static boolean sPlayerConfigured;
    private static boolean sUseTtsPlayer;

    protected String mCid;
    protected Date mIssueDate;
    protected String mIssueTitle;
    protected String mServiceName;
    protected boolean mBackPageView;
    protected RadioItem mRadioItem;
    protected MyLibraryItem mLibraryItem;

    private Messenger mService;
    private boolean mIsBound;
    private final Messenger mMessenger = new Messenger(new IncomingHandler());
    private boolean mIsPlaying;
    private boolean mCurrentArticleLicensed = true;
    private boolean mLimitReached;
    private boolean mRemoteControlOnly;
    private boolean mPlayRequested;
    private KeyEvent mPendingKeyEvent;
    private AsyncTask<Void, Void, RadioItem> mLoadTask;

    private ProgressBar mProgress;
    private ListView mArticlesList;
    private ArticleVoteControl mVoteControl;
    private SeekBar mSeekBar;
    private ImageView mPlayButton;
    private TextView mArticleTitle;
    private TextView mIssueView;
    private final List<CommonListItem> mItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIssueTitle = getIntent().getStringExtra(PageController.RadioParams.EXTRA_ISSUE_TITLE);
        mCid = getIntent().getStringExtra(PageController.RadioParams.EXTRA_ISSUE_CID);
        mServiceName = getIntent().getStringExtra(PageController.RadioParams.EXTRA_ISSUE_SERVICE);
        mBackPageView = getIntent().getBooleanExtra(PageController.RadioParams.EXTRA_ISSUE_BACK_PAGEVIEW, false);
        mIssueDate = parseIssueDate(getIntent().getStringExtra(PageController.RadioParams.EXTRA_ISSUE_DATE));

        // Started by a media button alone: the key goes to the issue being played, if any, and the
        // screen closes again.
        if (TextUtils.isEmpty(mCid) || mIssueDate == null) {
            mRemoteControlOnly = true;
            mRadioItem = sRadioItem;
            if (mRadioItem == null || !sPlayerConfigured) {
                finish();
                return;
            }
            mPendingKeyEvent = getIntent().getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            bindRadioService();
            return;
        }

        setTitle(!TextUtils.isEmpty(mIssueTitle) ? mIssueTitle : getString(R.string.app_name));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(createContentView());

        mPendingKeyEvent = getIntent().getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        String issueId = mCid + new SimpleDateFormat("yyyyMMdd", Locale.US).format(mIssueDate);
        if (sRadioItem != null && issueId.equals(sRadioItem.getIssueId())) {
            // The service already plays this issue; an article asked for is played in its place.
            mRadioItem = sRadioItem;
            int section = mRadioItem.mCurrentSection;
            int article = mRadioItem.mCurrentArticle;
            if (savedInstanceState == null) {
                selectStartArticle();
            }
            mPlayRequested = section != mRadioItem.mCurrentSection || article != mRadioItem.mCurrentArticle;
            onIssueLoaded();
        } else {
            loadIssue();
        }
        bindRadioService();
    }

    /**
     * The date travels as yyyyMMdd, as MyLibraryItem.getIssueDateString gives it.
     */
    private static Date parseIssueDate(String date) {
        if (TextUtils.isEmpty(date)) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyyMMdd", Locale.US).parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    private View createContentView() {
        FrameLayout root = new FrameLayout(this);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        root.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mArticlesList = new ListView(this);
        mArticlesList.setDividerHeight(0);
        content.addView(mArticlesList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        mVoteControl = new ArticleVoteControl(this, null);
        mVoteControl.setVisibility(View.GONE);
        content.addView(mVoteControl, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mSeekBar = new SeekBar(this);
        mSeekBar.setEnabled(false);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A limited article cannot be moved past its free play time.
                int position = seekBar.getProgress();
                if (!mCurrentArticleLicensed) {
                    position = Math.min(position, getFreePlayMilliseconds());
                }
                sendMessage(Message.obtain(null, RadioService.MSG_SEEK_TO, position));
            }
        });
        content.addView(mSeekBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The player controls are the ones of the playback notification.
        View controls = getLayoutInflater().inflate(R.layout.radio_widget, content, false);
        content.addView(controls);
        mPlayButton = (ImageView) controls.findViewById(R.id.playback_control_play);
        mArticleTitle = (TextView) controls.findViewById(R.id.article_title);
        mIssueView = (TextView) controls.findViewById(R.id.radio_issue);
        mPlayButton.setImageResource(android.R.drawable.ic_media_play);
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPause();
            }
        });
        controls.findViewById(R.id.playback_control_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playNext();
            }
        });
        controls.findViewById(R.id.playback_control_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPrevious();
            }
        });
        // Opened from the page view, the playing article can be shown there.
        if (mBackPageView) {
            mArticleTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToArticle();
                }
            });
        }

        mProgress = new ProgressBar(this);
        root.addView(mProgress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        return root;
    }

    /**
     * Reads the issue's radio listing. With the local speech engine chosen and the issue in the
     * library, the articles come from the downloaded layout; otherwise the server's listing, with
     * its audio and free-play limits, is used.
     */
    private void loadIssue() {
        final Service service = ServiceManager.getByNameOrDefault(mServiceName);
        mLoadTask = new AsyncTask<Void, Void, RadioItem>() {
            @Override
            protected RadioItem doInBackground(Void... params) {
                MyLibraryItem item = GApp.sInstance.getMyLibraryCatalog().findItem(mCid, mIssueDate);
                RadioItem result = null;
                String languageIso = null;
                if (GApp.sInstance.getUserSettings().isLocalTTsEngine() && item != null && item.isReady()) {
                    if (item.getLayout() == null) {
                        item.loadLayout().toBlocking().firstOrDefault(null);
                    }
                    if (item.getLayout() != null) {
                        result = RadioItem.Load(item);
                        if (result != null) {
                            mLibraryItem = item;
                            languageIso = item.getLayout().getLanguageCode();
                        }
                    }
                }
                if (result == null && !isCancelled() && service != null) {
                    result = RadioItem.Load(mCid, mIssueDate, service);
                    if (result != null && item != null) {
                        languageIso = item.getLanguage();
                    }
                }
                if (result != null) {
                    result.setService(service);
                    result.setLanguageIso(languageIso);
                    result.initNotificationTitle(!TextUtils.isEmpty(mIssueTitle) ? mIssueTitle : mCid, mIssueDate);
                }
                return result;
            }

            @Override
            protected void onPostExecute(RadioItem radioItem) {
                if (isCancelled() || isFinishing()) {
                    return;
                }
                if (radioItem == null) {
                    mProgress.setVisibility(View.GONE);
                    showError(R.string.error_contacting_server, true);
                    return;
                }
                mRadioItem = radioItem;
                selectStartArticle();
                sRadioItem = radioItem;
                sPlayerConfigured = false;
                onIssueLoaded();
                if (mService != null) {
                    sendIssueLoaded();
                }
            }
        };
        mLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Starts at the article or page asked for; otherwise the saved position of the issue is kept.
     */
    private void selectStartArticle() {
        String articleId = getIntent().getStringExtra(PageController.RadioParams.EXTRA_ISSUE_ARTICLE);
        int page = getIntent().getIntExtra(PageController.RadioParams.EXTRA_ISSUE_PAGE, 0);
        if (TextUtils.isEmpty(articleId) && page <= 0) {
            return;
        }
        for (int s = 0; s <= mRadioItem.getSectionsCount(); s++) {
            for (int a = 0; a <= mRadioItem.getArticlesCount(s); a++) {
                RadioItem.RadioArticle article = mRadioItem.getArticle(s, a);
                if (article == null) {
                    continue;
                }
                boolean found = !TextUtils.isEmpty(articleId)
                        ? (articleId.equals(article.getRegionId()) || articleId.equals(article.getKey())
                        || articleId.equals(article.getLongId()) || articleId.equals(article.getId()))
                        : article.getPage() == page;
                if (found) {
                    mRadioItem.mCurrentSection = s;
                    mRadioItem.mCurrentArticle = a;
                    return;
                }
            }
        }
    }

    private void onIssueLoaded() {
        mProgress.setVisibility(View.GONE);
        mSeekBar.setVisibility(sUseTtsPlayer ? View.GONE : View.VISIBLE);
        mIssueView.setText(mRadioItem.getNotificationTitle());
        mVoteControl.setCid(mCid, mRadioItem.getService());
        mVoteControl.setDate(mIssueDate);
        buildArticlesList();
        updateCurrentArticle();
    }

    private void buildArticlesList() {
        mItems.clear();
        for (int s = 0; s <= mRadioItem.getSectionsCount(); s++) {
            mItems.add(new CommonListItem(CommonListItem.TYPE_HEADER, mRadioItem.getSection(s).getTitle()));
            for (int a = 0; a <= mRadioItem.getArticlesCount(s); a++) {
                RadioItem.RadioArticle article = mRadioItem.getArticle(s, a);
                final int section = s;
                final int index = a;
                CommonListItem item = new CommonListItem(CommonListItem.TYPE_ITEM, 0, article.getTitle(), null,
                        new CommonListItem.ItemOnClickListener() {
                            @Override
                            public void onClick(CommonListItem item, int position) {
                                playArticle(section, index);
                            }
                        });
                item.setTag(new int[]{s, a});
                mItems.add(item);
            }
        }
        mArticlesList.setAdapter(new CommonListItem.CommonListItemBaseAdapter(this, mItems));
    }

    private void updateCurrentArticle() {
        if (mRadioItem == null || mArticlesList == null) {
            return;
        }
        int selected = -1;
        for (int i = 0; i < mItems.size(); i++) {
            CommonListItem item = mItems.get(i);
            if (item.getTag() instanceof int[]) {
                int[] position = (int[]) item.getTag();
                boolean current = position[0] == mRadioItem.mCurrentSection && position[1] == mRadioItem.mCurrentArticle;
                item.setSelected(current);
                if (current) {
                    selected = i;
                }
            }
        }
        if (mArticlesList.getAdapter() != null) {
            ((CommonListItem.CommonListItemBaseAdapter) mArticlesList.getAdapter()).notifyDataSetChanged();
        }
        if (selected >= 0) {
            mArticlesList.smoothScrollToPosition(selected);
        }

        RadioItem.RadioArticle article = getCurrentArticle();
        if (article != null) {
            mArticleTitle.setText(article.getTitle());
            if (!mRadioItem.isVoteDisabled() && GApp.sInstance.getAppConfiguration().isVoteEnabled()) {
                mVoteControl.setVisibility(View.VISIBLE);
                mVoteControl.updateView(article, article.getVoteUser(), article.getVoteLikeCount(), article.getVoteHateCount());
            }
        }
    }

    private RadioItem.RadioArticle getCurrentArticle() {
        return mRadioItem != null ? mRadioItem.getArticle(mRadioItem.mCurrentSection, mRadioItem.mCurrentArticle) : null;
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = new Messenger(binder);
            Message register = Message.obtain(null, RadioService.MSG_REGISTER_CLIENT);
            register.replyTo = mMessenger;
            sendMessage(register);

            if (mRemoteControlOnly) {
                handleKeyEvent(mPendingKeyEvent);
                mPendingKeyEvent = null;
                finish();
            } else if (mRadioItem != null) {
                if (!sPlayerConfigured) {
                    sendIssueLoaded();
                } else if (mPlayRequested) {
                    mPlayRequested = false;
                    playArticle(mRadioItem.mCurrentSection, mRadioItem.mCurrentArticle);
                } else if (mPendingKeyEvent != null) {
                    handleKeyEvent(mPendingKeyEvent);
                    mPendingKeyEvent = null;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    private void bindRadioService() {
        Intent intent = new Intent(this, RadioService.class);
        // Started as well as bound, so playback goes on while the screen is away.
        startService(intent);
        mIsBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void sendIssueLoaded() {
        sendMessage(Message.obtain(null, RadioService.MSG_ISSUE_LOADED, new RadioData(mRadioItem, mLibraryItem)));
    }

    private void sendMessage(Message message) {
        if (mService != null) {
            try {
                mService.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Free articles are counted as they are opened and kept with the issue's saved state; once
     * they are used up, other articles play only for the free play time.
     */
    private boolean isArticleLicensed(RadioItem.RadioArticle article) {
        if (!mRadioItem.isLimited() || mRadioItem.mLicenseOpenedArticles.contains(article.getId())) {
            return true;
        }
        if (mRadioItem.mLicenseOpenedArticles.size() < mRadioItem.getFreeArticlesCount()) {
            mRadioItem.mLicenseOpenedArticles.add(article.getId());
            mRadioItem.saveCurrentState();
            return true;
        }
        return false;
    }

    private int getFreePlayMilliseconds() {
        return mRadioItem.getFreePlayDuration() * 1000;
    }

    protected void playArticle(int section, int index) {
        if (!sPlayerConfigured || mRadioItem == null) {
            return;
        }
        RadioItem.RadioArticle article = mRadioItem.getArticle(section, index);
        if (article == null) {
            return;
        }
        mRadioItem.mCurrentSection = section;
        mRadioItem.mCurrentArticle = index;
        mLimitReached = false;
        updateCurrentArticle();
        sendMessage(Message.obtain(null, RadioService.MSG_PLAY_ARTICLE, article));
    }

    protected void playNext() {
        if (mRadioItem == null) {
            return;
        }
        int section = mRadioItem.mCurrentSection;
        int index = mRadioItem.mCurrentArticle + 1;
        if (index > mRadioItem.getArticlesCount(section)) {
            if (section >= mRadioItem.getSectionsCount()) {
                return;
            }
            section++;
            index = 0;
        }
        playArticle(section, index);
    }

    protected void playPrevious() {
        if (mRadioItem == null) {
            return;
        }
        int section = mRadioItem.mCurrentSection;
        int index = mRadioItem.mCurrentArticle - 1;
        if (index < 0) {
            if (section <= 0) {
                return;
            }
            section--;
            index = mRadioItem.getArticlesCount(section);
        }
        playArticle(section, index);
    }

    protected void playPause() {
        if (!sPlayerConfigured) {
            return;
        }
        // An article whose free play time is over does not resume.
        if (!mIsPlaying && mLimitReached) {
            showLimitReached();
            return;
        }
        sendMessage(Message.obtain(null, RadioService.MSG_PLAY_PAUSE));
    }

    private void handleKeyEvent(KeyEvent event) {
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                playPause();
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                playNext();
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                playPrevious();
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event != null) {
            handleKeyEvent(event);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                handleKeyEvent(event);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back in the page view, the playing article is shown there.
     */
    private void goToArticle() {
        RadioItem.RadioArticle article = getCurrentArticle();
        if (article != null) {
            setResult(NewspaperView.RESULT_GOTO_ARTICLE, new Intent().putExtra(NewspaperView.PARAM_ARTICLE_ID, article.getRegionId()));
            finish();
        }
    }

    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing() && !mRemoteControlOnly) {
                return;
            }
            switch (msg.what) {
                case RadioService.MSG_CONFIGURED_PLAYER:
                    sPlayerConfigured = true;
                    sUseTtsPlayer = ((Integer) msg.obj) == RadioService.ARG_PLAYER_TTS;
                    if (mSeekBar != null) {
                        mSeekBar.setVisibility(sUseTtsPlayer ? View.GONE : View.VISIBLE);
                    }
                    playArticle(mRadioItem.mCurrentSection, mRadioItem.mCurrentArticle);
                    break;
                case RadioService.MSG_PLAYBACK_READY:
                    onPlaybackReady((Integer) msg.obj);
                    break;
                case RadioService.MSG_PLAYBACK_PROGRESS:
                    onPlaybackProgress((Integer) msg.obj);
                    break;
                case RadioService.MSG_PLAYBACK_STATE_CHANGED:
                    setPlaying((Boolean) msg.obj);
                    break;
                case RadioService.MSG_INCOMING_CALL:
                    // true when the call has ended and playback resumed
                    setPlaying((Boolean) msg.obj);
                    break;
                case RadioService.MSG_PLAYBACK_COMPLETED:
                    // The service has moved on to the next article by itself.
                    mLimitReached = false;
                    updateCurrentArticle();
                    break;
                case RadioService.MSG_PLAYBACK_FINISHED:
                    setPlaying(false);
                    break;
                case RadioService.MSG_PLAYBACK_ERROR:
                case RadioService.MSG_MEDIA_PLAYER_UNKNOWN_ERROR:
                    setPlaying(false);
                    showError(R.string.error_network_error, false);
                    break;
                case RadioService.MSG_CHECK_TTS_INSTALLED:
                    showTextToSpeechInstall(false);
                    break;
                case RadioService.MSG_ON_LANGUAGE_INSTALLATION_REQUESTED:
                    showTextToSpeechInstall(true);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    private void onPlaybackReady(int duration) {
        if (mSeekBar == null) {
            return;
        }
        mSeekBar.setMax(duration);
        mSeekBar.setProgress(0);
        mSeekBar.setEnabled(duration > 0);
        updateCurrentArticle();

        RadioItem.RadioArticle article = getCurrentArticle();
        mCurrentArticleLicensed = article == null || isArticleLicensed(article);
        mLimitReached = false;
        if (!mCurrentArticleLicensed && getFreePlayMilliseconds() <= 0) {
            onLimitReached();
        }
    }

    private void onPlaybackProgress(int position) {
        if (mSeekBar != null) {
            mSeekBar.setProgress(position);
        }
        if (!mCurrentArticleLicensed && !mLimitReached && position >= getFreePlayMilliseconds()) {
            onLimitReached();
        }
    }

    private void onLimitReached() {
        mLimitReached = true;
        if (mIsPlaying) {
            sendMessage(Message.obtain(null, RadioService.MSG_PLAY_PAUSE));
        }
        showLimitReached();
    }

    private void showLimitReached() {
        if (isFinishing() || mRemoteControlOnly) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.account_status)
                .setMessage(R.string.dlg_inactive_subscription)
                .setPositiveButton(R.string.btn_ok, null)
                .show();
    }

    private void setPlaying(boolean playing) {
        mIsPlaying = playing;
        if (mPlayButton != null) {
            mPlayButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        }
    }

    private void showError(int messageId, final boolean finishOnClose) {
        if (isFinishing() || mRemoteControlOnly) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.error_dialog_title)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (finishOnClose) {
                            finish();
                        }
                    }
                })
                .show();
    }

    /**
     * The speech engine is missing, or lacks the issue's language. The voice data can be
     * installed; without the language the articles can still be read in English.
     */
    private void showTextToSpeechInstall(final boolean languageMissing) {
        if (isFinishing() || mRemoteControlOnly) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.pref_use_tts)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent install = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                        if (install.resolveActivity(getPackageManager()) != null) {
                            startActivity(install);
                        }
                        finish();
                    }
                });
        if (languageMissing) {
            String languageIso = mRadioItem != null ? mRadioItem.getLanguageIso() : null;
            builder.setMessage(!TextUtils.isEmpty(languageIso) ? new Locale(languageIso).getDisplayLanguage() : "")
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            sendMessage(Message.obtain(null, RadioService.MSG_INIT_MEDIA_PLAYER_AND_PLAY, true));
                            playArticle(mRadioItem.mCurrentSection, mRadioItem.mCurrentArticle);
                        }
                    });
        } else {
            builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
        }
        builder.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (mLoadTask != null) {
            mLoadTask.cancel(true);
            mLoadTask = null;
        }
        if (mIsBound) {
            Message unregister = Message.obtain(null, RadioService.MSG_UNREGISTER_CLIENT);
            unregister.replyTo = mMessenger;
            // Leaving the screen ends the playback; a configuration change or a media button
            // screen does not.
            if (isFinishing() && !mRemoteControlOnly && !isChangingConfigurations()) {
                sendMessage(Message.obtain(null, RadioService.MSG_STOP));
                sRadioItem = null;
                sPlayerConfigured = false;
                stopService(new Intent(this, RadioService.class));
            }
            sendMessage(unregister);
            unbindService(mConnection);
            mIsBound = false;
        }
        super.onDestroy();
    }
}
