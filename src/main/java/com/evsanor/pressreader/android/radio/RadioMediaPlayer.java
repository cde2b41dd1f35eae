/*
 * Adapts Android's MediaPlayer to RadioPlayer and reports playback events to the owner's Handler
 * as message codes 101, 102 and 105. initMediaPlayer must run first, because every other method
 * uses mMediaPlayer, which is null until then. setDataSource only starts asynchronous preparation,
 * and the owner learns that it finished through message 105.
 */
package com.evsanor.pressreader.android.radio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.evsanor.pressreader.android.core.RadioItem;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

public class RadioMediaPlayer implements RadioPlayer, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener {

    private MediaPlayer mMediaPlayer;

    private Handler mHandler;

    public RadioMediaPlayer(Handler internalHandler) {
        mHandler = internalHandler;
    }

    @Override
    public void initMediaPlayer(Context context, String language, boolean useEnglishWords) {

        // Repeated calls keep the existing player and its listeners instead of creating another.
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // A partial wake lock keeps the CPU running during playback with the screen off; this
            // needs the WAKE_LOCK permission.
            mMediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);

            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    boolean returnValue = true;
                    // Only an unknown error with extra -1 is handled here: the player is reset and
                    // 101 is sent. Returning false then makes MediaPlayer call onCompletion, which
                    // also sends 102. Other errors return true, so neither message is sent.
                    if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == -1) {
                        mp.reset();
                        mHandler.sendMessage(Message.obtain(null, 101));

                        returnValue = false;
                    }
                    return returnValue;
                }
            });
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnBufferingUpdateListener(this);
        }

    }

    @Override
    public int getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    @Override
    public void pause() {
        mMediaPlayer.pause();
    }

    @Override
    public void start() {
        mMediaPlayer.start();
    }

    @Override
    public void release() {
        mMediaPlayer.release();
    }

    @Override
    public void reset() {
        mMediaPlayer.reset();
    }

    @Override
    public void seekTo(Integer integer) {
        mMediaPlayer.seekTo(integer);
    }

    @Override
    public void setDataSource(Context context, RadioItem.RadioArticle article, MyLibraryItem myLibraryItem) throws Exception {
        // MediaPlayer accepts a data source only in its idle state, so reset() is needed before
        // loading the next article, or an IllegalStateException follows.
        mMediaPlayer.setDataSource(context, Uri.parse(article.getAudioUrl()));
        mMediaPlayer.prepareAsync();
    }

    @Override
    public int getDuration() {
        return mMediaPlayer.getDuration();
    }

    @Override
    public MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    /**
     * Buffering progress is ignored.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mHandler.sendMessage(Message.obtain(null, 102));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mHandler.sendMessage(Message.obtain(null, 105));
    }
}
