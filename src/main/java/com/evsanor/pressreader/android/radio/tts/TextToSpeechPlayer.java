/*
 * Reads an article aloud through the Android TextToSpeech engine. It splits the article into a
 * queue of portions: the title, each sentence, and marker strings that stand for silences. The
 * engine starts asynchronously. Its init callback sets the language and rate, releases a latch and
 * then starts playback. From then on, each utterance-completed callback removes the portion just
 * spoken and starts the next one, so the head of the queue is always the portion in progress.
 * Pausing or stopping clears the started flag, so a completion callback at that point does not
 * drop the interrupted portion, and playback resumes from the start of that portion.
 */
package com.evsanor.pressreader.android.radio.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.utils.Extensions;

import java.text.BreakIterator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;

import rx.Observable;
import rx.functions.Action1;

public class TextToSpeechPlayer {

    /**
     * Queued in place of text; playLineByLine turns these markers into silence instead of speaking
     * them.
     */
    public static final String ARTICLE_PAUSE = "<article_pause>";
    public static final String PARAGRAPH_PAUSE = "<paragraph_pause>";

    /**
     * Silence lengths in milliseconds passed to playSilence.
     */
    private static final int PARAGRAPH_DELAY = 250;
    private static final int ARTICLE_DELAY = 2000;

    public interface TextToSpeachListener {
        void onInitialized();

        void onTextToSpeechNotInitialized();

        void onLanguageInstallationRequested();

        void onArticleCompleted();
    }

    private TextToSpeech mTextToSpeechObject;
    /**
     * Counts down from 1 only when the engine starts and its language is accepted; isInitialized
     * and playLineByLine both require the count to be 0.
     */
    private CountDownLatch mTtsEngineInitialization = new CountDownLatch(1);
    /**
     * The head is the portion currently handed to the engine; it is removed only after its
     * completion callback, never when it starts.
     */
    private Queue<String> mTextToSpeechPortions = new LinkedList<>();
    private Locale mLanguage;
    /**
     * Reused for every utterance; the utterance id is set to the article UID so the engine reports
     * completion to the listener below.
     */
    private HashMap<String, String> mSpeechParams = new HashMap<>();
    private String mArticleUID;
    /**
     * True once a portion has been handed to the engine, which tells the completion callback it
     * may remove the head; stop resets it.
     */
    private boolean mIsPartFinished;
    private boolean mIsPlayPaused;

