/*
 * Plays an issue's articles aloud as a bound service that talks to its clients only through
 * Messenger messages. Clients register a reply Messenger, send MSG_ISSUE_LOADED to pick and set up
 * a text-to-speech or media player, then MSG_PLAY_ARTICLE. The player reports back through the
 * same IncomingHandler with MSG_ON_PLAYBACK_PREPARED or MSG_ARTICLE_COMPLETED, which start
 * playback, a once-a-second progress timer and the next article. Play, pause, seek and stop
 * requests also arrive as messages, and every state change is broadcast to all registered clients.
 * Incoming calls and audio becoming noisy pause playback, and an ongoing notification mirrors the
 * state until stop.
 */
package com.evsanor.pressreader.android.radio;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.AudioServiceUtils;
import com.evsanor.pressreader.android.core.RadioItem;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.downloading.BaseService;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.utils.ArticleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class RadioService extends BaseService implements AudioServiceUtils.AudioRadioServiceListener {
    /**
     * Sent as the obj of MSG_CONFIGURED_PLAYER so clients know which player kind was built.
     */
    public static final int ARG_PLAYER_MEDIA = 0;
    public static final int ARG_PLAYER_TTS = 1;

    /**
     * Codes from 1000 up go out to clients; MSG_PLAYER_UNKNOWN_ERROR and the 102–105 codes arrive
     * from the players and are handled in IncomingHandler.
     */
    public static final int MSG_PLAYBACK_ERROR = 1000;
    public static final int MSG_PLAYER_UNKNOWN_ERROR = 101;
    public static final int MSG_MEDIA_PLAYER_UNKNOWN_ERROR = 1001;
    public static final int MSG_PLAYBACK_READY = 1002;
    public static final int MSG_PLAYBACK_COMPLETED = 1003;
    public static final int MSG_PLAYBACK_STATE_CHANGED = 1004;
    public static final int MSG_PLAYBACK_PROGRESS = 1005;
    public static final int MSG_INCOMING_CALL = 1006;
    public static final int MSG_PLAYBACK_FINISHED = 1007;
    public static final int MSG_CONFIGURED_PLAYER = 1008;

    /**
     * Requests that clients send to the service's Messenger.
     */
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_ISSUE_LOADED = 3;
    public static final int MSG_PLAY_ARTICLE = 4;
    public static final int MSG_PLAY_PAUSE = 5;
    public static final int MSG_STOP = 6;
    public static final int MSG_SEEK_TO = 7;
    public static final int MSG_INIT_MEDIA_PLAYER_AND_PLAY = 8;

    public static final int MSG_ARTICLE_COMPLETED = 102;
    public static final int MSG_CHECK_TTS_INSTALLED = 103;
    public static final int MSG_ON_LANGUAGE_INSTALLATION_REQUESTED = 104;
    public static final int MSG_ON_PLAYBACK_PREPARED = 105;

    /**
     * One id is used to post and to cancel the notification, so each update replaces the previous
     * one.
     */
    public static final int NOTIFICATION_ID = 10001;

    private static final String TAG = "RadioService";
    private RadioPlayer mPlayer;
    /**
     * Null until the first MSG_ISSUE_LOADED arrives.
     */
    @Nullable private RadioItem mRadioItem;
    /**
     * Set only after the player accepts the article as its data source; its title is shown in the
     * notification.
     */
    private RadioItem.RadioArticle mCurrentArticle;
    /**
     * Progress timer created in onPrepared; it is cancelled before a new one is made and in stop.
     */
    private Timer mTimer;

    private IncomingHandler mIncomingHandler = new IncomingHandler();
    /**
     * The Handler is built during service construction, so client requests and player callbacks
     * are handled one at a time on that thread's looper.
     */
    private final Messenger mMessenger = new Messenger(mIncomingHandler);
    /**
     * Reply Messengers of registered clients; ones whose process is gone are dropped in
     * sendToClients.
     */
    private final ArrayList<Messenger> mClients = new ArrayList<>();

    private final AudioServiceUtils.IncomingCallsListener mIncomingCallsListener = new AudioServiceUtils.IncomingCallsListener() {
        @Override
        public void onCallStateChanged(boolean isIncomingCall) {
            // With no player yet, only the call state is remembered, so onPrepared will keep the
            // first article paused while a call is active.
            if (mPlayer == null) {
                mIsPausedByIncomingCall = isIncomingCall;
            } else if (isIncomingCall && !mIsPausedFromUi) {
                playPause();
                mIsPausedByIncomingCall = true;
                sendToClients(Message.obtain(null, MSG_INCOMING_CALL, false));
            } else if (mIsPausedByIncomingCall && !isIncomingCall && !mPlayer.isPlaying()) {
                playResume();
                mIsPausedByIncomingCall = false;
                sendToClients(Message.obtain(null, MSG_INCOMING_CALL, true));
            }
        }
    };
    /**
     * mIsPausedFromUi is set by MSG_PLAY_PAUSE and blocks both call-end resume and the auto-start
     * in onPrepared.
     */
    private boolean mIsPausedByIncomingCall;
    private boolean mIsPausedFromUi;
    /**
     * Set once by stop; afterwards setNotification does nothing.
     */
    private boolean mIsStopped;
    /**
     * False from playArticle until onPrepared; resume, the noisy-audio pause and article
     * completion all wait for it.
     */
    private boolean mIsPlaybackReady;

    private ThreadPool.TagedRunnable mStartMediaPlayingRunnable = new ThreadPool.TagedRunnable("RadioRunnable") {
        @Override
        public void run() {
            // Clients are told playback is on before the player actually starts.
            sendToClients(Message.obtain(null, MSG_PLAYBACK_STATE_CHANGED, true));
            mPlayer.start();
        }
    };

    private BroadcastReceiver mNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only on a prepared player that is playing; the notification then shows the play
            // icon because the player is paused and the state isn't forced.
            if (mIsPlaybackReady && mPlayer.isPlaying()) {
                playPause();
                sendToClients(Message.obtain(null, MSG_PLAYBACK_STATE_CHANGED, false));
                setNotification(false);
            }
        }
    };

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Service Started.");

        // Call listening and the noisy-audio receiver are set up once per service instance; stop
        // ends call listening and onDestroy unregisters the receiver.
        AudioServiceUtils.listenForIncomingCalls(mIncomingCallsListener);

        IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(mNoisyReceiver, noisyFilter);
    }

    private void initPlayer() {
        initPlayer(false);
    }

    private void initPlayer(boolean forceUseEnglish) {
        // Uses the loaded issue's language, or an empty language code before any issue is loaded.
        mPlayer.initMediaPlayer(this, mRadioItem != null ? mRadioItem.getLanguageIso() : "", forceUseEnglish);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Received start id " + startId + ": " + intent);
        return START_STICKY; // run until explicitly stopped.
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the player and cancels the notification before the receiver is unregistered.
        stop();
        unregisterReceiver(mNoisyReceiver);
        Log.i(TAG, "Service Stopped.");
    }

    private boolean mUseTtsEngine;
    @Nullable private MyLibraryItem mMyLibraryItem;

    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    mClients.add(msg.replyTo);
                    break;
                case MSG_UNREGISTER_CLIENT:
                    mClients.remove(msg.replyTo);
                    break;
                case MSG_ISSUE_LOADED:
                    RadioData obj = (RadioData) msg.obj;
                    mRadioItem = obj.getRadioItem();
                    mMyLibraryItem = obj.getMyLibraryItem();
                    // Speech is used only when the user setting asks for a local engine and a
                    // library item exists, because RadioTtsPlayer reads article text from that
                    // item's layout.
                    mUseTtsEngine = GApp.sInstance.getUserSettings().isLocalTTsEngine()
                            && mMyLibraryItem != null;
                    // Each loaded issue makes a new player; the previous one is released first.
                    if (mPlayer != null) {
                        mPlayer.release();
                    }
                    mPlayer = mUseTtsEngine
                            ? new RadioTtsPlayer(mIncomingHandler)
                            : new RadioMediaPlayer(mIncomingHandler);
                    // Clients learn the player kind before the new player is initialised.
                    sendToClients(Message.obtain(null, MSG_CONFIGURED_PLAYER, mUseTtsEngine ? ARG_PLAYER_TTS : ARG_PLAYER_MEDIA));
                    RadioService.this.initPlayer();
                    break;
                case MSG_PLAY_ARTICLE:
                    playArticle((RadioItem.RadioArticle) msg.obj);
                    break;
                case MSG_PLAY_PAUSE:
                    // isPlaying is read before toggling, so !isPlaying is the new state. The pause
                    // icon is forced only when resume could really start, e.g. paused, prepared,
                    // phone idle gives setNotification(true).
                    final boolean isPlaying = mPlayer.isPlaying();
                    if (isPlaying) {
                        mIsPausedFromUi = true;
                        playPause();
                    } else {
                        mIsPausedFromUi = false;
                        playResume();
                    }
                    setNotification(!isPlaying && mIsPlaybackReady && AudioServiceUtils.isTelephoneIdle());
                    sendToClients(Message.obtain(null, MSG_PLAYBACK_STATE_CHANGED, !isPlaying));
                    break;
                case MSG_STOP:
                    stop();
                    break;
                case MSG_SEEK_TO:
                    // Seeking is ignored unless playing; obj carries the target position as an
                    // Integer.
                    if (mPlayer.isPlaying())
                        mPlayer.seekTo((Integer) msg.obj);
                    break;
                case MSG_INIT_MEDIA_PLAYER_AND_PLAY:
                    // Re-initialises the current player, with obj as the force-English flag.
                    RadioService.this.initPlayer((boolean) msg.obj);
                    break;
                case MSG_PLAYER_UNKNOWN_ERROR:
                    sendToClients(Message.obtain(null, MSG_MEDIA_PLAYER_UNKNOWN_ERROR));
                    break;
                case MSG_ARTICLE_COMPLETED:
                    // A completion reported before the article was prepared is ignored.
                    if (mIsPlaybackReady) {
                        onCompletion();
                    }
                    break;
                case MSG_CHECK_TTS_INSTALLED:
                    sendToClients(Message.obtain(null, MSG_CHECK_TTS_INSTALLED));
                    break;
                case MSG_ON_LANGUAGE_INSTALLATION_REQUESTED:
                    sendToClients(Message.obtain(null, MSG_ON_LANGUAGE_INSTALLATION_REQUESTED));
                    break;
                case MSG_ON_PLAYBACK_PREPARED:
                    onPrepared();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * A RemoteException means the client's process is gone, so it is removed through the iterator,
     * which keeps the loop going without a ConcurrentModificationException; any other error is
     * logged and the client kept.
     */
    private void sendToClients(Message message) {
        for (Iterator<Messenger> i = mClients.iterator(); i.hasNext(); ) {
            Messenger client = i.next();
            try {
                client.send(message);
            } catch (RemoteException e) {
                i.remove();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Advances within the item and plays the next article. If mCurrentArticle equals the section's
     * article count (say 5 of 5), it moves to article 0 of the next section; otherwise, e.g. 2
     * becomes 3. With no item or on the last article, clients get MSG_PLAYBACK_FINISHED instead.
     */
    public void onCompletion() {
        if (mRadioItem != null && !ArticleUtils.isLastArticle(mRadioItem)) {
            if (mRadioItem.mCurrentArticle == mRadioItem.getArticlesCount(mRadioItem.mCurrentSection)) {
                mRadioItem.mCurrentArticle = 0;
                mRadioItem.mCurrentSection++;
            } else {
                mRadioItem.mCurrentArticle++;
            }
            RadioItem.RadioArticle article = mRadioItem.getArticle(mRadioItem.mCurrentSection, mRadioItem.mCurrentArticle);
            playArticle(article);
            sendToClients(Message.obtain(null, MSG_PLAYBACK_COMPLETED));
        } else {
            sendToClients(Message.obtain(null, MSG_PLAYBACK_FINISHED));
        }
    }

    /**
     * Marks the player ready and sends its duration. If the user paused, nothing else happens;
     * otherwise the notification shows the pause icon, audio focus is requested, playback starts
     * unless a call is active, and a progress timer fires at once and then every 1000 ms.
     */
    public void onPrepared() {
        mIsPlaybackReady = true;
        int duration = mPlayer.getDuration();

        sendToClients(Message.obtain(null, MSG_PLAYBACK_READY, duration));

        if (!mIsPausedFromUi) {
            setNotification(true);

            AudioServiceUtils.requestAudioFocus(this, mPlayer, this);
            if (!mIsPausedByIncomingCall) {
                startPlaying();
            } else {
                mPlayer.pause();
            }

            // Only one progress timer runs at a time, even when articles follow one another.
            if (mTimer != null) {
                mTimer.cancel();
            }
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer's own thread; it stops itself once there is no player.
                    if (mPlayer == null) {
                        cancel();
                    } else {
                        sendToClients(Message.obtain(null, MSG_PLAYBACK_PROGRESS, mPlayer.getCurrentPosition()));
                    }
                }
            }, 0, 1000);
        }
    }

    private void startPlaying() {
        // The start runs on a pool thread, so callers return before the player has started.
        GApp.sInstance.getThreadPool().execute(mStartMediaPlayingRunnable);
    }

    private void playResume() {
        // Resuming needs an idle phone and a prepared player; otherwise the call does nothing.
        if (AudioServiceUtils.isTelephoneIdle()
                && mIsPlaybackReady) {

            AudioServiceUtils.requestAudioFocus(this, mPlayer, this);
            startPlaying();
        }
    }

    private void playPause() {
        // Audio focus is given up before the player pauses.
        AudioServiceUtils.abandonAudioFocus(this);
        mPlayer.pause();
    }

    private void saveIssueState() {
        if (mRadioItem != null) {
            mRadioItem.saveCurrentState();
        }
    }

    /**
     * Releases the player, stops progress updates, saves the item's position, gives up audio focus
     * and call listening, then removes the notification. Called for MSG_STOP and from onDestroy.
     */
    private void stop() {
        if (mPlayer != null) {
            mPlayer.release();
        }

        if (mTimer != null) {
            mTimer.cancel();
        }
        saveIssueState();

        AudioServiceUtils.abandonAudioFocus(this);
        AudioServiceUtils.stopListeningForCalls();
        AudioServiceUtils.abandonAudioFocus(this);
        mIsStopped = true;

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
        Log.i(TAG, "cancel notification");
    }

    public void setNotification() {
        setNotification(false);
    }

    /**
     * forcePlayState true shows the pause icon whatever the player reports; false follows
     * isPlaying. Does nothing once the service is stopped.
     */
    public void setNotification(boolean forcePlayState) {
        if (!mIsStopped) {

            Log.i(TAG, "show notification: " + NOTIFICATION_ID);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.logo_p)
                            .setOngoing(true)
                            .setOnlyAlertOnce(true);

            PendingIntent pendingPlayPauseIntent = configurePendingIntent(RemoteControlReceiver.ACTION_NOTIFICATION_BUTTON_PAUSE);
            PendingIntent pendingNextIntent = configurePendingIntent(RemoteControlReceiver.ACTION_NOTIFICATION_BUTTON_NEXT);
            PendingIntent pendingPrevIntent = configurePendingIntent(RemoteControlReceiver.ACTION_NOTIFICATION_BUTTON_PREV);

            RemoteViews contentView = new RemoteViews(this.getPackageName(), R.layout.radio_widget);
            contentView.setOnClickPendingIntent(R.id.playback_control_play, pendingPlayPauseIntent);
            contentView.setOnClickPendingIntent(R.id.playback_control_next, pendingNextIntent);
            contentView.setOnClickPendingIntent(R.id.playback_control_prev, pendingPrevIntent);
            contentView.setTextViewText(R.id.article_title, mCurrentArticle.getTitle());
            // The issue line keeps the layout's text when the item has no notification title.
            if (mRadioItem.getNotificationTitle() != null) {
                contentView.setTextViewText(R.id.radio_issue, mRadioItem.getNotificationTitle());
            }
            contentView.setImageViewBitmap(R.id.playback_control_play,
                    BitmapFactory.decodeResource(getResources(),
                            !forcePlayState && !mPlayer.isPlaying() ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause));

            mBuilder.setContent(contentView);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }
    }

    @NonNull
    private PendingIntent configurePendingIntent(String action) {
        // The three buttons get separate PendingIntents because their intents differ in action
        // even with the same request code 0; FLAG_UPDATE_CURRENT reuses an existing one.
        return PendingIntent.getBroadcast(this, 0, new Intent(action), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void audioServiceMediaPlayerStateChanged(RadioPlayer audioPlayer) {

    }

    /**
     * Marks the player not ready and loads the article; the player later posts
     * MSG_ON_PLAYBACK_PREPARED. On failure clients get MSG_PLAYBACK_ERROR, and mCurrentArticle
     * keeps its previous article.
     */
    private void playArticle(RadioItem.RadioArticle article) {
        try {
            mIsPlaybackReady = false;
            mPlayer.reset();
            mPlayer.setDataSource(getBaseContext(), article, mMyLibraryItem);
            mCurrentArticle = article;
        } catch (Exception e) {
            e.printStackTrace();
            sendToClients(Message.obtain(null, MSG_PLAYBACK_ERROR));
        }
    }

}
