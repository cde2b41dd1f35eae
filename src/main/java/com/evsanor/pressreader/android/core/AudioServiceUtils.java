/*
 * Static helper that watches phone call state and manages audio focus for either a MediaPlayer or
 * a RadioPlayer. When the class loads, a telephony listener is registered that forwards each
 * call-state change to the one IncomingCallsListener currently set, reporting ringing or off-hook
 * as being in a call. Each focus request first abandons focus held through the previous listener,
 * then installs a new focus listener that pauses or starts the given player and notifies the
 * caller's listener, and finally asks the AudioManager for music-stream focus. Only one focus
 * listener is kept at a time, in shared static state.
 */
package com.evsanor.pressreader.android.core;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.radio.RadioPlayer;

public class AudioServiceUtils
{		
	/**
	 * Fetched from the application instance when the class loads, so GApp.sInstance must already
	 * be set before any member here is used.
	 */
	private static final TelephonyManager mTelephonyManager = (TelephonyManager)GApp.sInstance.getSystemService(Context.TELEPHONY_SERVICE);
	
	static
	{		
		// Registered once for the life of the process and never unregistered; callers attach and
		// detach only through the listener field.
		mTelephonyManager.listen(new PhoneStateListener()
		{
			@Override
			public void onCallStateChanged(int state, String incomingNumber)
			{
				// Read on every state change, so while no listener is set events are dropped;
				// CALL_STATE_IDLE is reported as false.
				if(sIncomingCallsListener != null)
					sIncomingCallsListener.onCallStateChanged(state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK);
			}		
		}, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	public interface IncomingCallsListener
	{
		public void onCallStateChanged(boolean isInCall);
	}
	
	public interface AudioServiceListener
	{
		public void audioServiceMediaPlayerStateChanged(MediaPlayer mediaPlayer);
	}
	
	public interface AudioRadioServiceListener
	{
		public void audioServiceMediaPlayerStateChanged(RadioPlayer mediaPlayer);
	}
	
	/**
	 * The focus listener last passed to the AudioManager; abandonAudioFocus must pass this same
	 * instance to release focus.
	 */
	private static OnAudioFocusChangeListener sFocusChangeListener;
	/**
	 * Single slot: a later call replaces the earlier listener rather than adding to it.
	 */
	private static IncomingCallsListener sIncomingCallsListener;
	
	public static void listenForIncomingCalls(IncomingCallsListener listener)
	{		
		sIncomingCallsListener = listener;
	}
	
	public static void stopListeningForCalls()
	{		
		sIncomingCallsListener = null;
	}
	
	
	/**
	 * Asks the telephony service directly, so it works whether or not a listener is set.
	 */
	public static boolean isTelephoneIdle()
	{
		return mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
	}
	
	public static void requestAudioFocus(Context aContext, RadioPlayer mMediaPlayer, AudioRadioServiceListener audioServiceListener)
	{
		requestAudioFocusInternal(aContext, mMediaPlayer, audioServiceListener);
	}
	
	public static void requestAudioFocus(Context aContext, MediaPlayer mMediaPlayer, AudioServiceListener audioServiceListener)
	{
		requestAudioFocusInternal(aContext, mMediaPlayer, audioServiceListener);
	}
	
	private static void requestAudioFocusInternal(Context aContext, final MediaPlayer mediaPlayer, final AudioServiceListener audioServiceListener)
	{
		// Releases focus held by an earlier request before the field is overwritten, so the old
		// listener stops driving its player.
		if(sFocusChangeListener != null)
			abandonAudioFocus(aContext);
		
		sFocusChangeListener = new OnAudioFocusChangeListener() 
		{			
			public void onAudioFocusChange(int focusChange) 
			{
				if(mediaPlayer == null)
					return;
				
				try
				{
					switch(focusChange) 
					{
						case AudioManager.AUDIOFOCUS_GAIN:
							// resume playback
							if(!mediaPlayer.isPlaying())
								mediaPlayer.start();
							break;
							
						case AudioManager.AUDIOFOCUS_LOSS:
							// Lost focus for an unbounded amount of time: pause playback
							if(mediaPlayer.isPlaying())
								mediaPlayer.pause();
							break;
							
						case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
							// Lost focus for a short time, but we have to stop
							// playback. We don't release the media player because playback
							// is likely to resume
							if(mediaPlayer.isPlaying())
								mediaPlayer.pause();
							break;
							
						// Any code not matched above, such as the can-duck transient loss, lands
						// here and starts playback if stopped.
						default:
							if(!mediaPlayer.isPlaying())
								mediaPlayer.start();
					}
				}
				catch(IllegalStateException e)
				{								
					// Only printed; the caller's listener below is still notified with the player
					// in whatever state it reached.
					e.printStackTrace();
				}
				
				if(audioServiceListener != null)
					audioServiceListener.audioServiceMediaPlayerStateChanged(mediaPlayer);
			}
		};
		
		requestAudioFocus(aContext);
	}
	
	
	/**
	 * Same steps as the MediaPlayer version, typed for RadioPlayer and its own listener interface.
	 */
	private static void requestAudioFocusInternal(Context aContext, final RadioPlayer mediaPlayer, final AudioRadioServiceListener audioServiceListener)
	{
		if(sFocusChangeListener != null)
			abandonAudioFocus(aContext);		
		
		sFocusChangeListener = new OnAudioFocusChangeListener() 
		{			
			public void onAudioFocusChange(int focusChange) 
			{
				if(mediaPlayer == null)
					return;
				
				try
				{
					switch(focusChange) 
					{
						case AudioManager.AUDIOFOCUS_GAIN:
							// resume playback
							if(!mediaPlayer.isPlaying())
								mediaPlayer.start();
							break;
							
						case AudioManager.AUDIOFOCUS_LOSS:
							// Lost focus for an unbounded amount of time: pause playback
							if(mediaPlayer.isPlaying())
								mediaPlayer.pause();
							break;
							
						case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
							// Lost focus for a short time, but we have to stop
							// playback. We don't release the media player because playback
							// is likely to resume
							if(mediaPlayer.isPlaying())
								mediaPlayer.pause();
							break;
							
						default:
							if(!mediaPlayer.isPlaying())
								mediaPlayer.start();
					}
				}
				catch(IllegalStateException e)
				{								
					e.printStackTrace();
				}
				
				if(audioServiceListener != null)
					audioServiceListener.audioServiceMediaPlayerStateChanged(mediaPlayer);
			}
		};
		
		requestAudioFocus(aContext);
	}
	
	/**
	 * Requests lasting focus on the music stream for the listener just stored; the request's
	 * result is not checked.
	 */
	private static void requestAudioFocus(Context aContext)
	{
		AudioManager audioManager = (AudioManager)aContext.getSystemService(Context.AUDIO_SERVICE);
		
		audioManager.requestAudioFocus(sFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}
	
	/**
	 * The audio focus API exists from API level 8, hence the guard; on older levels the stored
	 * listener is not cleared.
	 */
	public static void abandonAudioFocus(Context aContext)
	{
		if(Build.VERSION.SDK_INT > 7)
			abandonAudioFocusInternal(aContext);
	}
	
	private static void abandonAudioFocusInternal(Context aContext)
	{		
		AudioManager audioManager = (AudioManager)aContext.getSystemService(Context.AUDIO_SERVICE);
		
		audioManager.abandonAudioFocus(sFocusChangeListener);
		
		// Cleared so the next request sees that no focus is held and skips abandoning.
		sFocusChangeListener = null;
	}
}
