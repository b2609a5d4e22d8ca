/*
 * Callback for speech playback progress and completion, each reporting two Bluetooth state flags.
 */
package com.weltatra.TalkingCallerID;

public interface ITextToSpeakCallback
{
	void OnProgress(boolean adpBluetooth, boolean sco);
	void OnSpeechComplete(boolean adpBluetooth, boolean sco);
}
