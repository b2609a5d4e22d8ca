/*
 * Keeps one process-wide record of the current incoming call: whether it is ringing, when the
 * ringing last began, and the caller's number, all reached through getInstance.
 */
package com.weltatra.TalkingCallerID;

public class PhoneCallState {
	
	/*
	 * Singleton Class
	 */
	private static PhoneCallState mPhoneCallState;
	
	public static PhoneCallState getInstance()
	{
		if (mPhoneCallState == null)
		{
			mPhoneCallState = new PhoneCallState();
		}
		return mPhoneCallState;
	}
	
	private boolean mIsPhoneRinging=false;
	private long mRingTime=0;
	private String mPhoneNumber;
	
	public void setPhoneNumber(String phoneNumber)
	{
		mPhoneNumber=phoneNumber;
	}
	public String getPhoneNumber()
	{
		return mPhoneNumber;
	}
	public boolean getIsPhoneRinging()
	{
		return mIsPhoneRinging;
	}
	
	public void setIsPhoneRinging(boolean value)
	{
		mIsPhoneRinging=value;
		// Only a true value stamps the ring time, so setting false keeps the old timestamp and
		// getRingTime still reports when the last ring started.
		if (value == true)
		{
			mRingTime=System.currentTimeMillis();
		}
	}
	public long getRingTime()
	{
		return mRingTime;
	}
	
}
