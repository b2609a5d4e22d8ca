/*
 * Process-wide singleton that appends timestamped lines and preference dumps to Log.txt in a
 * TalkingCallerID folder on external storage, and can open an email draft with that file attached.
 * initLog opens the file writer lazily on first use; all methods share it, and close releases it,
 * so the next write reopens it. setContext must be called before WritePreference or ReportError,
 * since they read preferences or start an activity through mContext, and getAppVersion returns an
 * empty string without it.
 */
package com.weltatra.TalkingCallerID;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Semaphore;

public class MyLog {

	private UUID mGuid = UUID.randomUUID();
	private static MyLog mLog = new MyLog();
	private FileWriter mWriter;
	private Context mContext;
	/**
	 * One permit, so WriteLog bodies run one at a time; it is released in WriteLog's finally.
	 */
	Semaphore locker = new Semaphore(1);
	private MyLog()
	{
		
	}
	public static MyLog getInstance()
	{
		return mLog;
	}
	/**
	 * Leaves mWriter null when storage is not writable or opening fails, and the writers then skip
	 * output.
	 */
	private void initLog()
	{
		
		File root = Environment.getExternalStorageDirectory();
		if (root.canWrite() == false) return;
		try 
		{ 
			if (root.canWrite())
			{ 
				File path = new File(root + "/TalkingCallerID");
				path.mkdir();
				mDataFile = new File(path, "Log.txt");
				// Caps the log near 128,000 bytes: a larger file is deleted and a new empty one
				// started; below that the writer appends to it.
				if (mDataFile.length() > 128* 1000)
				{
					//delete the old one.
					mDataFile.delete();
				    mDataFile = new File(path, "Log.txt");
				}
				
				// true opens in append mode, so entries survive across runs.
				mWriter = new FileWriter(mDataFile, true); 
				
			}
		} 
		catch (Exception ex)
		{
		}
	}
	
	private File mDataFile;
	
