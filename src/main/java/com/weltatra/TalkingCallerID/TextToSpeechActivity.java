/*
 * Main screen. A toggle starts or stops PhoneCallService and stores the choice under
 * AutoRestartService, which the SMS receiver also reads; turning it off asks for confirmation
 * first. On creation it sets up logging and preferences, starts the speech engine, and asks the
 * platform to check voice data. If the data is present the engine is initialized again; if not,
 * the installer opens. Each resume counts a use and may offer a rating dialog. Dialogs are
 * dismissed on pause and on destroy, and the log is closed on destroy.
 */
package com.weltatra.TalkingCallerID;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

/**
 * The entry point for the application
 * Allows user to start and stop service
 *
 */
public class TextToSpeechActivity extends Activity {
	private ToggleButton mOnOff;
	private Button mBuyBatteryAppButton;
	private Button buyAppBtn;
	private Button settingsBtn;
    private static final String TAG = "TextToSpeechDemo";
    private Context mContext;
    static boolean initializedTTS = false;
    private SharedPreferences preferences;
    /**
     * Request code that onActivityResult matches to recognize the voice-data check.
     */
    private final int My_Check_Data = 99;

@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        mOnOff = (ToggleButton)findViewById(R.id.onOff);
        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        mBuyBatteryAppButton = (Button)findViewById(R.id.buyAppTalkingBattery);
        //this button is used to take user to buy the app for a price
        buyAppBtn = (Button)findViewById(R.id.buyApp);
        settingsBtn = (Button)findViewById(R.id.settings);
       
        mContext = this;
        
        // MyLog gets its context before anything below writes to it.
        MyLog.getInstance().setContext(mContext);
        MyPreferences.getInstance().init(mContext);
        boolean autoRestart = MyPreferences.getInstance().isAutoRestartServiceOn();

        // The toggle is set before setListeners attaches the listener, so this call starts no
        // service.
        if(autoRestart)
        	mOnOff.setChecked(autoRestart);
        
        setListeners();
               
        // The engine is started at once and initialized again once the voice-data check passes.
        TextToSpeakEngine.getInstance().initialize(this);
        startActivityForResult(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), My_Check_Data);
        
        //Reset the ringer flag even if the service is not started
        MyPreferences.getInstance().setIsTurnoffRinger(false);
    }
    
  
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
         
        if (requestCode == My_Check_Data) {
            // A pass initializes the engine again, which shuts down the one created in onCreate.
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                 
                TextToSpeakEngine.getInstance().initialize(mContext);
                 
            } else {
                 
                Intent installTTSIntent = new Intent();
                installTTSIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installTTSIntent);
            }
        }
    }

    
	private void setListeners() {
		settingsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent settings = new Intent(mContext, Settings.class);
				startActivity(settings);
			}
		});

		
		buyAppBtn.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
        		 Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.weltatra.TalkingCallerIDPro"));
        		 startActivity(i); 
			}
		});
		
		
		mOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked) {
					// commit writes the flag synchronously before the service is started.
					preferences.edit().putBoolean("AutoRestartService", true).commit();
					startService(new Intent(TextToSpeechActivity.this, PhoneCallService.class));
				}
				else {
					// Kept in a field so dismissDialogs can close it. The toggle is already
					// unchecked while the dialog shows.
					mTurnItOffDialog = new AlertDialog.Builder(TextToSpeechActivity.this).setTitle("Talking Caller ID").setMessage("Are you sure you want to TURN OFF the talking caller id?").setPositiveButton("Yes",
					        new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog,
					                    int which) {
					            	
					                preferences.edit().putBoolean("AutoRestartService", false).commit();
									stopService(new Intent(TextToSpeechActivity.this,PhoneCallService.class));
					         
					            }
					        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
					        
					            public void onClick(DialogInterface dialog, int which) {
					            	
					            		// Re-checking the toggle runs the listener's checked
					            		// branch, which stores true and calls startService again.
					            		mOnOff.setChecked(true);
										preferences.edit().putBoolean("AutoRestartService", true).commit();
					            		
					            }
					        }).show();
				
				
					
				}
			}
		});
		
		
		// Defaults to true, so on a fresh install the toggle is turned on.
		boolean autoRestart = preferences.getBoolean("AutoRestartService", true);
		if(autoRestart)
			mOnOff.setChecked(autoRestart);
		
		//This button opens the store page of another app
		mBuyBatteryAppButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				 Intent buyBatteryAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.weltatra.talkingcalendarplus"));
        		 startActivity(buyBatteryAppIntent);
        		 
			}
		});
		
		
	}
	

	/**
	 * Held in fields so dismissDialogs can close any that are showing when the screen pauses or is
	 * destroyed.
	 */
	AlertDialog rateDialog = null;	
	AlertDialog ttsNotInstalledDialog = null;
	AlertDialog mTurnItOffDialog = null;
	 
	@Override
	protected void onPause() {
		super.onPause();
		dismissDialogs();
	}
	
	/*
	 * Dismiss various {@link AlertDialog } instances 
	 */
	private void dismissDialogs() {
		
		if(rateDialog != null) {
			rateDialog.dismiss();
		}
		
		if(ttsNotInstalledDialog != null)
			ttsNotInstalledDialog.dismiss();

		if(mTurnItOffDialog != null)
			mTurnItOffDialog.dismiss();
	}
	
	@Override
	protected void onDestroy() {
		dismissDialogs();
		// The log is closed after the dialogs are dismissed and before the superclass teardown.
		MyLog.getInstance().close();
		super.onDestroy();
	}
	
	/*
	 * Returns true if the PhoneCallService is running.
	 */
	private boolean isMyServiceRunning(){
		// Scans every running service and compares the full class name against PhoneCallService.
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.weltatra.TalkingCallerID.PhoneCallService".equals(service.service.getClassName())) {
		        return true;
		    }
		}

		return false;
	}
	
	
	private void rateTheApp() {
		// The counter starts at 1 and is stored incremented after each check. So the first resume
		// reads 1 and stores 2, and the dialog shows when the value read is 5, 10, 15 and so on.
		int appCounter = this.preferences.getInt("AppUseCounter", 1);
		boolean remindUser = this.preferences.getBoolean("ReminderMeLater", true);
		
		//show the app review dialog
		if((appCounter%5==0) && remindUser)
		{
			rateDialog = new AlertDialog.Builder(this)
					.setTitle("Review & Rate").setMessage("Please review/rate the app.")
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							 Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.weltatra.TalkingCallerID"));
				         	 startActivity(i); 
						}
					})
					.setNeutralButton("I did rate it", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							preferences.edit().putBoolean("ReminderMeLater", false).commit();
							dialog.cancel();
							
						}
					})
					.setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							preferences.edit().putBoolean("ReminderMeLater", true).commit();
							dialog.cancel();
					}})
					.create();
	        		rateDialog.show();
		}
		
		//Increment the app use counter
		SharedPreferences.Editor editor = this.preferences.edit();
		// The pre-increment stores the value one higher than the one just tested.
		editor.putInt("AppUseCounter", ++appCounter).commit();
	}
	
	@Override
	protected void onResume() {
		// This runs on every resume, including the first one after onCreate, so each visit counts
		// as a use.
		super.onResume();
		//Give the user option to rate the app
		rateTheApp();
	}

	

}
