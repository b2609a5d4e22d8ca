/*
 * Sets the music-stream volume with a seek bar ranged from 0 to the stream's maximum. Releasing
 * the thumb applies the level at once and speaks a sample sentence; Save stores the level under
 * Volume, applies it and closes the screen. The bar starts at the stored level, or at the maximum
 * if none was saved. The shared speech engine is initialized on create and stopped and shut down
 * on destroy.
 */
package com.weltatra.TalkingCallerID;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

public class VolumeActivity extends Activity {

	SeekBar mSeekBar;
	Button mButton;
	AudioManager mAudioManager;
	MediaPlayer mMediaPlayer;
	Context mContext;
	SharedPreferences defaultPref;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.volume);
		mButton = (Button)findViewById(R.id.save);
		mSeekBar = (SeekBar)findViewById(R.id.seekBar1);
		mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// Each seek bar position maps one to one onto a volume step of this stream.
		int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); 
		mSeekBar.incrementProgressBy(1);
		mSeekBar.setMax(max);
		
		//Initialize the speech engine here
		TextToSpeakEngine.getInstance().initialize(this);
		
		defaultPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		// Falls back to the maximum when no level was ever saved.
		int prog = defaultPref.getInt("Volume", max);
		mSeekBar.setProgress(prog);
		
		mContext = this;
		
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int storedVolume = seekBar.getProgress(); 
				
				// Flags of 0 show no system volume panel.
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, storedVolume, 0);
				
				if(TextToSpeakEngine.getInstance() != null) {
	        		// Spoken on a thread of its own, so the screen does not wait for the sentence.
	        		TextToSpeakEngine.getInstance().speakInBackground("This is an example of speech synthesis."); 
        		}
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
		});
		
		mButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					SharedPreferences.Editor edit = defaultPref.edit();
					edit.putInt("Volume", mSeekBar.getProgress());
					edit.commit();
					// The level is applied again when saving. finish runs below whether or not
					// saving threw.
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mSeekBar.getProgress(), 0);
				}catch(Exception e)
				{
					Log.d("err", "");
					
				}
				finish();
			}
		});
	}	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// stop then shutdown act on the shared singleton, so speech stays off for every user of it
		// until initialize runs again.
		TextToSpeakEngine.getInstance().stop();
		TextToSpeakEngine.getInstance().shutdown();
	}

	
}
