/*
 * Fixed app-wide values: the display name and a short and a long interval.
 */
package com.weltatra.TalkingCallerID;

public class MyConstants {
	public static final String AppName = "Talking Caller ID"; 
	public static final long ShortInterval = 10; 
	public static final long LongInterval = 1000; 
}
