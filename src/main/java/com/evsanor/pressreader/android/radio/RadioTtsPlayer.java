/*
 * Adapts a TextToSpeechPlayer to the RadioPlayer interface so RadioService can drive speech the
 * same way it drives media playback. Speech events become messages on the service's handler:
 * article completion, missing speech engine and language installation requests. initMediaPlayer
 * must run before isPlaying, pause, start, release, reset or setDataSource, since they use the
 * speech player it creates. setDataSource loads the article text from the library item's layout
 * and posts MSG_ON_PLAYBACK_PREPARED at once.
 */
package com.evsanor.pressreader.android.radio;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.evsanor.pressreader.android.core.RadioItem;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.radio.tts.TextToSpeechPlayer;

public class RadioTtsPlayer implements RadioPlayer {

    private TextToSpeechPlayer mTextToSpeechPlayer;
    /**
     * The service's IncomingHandler, which receives every event this player reports.
     */
    private Handler mHandler;

    public RadioTtsPlayer(Handler handler) {
        mHandler = handler;
    }

    @Override
    public void initMediaPlayer(Context context, String languageIso, boolean useEnglish) {
        // Each call creates a new speech player for the given language, passing the English flag
        // through.
        mTextToSpeechPlayer = new TextToSpeechPlayer(context, languageIso, useEnglish, new TextToSpeechPlayer.TextToSpeachListener()  {
            @Override
            public void onArticleCompleted() {
                mHandler.sendMessage(Message.obtain(null, RadioService.MSG_ARTICLE_COMPLETED));
            }

            @Override
            public void onInitialized() {

            }

            @Override
            public void onTextToSpeechNotInitialized() {
                mHandler.sendMessage(Message.obtain(null, RadioService.MSG_CHECK_TTS_INSTALLED));
            }

            @Override
            public void onLanguageInstallationRequested() {
                mHandler.sendMessage(Message.obtain(null, RadioService.MSG_ON_LANGUAGE_INSTALLATION_REQUESTED));
            }
        });
    }

    @Override
    public int getCurrentPosition() {
        // Position and duration are always 0, so the service's progress and ready messages carry 0
        // for speech.
        return 0;
    }

    @Override
    public boolean isPlaying() {
        return mTextToSpeechPlayer.isPlaying();
    }

    @Override
    public void pause() {
        mTextToSpeechPlayer.pause();
    }

    @Override
    public void start() {
        mTextToSpeechPlayer.play();
    }

    @Override
    public void release() {
        // Stops speech, clears the text and shuts the engine down; initMediaPlayer must run again
        // before reuse.
        mTextToSpeechPlayer.stop();
        mTextToSpeechPlayer.clearData();
        mTextToSpeechPlayer.shutdown();
    }

    @Override
    public void seekTo(Integer value) {

    }

    @Override
    public MediaPlayer getMediaPlayer() {
        return null;
    }

    @Override
    public void reset() {
        // Clears only the loaded text; the engine stays up for the next article.
        mTextToSpeechPlayer.clearData();
    }

    @Override
    public void setDataSource(Context context, RadioItem.RadioArticle mCurrentArticle, MyLibraryItem libraryItem) throws Exception {
        // libraryItem must be non-null; the service only builds this player when a library item
        // exists. The article is found in the layout by its long id.
        mTextToSpeechPlayer.setData(libraryItem.getLayout().getArticleById(mCurrentArticle.getLongId()));
        mHandler.sendMessage(Message.obtain(null, RadioService.MSG_ON_PLAYBACK_PREPARED));
    }

    @Override
    public int getDuration() {
        return 0;
    }


}
