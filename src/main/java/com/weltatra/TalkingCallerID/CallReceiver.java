package com.weltatra.TalkingCallerID;

/**
 * Phone state receiver class.
 */
public class CallReceiver extends PhoneStateReceiver{
}
