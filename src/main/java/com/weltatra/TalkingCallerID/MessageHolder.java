/*
 * Serializable wrapper holding a single MessageInfo, set and read through plain accessors.
 */
package com.weltatra.TalkingCallerID;

import java.io.Serializable;

public class MessageHolder implements Serializable {

	static private MessageHolder mMessageHolder;
	private MessageInfo mMessageInfo;

	public void setMessageInfo(MessageInfo messageInfo)
	{
		mMessageInfo = messageInfo;
	}
	public MessageInfo getMessageInfo()
	{
		return mMessageInfo;
	}

}
