/*
 * Dialog preference that edits the playback rate with a seek bar and writes it to the user
 * settings only when the dialog is confirmed.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.preference.DialogPreference;
import android.view.View;
import android.widget.SeekBar;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;

public class PlaybackRatePreference extends DialogPreference {
	
	private SeekBar mSeekBar;
	
	public PlaybackRatePreference(Context context) {
        super(context, null);
        setDialogLayoutResource(R.layout.preference_playback_rate);
    }
	
	@Override
    protected View onCreateDialogView() {
        View view = super.onCreateDialogView();
      
        mSeekBar = (SeekBar) view.findViewById(R.id.seekbar);
        // The seek bar covers 0 to 40, and the saved rate is used as its raw progress value.
        mSeekBar.setMax(40);
        mSeekBar.setProgress(GApp.sInstance.getUserSettings().getPlaybackRate());

        return view;    
    }	
  
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Cancelling keeps the previously saved rate; the seek bar value is discarded.
        if (positiveResult) {
        	int progress = mSeekBar.getProgress();
        	GApp.sInstance.getUserSettings().setPlaybackRate(progress);
        }
    }	
}
