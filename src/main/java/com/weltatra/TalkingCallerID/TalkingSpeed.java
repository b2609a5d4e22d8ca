package com.weltatra.TalkingCallerID;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

/**
 * Lets the user choose a talking speed as a step from 0 to 12. A sample sentence is spoken on
 * release, and the speed is stored only on Save.
 */
public class TalkingSpeed extends Activity {

	private SeekBar mSpeedSeekBar;
	private AudioManager mAudioManager;
	private Button mSaveButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_talking_speed);
		
		mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		
		mSaveButton = (Button)findViewById(R.id.savetalkingspeed);
		mSpeedSeekBar = (SeekBar)findViewById(R.id.talkingspeedseekBar);
		mSpeedSeekBar.setMax(12);

		// The stored speed is this step index. It becomes a TTS rate only through getSpeechRate.
		mSpeedSeekBar.setProgress(MyPreferences.getInstance().getTalkingSpeed());
		registerListeners();
	}

	private void registerListeners()
	{
		mSaveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//Save the speed in preferences and dismiss the activity
				MyPreferences.getInstance().setTalkingSpeed(mSpeedSeekBar.getProgress());
				// Leaving without Save keeps the stored speed; onPause gives it back to the
				// shared engine.
				finish();
			}
		});

		mSpeedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The preview runs only when the finger lifts, not on every progress tick, so each
				// adjustment plays one sample.
				int speed  =  seekBar.getProgress();
				
				float speechRate = MyPreferences.getInstance().getSpeechRate(speed);
				if(TextToSpeakEngine.getInstance() != null) {
					TextToSpeakEngine.getInstance().Speech().setSpeechRate(speechRate);		
	        		// Spoken on a thread of its own, so the screen does not wait for the sentence.
	        		TextToSpeakEngine.getInstance().speakInBackground("This is an example of speech synthesis."); 
        		}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// the engine speaks at the stored speed again, not at the last preview's
		int speed = MyPreferences.getInstance().getTalkingSpeed();
		if (TextToSpeakEngine.getInstance().Speech() != null)
			TextToSpeakEngine.getInstance().Speech().setSpeechRate(MyPreferences.getInstance().getSpeechRate(speed));
	}
}
