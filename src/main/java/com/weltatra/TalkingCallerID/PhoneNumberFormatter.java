/*
 * Turns a phone number into text suited to speech by separating its characters. The constructor
 * fills a table of per-country templates. format strips separators, boxes each character as one
 * argument and applies the template for the SIM's country when the count matches. Otherwise, or if
 * Init never supplied a Context, it falls back to a space after each character.
 */
package com.weltatra.TalkingCallerID;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import java.util.Hashtable;

public class PhoneNumberFormatter {

	/*
	 * Singleton Class
	 */
	public PhoneNumberFormatter()
	{
		// Each template has exactly as many %s slots as its length, so the US number 2125550123
		// becomes "2 1 2. 5 5 5. 0 1 2 3." with the periods giving spoken pauses.
		mPhoneFormats.put("US", new PhoneFormatInfo("US", "%s %s %s. %s %s %s. %s %s %s %s.",10));
		// Five slots, a period, then six more, giving the eleven a GB number needs.
		mPhoneFormats.put("GB", new PhoneFormatInfo("GB", "%s%s%s%s%s. %s%s%s%s%s%s.",11));
		mPhoneFormats.put("CA", new PhoneFormatInfo("CA", "%s %s %s. %s %s %s. %s %s %s %s.",10));
		
	}
	private static PhoneNumberFormatter mPhoneNumberFormatter;

	public static PhoneNumberFormatter Instance()
	{
		if (mPhoneNumberFormatter == null)
		{
			mPhoneNumberFormatter = new PhoneNumberFormatter();
		}
		return mPhoneNumberFormatter;
	}

	public void Init(Context con)
	{
		mContext=con;
	}
	
	private Context mContext;
	private Hashtable<String, PhoneFormatInfo> mPhoneFormats=new  Hashtable<String, PhoneFormatInfo>();

	/**
	 * Each char becomes a one-character String so the array can be passed straight to
	 * String.format as its varargs.
	 */
	private Object[] toArray(char[] chars)
	{
		Object[] a=new Object[chars.length];
		int j=0;
		for(char c : chars)
			a[j++] = String.valueOf(c);
		return a;
	}
    public String format(String phoneNumber)
    {
    	String formattedPhoneNumber = phoneNumber;
    	
    	
    	boolean foundFormat=false;
    	// Separators such as dashes and spaces are removed first, so only the remaining characters
    	// are counted against a format's length.
    	Object[] a = toArray(PhoneNumberUtils.stripSeparators(phoneNumber).toCharArray());

    	// The phone's country picks the format; it is used only when the digit count fits it.
    	if (mContext != null)
    	{
    		TelephonyManager telephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    		// getSimCountryIso gives a lowercase code such as "us", so it is uppercased to match
    		// the table keys; a country not in the table yields null and the fallback below.
    		PhoneFormatInfo info = mPhoneFormats.get(telephony.getSimCountryIso().toUpperCase());
    		if (info != null && a.length == info.getPhoneFormatLength())
    		{
    			formattedPhoneNumber = String.format(info.getFormat(), a);
    			foundFormat = true;
    		}
    	}

    	// Otherwise every digit gets a trailing space, e.g. "555" becomes "5 5 5 ".
    	if (foundFormat==false)
    	{
    		formattedPhoneNumber="";
    		for (Object oo:a)
    		{
    			formattedPhoneNumber+=oo+" ";
    		}
    	}
    	
    	return formattedPhoneNumber;

    }
}