    public TextToSpeechPlayer(Context context, String language, final boolean forceEnLanguage, final TextToSpeachListener listener) {
        mLanguage = forceEnLanguage ? Locale.ENGLISH : new Locale(language);
        mTextToSpeechObject = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.SUCCESS) {
                    if (listener != null) {
                        listener.onTextToSpeechNotInitialized();
                    }

                    // On failure the latch is never released, so isInitialized stays false and
                    // play never speaks.
                    mTextToSpeechObject.shutdown();
                } else {
                    int result = mTextToSpeechObject.setLanguage(mLanguage);
                    // When English is forced, a missing-data or unsupported result is ignored and
                    // initialization continues.
                    if (!forceEnLanguage && Extensions.oneOf(result, TextToSpeech.LANG_MISSING_DATA, TextToSpeech.LANG_NOT_SUPPORTED)) {
                        if (listener != null) {
                            mTextToSpeechObject.shutdown();
                            listener.onLanguageInstallationRequested();
                        }
                    } else {
                        if (listener != null) {
                            listener.onInitialized();
                        }
                        // The stored rate is divided by 20, so a setting of 20 gives normal speed
                        // 1.0 and a setting of 30 gives 1.5.
                        mTextToSpeechObject.setSpeechRate(GApp.sInstance.getUserSettings().getPlaybackRate() / 20.0F);
                        // The latch must be released before play, because playLineByLine does
                        // nothing while the count is nonzero; portions queued by setData before
                        // initialization start here.
                        mTtsEngineInitialization.countDown();
                        mTextToSpeechObject.stop();
                        play();
                    }
                }
            }
        });

        mTextToSpeechObject.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
            @Override
            public void onUtteranceCompleted(String utteranceId) {
                // Only a portion that was actually started is dropped, so after stop or pause the
                // head stays queued.
                if (mIsPartFinished) {
                    mTextToSpeechPortions.poll();
                }

                // While paused the queue is not advanced; play restarts from the current head.
                if (!mIsPlayPaused) {
                    if (mTextToSpeechPortions.isEmpty()) {
                        if (listener != null) {
                            listener.onArticleCompleted();
                        }
                    } else {
                        playLineByLine();
                    }
                }
            }
        });
    }

    public TextToSpeechPlayer(Context context, String language, final TextToSpeachListener listener) {
        this(context, language, false, listener);
    }

    /**
     * Appends to the queue rather than replacing it; call clearData first to drop a previous
     * article. The queue order is: article pause, title, paragraph pause, then each text line's
     * sentences followed by a paragraph pause.
     */
    public void setData(Article article) throws Exception {
        mTextToSpeechPortions.add(ARTICLE_PAUSE);

        if (article.getTitle() != null)
            mTextToSpeechPortions.add(article.getTitle().getText());

        final java.text.BreakIterator iterator = java.text.BreakIterator.getSentenceInstance(mLanguage);
        // Overwritten on each call, so every later utterance carries the newest article's UID.
        mArticleUID = article.getArticleUID();
        mTextToSpeechPortions.add(PARAGRAPH_PAUSE);

        Observable.from(article.getTextLines()).forEach(new Action1<String>() {
            @Override
            public void call(String textLine) {
                iterator.setText(textLine);
                int start = iterator.first();
                int end = iterator.next();
                // Walks the sentence boundaries pairwise; for "Hi. Bye." the boundaries are 0, 4
                // and 8, giving "Hi. " and "Bye.". An empty line yields no sentence but still gets
                // a paragraph pause.
                for (; end != java.text.BreakIterator.DONE; start = end, end = iterator.next()) {
                    String sentences = textLine.substring(start, end);
                    mTextToSpeechPortions.add(sentences);
                }

                mTextToSpeechPortions.add(PARAGRAPH_PAUSE);
            }
        });

        if (!mIsPlayPaused)
            play();
    }

    private void playLineByLine() {
        // element() only peeks; removal happens in the completion callback.
        if (!mTextToSpeechPortions.isEmpty() && !mIsPlayPaused && mTtsEngineInitialization.getCount() == 0) {
            String textToSpeech = mTextToSpeechPortions.element();

            if (textToSpeech != null) {
                mSpeechParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, mArticleUID);
                switch (textToSpeech) {
                    case PARAGRAPH_PAUSE:
                        // QUEUE_FLUSH drops anything the engine still holds, so only one portion
                        // is ever in the engine at a time.
                        mTextToSpeechObject.playSilence(PARAGRAPH_DELAY, TextToSpeech.QUEUE_FLUSH, mSpeechParams);
                        break;
                    case ARTICLE_PAUSE:
                        mTextToSpeechObject.playSilence(ARTICLE_DELAY, TextToSpeech.QUEUE_FLUSH, mSpeechParams);
                        break;
                    default:
                        mTextToSpeechObject.speak(textToSpeech, TextToSpeech.QUEUE_FLUSH, mSpeechParams);
                        break;
                }

                mIsPartFinished = true;
            }
        }
    }

    /**
     * The paused flag is set before stopping, so the completion callback does not advance the
     * queue.
     */
    public void pause() {
        mIsPlayPaused = true;

        stop();
    }

    public void stop() {
        mIsPartFinished = false;
        mTextToSpeechObject.stop();
    }

    public void shutdown() {
        mTextToSpeechObject.shutdown();
    }

    /**
     * Resumes from the queue head; the isSpeaking check stops an utterance in progress from being
     * restarted.
     */
    public void play() {
        mIsPlayPaused = false;

        if (isInitialized() && !mTextToSpeechObject.isSpeaking())
            playLineByLine();
    }

    public boolean isInitialized() {
        return mTtsEngineInitialization.getCount() == 0;
    }

    /**
     * Reports false while paused, even if the engine is still finishing sound.
     */
    public boolean isPlaying() {
        return mTextToSpeechObject.isSpeaking() && !mIsPlayPaused;
    }

    /**
     * Empties the queue before stopping, so nothing is left to resume.
     */
    public void clearData() {
        mTextToSpeechPortions.clear();
        stop();
    }
}
