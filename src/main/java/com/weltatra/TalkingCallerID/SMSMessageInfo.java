/*
 * Builds the spoken text for an incoming SMS, type "M": the SMS prompt and the sender's name, plus
 * the message body when the SpeakSMSMessage preference is on.
 */
package com.weltatra.TalkingCallerID;

import java.io.Serializable;

public class SMSMessageInfo extends MessageInfo implements Serializable {
	
	public SMSMessageInfo (String phoneNumber, String smsMessage)
	{
		mPhoneNumber=phoneNumber;
		mSMSMessage=smsMessage;
	}
	
	public String getIncomingPhoneNumber()
	{
		return mPhoneNumber;	
	}
	
	public String getType()
	{
		return "M";
	}
	
	public String getMessage()
	{
		// With the body off the result is the prompt, a space, the name and a period with a
		// trailing space; with it on, two spaces and the message text follow the period.
		return ((MyPreferences.getInstance().isSpeakSMSMessage()==false)? getPrompt()+" "+getName() +". ":
			getPrompt()+" "+getName() +".  "+ mSMSMessage);
	
	}
	
	public String getPrompt()
	{
		return MyPreferences.getInstance().getSMSCallerIDMessage();
	}
	
	public String getName()
	{
		return mName;
	}
	
	public void setName(String name)
	{
		mName=name;
	}
	
    /**
     * The constructor always overwrites this default, so a null message argument stays null.
     */
    private String mSMSMessage="";

}
