/*
 * Lets the user set a battery alert: an on/off switch, a level from 0 to 100 percent and a spoken
 * prompt text. initializeView loads the three saved values from MyPreferences into the controls
 * before the listeners are attached. The save button writes them back, stops PhoneCallService and,
 * when the alert is on, starts it again before closing the screen. While the checkbox is off, the
 * seek bar and prompt field are disabled.
 */
package com.weltatra.TalkingCallerID;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

public class BatteryHealthActivity extends Activity {
	AudioManager mAudioManager;
	MediaPlayer mMediaPlayer;
	Button mButton;
	SeekBar mSeekBar;
	CheckBox enableBatteryAlertCheckBox;
	EditText batteryPromptEditText;
	TextView selectedBatteryLevelText;
	
	Context mContext;
	SharedPreferences defaultPref;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.batteryalerts);
		mButton = (Button) findViewById(R.id.save);
		enableBatteryAlertCheckBox = (CheckBox) findViewById(R.id.enableBatteryAlert);
		batteryPromptEditText = (EditText) findViewById(R.id.batteryPrompt);
		selectedBatteryLevelText = (TextView)findViewById(R.id.batteryHealthLevel);
        mSeekBar = (SeekBar) findViewById(R.id.seekBar1);
        mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

        mContext = this;
		initializeView();
		registerListeners();
    }
    private void registerListeners()
	{
    	mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
    	{
            @Override
             
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
            {
            	// Keeps the label in step with the bar, e.g. progress 35 shows "35 %".
            	selectedBatteryLevelText.setText(seekBar.getProgress() + " %");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

		
		mButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View arg0) 
			{
				try
				{
					// All three values are stored before the service calls below.
					MyPreferences.getInstance().setBatteryHealthLevel(mSeekBar.getProgress());
					MyPreferences.getInstance().setIsBatteryHealthEnabled(enableBatteryAlertCheckBox.isChecked());
					MyPreferences.getInstance().setBatteryHealthLevelPrompt(batteryPromptEditText.getText().toString());
					if (enableBatteryAlertCheckBox.isChecked())
					{
						// Stopping first, then starting, replaces any running instance with a
						// fresh one.
						stopService(new Intent(mContext, PhoneCallService.class));
						startService(new Intent(mContext, PhoneCallService.class));
						
					}
					else
					{
						stopService(new Intent(mContext, PhoneCallService.class));
					}
				}
				catch(Exception ex)
				{
					Log.d("err", "");
				}
				// Runs whether or not saving threw, so the screen closes after every press.
				finish();
			}
		});
		
		enableBatteryAlertCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
	    	  public void onCheckedChanged(CompoundButton buttonView,
	    	    boolean isChecked) 
	    	  {
	  			// Level and prompt are editable only while the box is checked; the box label names
	  			// the action a tap would take.
	  			batteryPromptEditText.setEnabled(isChecked);
	  			mSeekBar.setEnabled(isChecked);
	    		  if (isChecked)
	    		  {
	    			  enableBatteryAlertCheckBox.setText("Turn Off");
	    		  }
	    		  else
	    		  {
	    			  enableBatteryAlertCheckBox.setText("Turn On");
	    		  }
	    	  }
		});
	}	
    
    
	/**
	 * Must run before registerListeners: setChecked here fires no listener yet, so this method
	 * sets the box text and disabled controls itself.
	 */
	private void initializeView()
	{
		int max = 100;
		MyPreferences.getInstance().init(this);
        mSeekBar.incrementProgressBy(5);
        // Bar range is 0 to 100, read as percent.
        mSeekBar.setMax(max);
        mSeekBar.setProgress(MyPreferences.getInstance().getBatteryHealthLevel());
        enableBatteryAlertCheckBox.setChecked(MyPreferences.getInstance().getIsBatteryHealthEnabled());
        batteryPromptEditText.setText(MyPreferences.getInstance().getBatteryHealthLevelPrompt());
        selectedBatteryLevelText.setText(MyPreferences.getInstance().getBatteryHealthLevel() + " %");
        if (MyPreferences.getInstance().getIsBatteryHealthEnabled())
        {
        	enableBatteryAlertCheckBox.setText("Turn Off");
        }
        else
        {
        	enableBatteryAlertCheckBox.setText("Turn On");
    		mSeekBar.setEnabled(false);
    		batteryPromptEditText.setEnabled(false);
        }
        
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