	/**
	 * Appends one line made of the date text, a space and value, ended by CRLF, flushing after
	 * each line so it reaches the file even if close is never called; errors are swallowed.
	 */
	public synchronized void WriteLog(String value)
	{
		try
		{
			locker.acquire(1);
			if (mWriter == null)
				initLog();
			Date today = new Date();

			String timeStamp = today.toString() + " " + value;
			
			try {
				if (mWriter != null)
				{
				 mWriter.append(timeStamp).append("\r\n");
				 mWriter.flush();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		catch(Exception e)
		{
		}
		finally
		{
			locker.release();
		}
		
	}
	
	/**
	 * Writes a block between start and end markers listing app state and default-preference
	 * values, one key=value per line; unset keys print their defaults, e.g. RepeatCount=1 and
	 * WorkingHours=0. Needs setContext first, since it reads default preferences through mContext.
	 */
	public void WritePreference(boolean adpBluetoothOn, 
			boolean scoBluetoothOn, int ringerVolume)
	{
		if (mWriter == null)
			initLog();
		Date today = new Date();
        StringBuilder prefs = new StringBuilder();

        SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(mContext); 

        prefs.append("\r\n**********************Preference Start******************\r\n");
        prefs.append("Date=" + today.toString() + "\r\n");
        prefs.append("Is App On=" + String.valueOf(MyPreferences.getInstance().isAutoRestartServiceOn()) 
					+ "\r\n");
        prefs.append("App Version="+ getAppVersion() + "\r\n");
		// Build.VERSION.SDK is the API level as a string.
		prefs.append("Android Version="+  Build.VERSION.SDK + "\r\n");
		prefs.append("Use System Volume="+  String.valueOf(MyPreferences.getInstance().isUseSystemVolume())+ "\r\n");
        
        prefs.append("RingerVolume="+ String.valueOf(ringerVolume)+ "\r\n");        	
        prefs.append("Desired Volume="+ String.valueOf(MyPreferences.getInstance().getDesiredVolume())+ "\r\n");
		prefs.append("SpeakOnRingerOff="+ String.valueOf(defaultPref.getBoolean("SpeakOnRingerOff", false))+ "\r\n");
		prefs.append("RepeatCount="+ defaultPref.getString("RepeatCount", "1")+ "\r\n");
		prefs.append("PlaybackInterval="+ defaultPref.getString("PlaybackInterval", "2")+ "\r\n");
		prefs.append("WorkingHours="+ defaultPref.getString("WorkingHours", "0")+ "\r\n");
		prefs.append("Language="+ defaultPref.getString("Language", "0")+ "\r\n");
		prefs.append("SpeakNameOnly="+ String.valueOf(defaultPref.getBoolean("SpeakNameOnly", false))+ "\r\n");
		prefs.append("TalkWhenBluetoothConnected="+ String.valueOf(defaultPref.getBoolean("TalkWhenBluetoothConnected", false))+ "\r\n");
		prefs.append("ProximityCheckBox="+ String.valueOf(defaultPref.getBoolean("ProximityCheckBox", false))+ "\r\n");
		prefs.append("SpeakCallWaiting="+ String.valueOf(defaultPref.getBoolean("SpeakCallWaiting", false))+ "\r\n");
		prefs.append("TurnoffRinger="+ String.valueOf(defaultPref.getBoolean("TurnoffRinger", false))+ "\r\n");
		prefs.append("ShowStatusBarNotification="+ String.valueOf(defaultPref.getBoolean("ShowStatusBarNotification", false))+ "\r\n");
		prefs.append("CallerIDMessage="+ defaultPref.getString("CallerIDMessage", " ")+ "\r\n");
		prefs.append("ADPBluetoothOn="+  String.valueOf(adpBluetoothOn)+ "\r\n");
		prefs.append("SCOBluetoothOn="+  String.valueOf(scoBluetoothOn)+ "\r\n");
        
		prefs.append("SMSCallerID="+ String.valueOf(defaultPref.getBoolean("EnableSMSCallerID", false))+ "\r\n");
		prefs.append("SpeakTextMsg="+ String.valueOf(defaultPref.getBoolean("SpeakTextMsg", false))+ "\r\n");
		
		
		prefs.append("**********************Preference End******************\r\n");


		try 
		{
			if (mWriter != null)
			{
			 mWriter.append(prefs.toString()).append("\r\n");
			 mWriter.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the installed version name prefixed with "v", or an empty string when there is no
	 * context or the package lookup fails.
	 */
	private String getAppVersion()
	{
		
		String versionName = "";
		if (mContext != null)
		{
			try {
				PackageInfo pack = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				versionName = "v" + pack.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return versionName;
	}
	/**
	 * Also initializes MyPreferences with the same context, which WritePreference reads.
	 */
	public void setContext(Context con)
	{
		mContext = con;
		
		 MyPreferences.getInstance().init(mContext);
	}
	
	public void close()
	{
		if (mWriter != null)
		{
			try {
				mWriter.close();
				// Clearing the field lets the next WriteLog reopen the file through initLog.
				mWriter = null;
			} catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Starts a send intent with a subject, a placeholder body and, when the file exists, the log
	 * attached.
	 */
	public void ReportError()
	{
		// mDataFile is only set by initLog, so this opens the log if nothing has done so yet.
		if(mDataFile == null)
			initLog();
		
		Intent myIntent = new Intent(Intent.ACTION_SEND);
	    // NEW_TASK lets the intent start from a non-activity context such as a service.
	    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    
		myIntent.setType("application/txt");
		//attach the log file along with the email; without writable storage there is none
		if (mDataFile != null)
		{
			Uri uri = Uri.parse("file://" + mDataFile.getAbsolutePath());
			myIntent.putExtra(Intent.EXTRA_STREAM, uri);
		}
		myIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
		myIntent.putExtra(Intent.EXTRA_SUBJECT, "Talking Caller ID - Issue");
		myIntent.putExtra(Intent.EXTRA_TEXT, "[Enter brief description of the problem]");
		mContext.startActivity(myIntent);
	   
	}
	
	public void setGuid(UUID guid)
	{
		mGuid = guid;
	}
}
