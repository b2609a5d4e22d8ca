/*
 * Holds two process-wide static flags, mute and ringing, both false at start; any code sets and
 * reads them through the static accessors, and the last write wins.
 */
package com.weltatra.TalkingCallerID;

/**
 * Application-wide call state flags.
 */
public class MyGlobals {
	private static boolean mMuteIt = false;
    private static boolean mIsItRinging = false;
    
    public static void setMuteIt(boolean value)
    {
    	mMuteIt = value;
    }

    public static boolean getIsMuteIt()
    {
    	return mMuteIt;
    }
    
    public static void setRinging(boolean value)
    {
    	mIsItRinging = value;
    }
    public static boolean getIsRinging()
    {
    	return mIsItRinging;
    }
    
}
