/*
 * Playback engine for radio articles: setup, transport controls, position and duration queries,
 * and loading an article's audio, plus direct access to the underlying Android MediaPlayer.
 */
package com.evsanor.pressreader.android.radio;

import android.content.Context;
import android.media.MediaPlayer;

import com.evsanor.pressreader.android.core.RadioItem;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

public interface RadioPlayer {

    void initMediaPlayer(Context context, String language, boolean useEnglishWords);

    int getCurrentPosition();

    int getDuration();

    MediaPlayer getMediaPlayer();

    void seekTo(Integer integer);

    boolean isPlaying();

    void pause();

    void start();

    void release();

    void reset();

    void setDataSource(Context context, RadioItem.RadioArticle article, MyLibraryItem item) throws Exception;
}
