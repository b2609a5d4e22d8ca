/*
 * Abstract base for a message: it stores name, phone number, text, type and prompt strings, and
 * subclasses supply the getters and the name setter.
 */
package com.weltatra.TalkingCallerID;

 public abstract  class  MessageInfo{

		protected String mName;
		protected String mPhoneNumber;
		protected String mMessage;
		protected String mType;
		protected String mPrompt;
		abstract String getName();
		abstract void setName(String value);
		abstract String getMessage();
		abstract String getType();
		abstract String getIncomingPhoneNumber();
		abstract String getPrompt ();
		
}
