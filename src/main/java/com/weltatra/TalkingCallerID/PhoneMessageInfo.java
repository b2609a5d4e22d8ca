/*
 * Builds the spoken text for an incoming call, type "P": the caller-ID prompt from preferences
 * followed by the caller's name, which is set after construction with setName.
 */
package com.weltatra.TalkingCallerID;

import java.io.Serializable;

public class PhoneMessageInfo extends MessageInfo implements Serializable {
	
	
	public PhoneMessageInfo (String phoneNumber)
	{
		mType="P";
		mPhoneNumber=phoneNumber;
	}
	
	public String getIncomingPhoneNumber()
	{
		return mPhoneNumber;	
	}
	
	public String getType()
	{
		return mType;
	}
	
	public String getMessage()
	{
		
		// The prompt is read from preferences on each call, so a changed prompt applies to later
		// messages.
		return getPrompt()+" "+getName();
	}
	
	public String getPrompt()
	{
		return MyPreferences.getInstance().getCallerIdPrompt();
	}
	
	public String getName()
	{
		return mName;
	}
	
	public void setName(String name)
	{
		mName=name;
	}

}
