/*
 * Record pairing a country code with a speech format template and the exact digit count that
 * template expects; the fields have no setters, so they stay as the constructor set them.
 */
package com.weltatra.TalkingCallerID;

public class PhoneFormatInfo {
	
	public PhoneFormatInfo (String country, String format, int length)
	{
		mCountry=country;
		mFormat=format;
		mPhoneNumberLength=length;
	}
	
	private String mCountry="";
	public String getCountry()
	{
		return mCountry;
	}
	
	private String  mFormat="";
	public String getFormat()
	{
		return mFormat;
	}
	
	private int mPhoneNumberLength=0;
	public int getPhoneFormatLength()
	{
		return mPhoneNumberLength;
	}

}
