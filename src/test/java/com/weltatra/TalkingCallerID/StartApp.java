package com.weltatra.TalkingCallerID;

import android.app.Activity;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric is the Android host. It opens the launcher screen and prints what it
 * shows; given a number (and a name, put into the contacts), it rings the app with that number,
 * runs the service that the app started, prints what the app spoke and ends the call.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	public static void main(String[] args) {
		if (args.length > 0)
			System.setProperty("start.number", args[0]);
		if (args.length > 1)
			System.setProperty("start.name", String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length)));
		Result result = new JUnitCore().run(Request.method(StartApp.class, "start"));
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		PhoneHost.setUp();
		Intent launch = PhoneHost.app.getPackageManager().getLaunchIntentForPackage(PhoneHost.app.getPackageName());
		Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
		System.out.println("Screen " + activity.getTitle() + ":");
		print(activity.getWindow().getDecorView());

		String number = System.getProperty("start.number");
		if (number == null)
			return;
		String name = System.getProperty("start.name");
		if (name != null)
			PhoneHost.addContact(name, number);
		System.out.println("Ringing from " + number + (name == null ? "" : " (" + name + ")"));
		PhoneHost.ring(number);
		System.out.println("Spoken: " + PhoneHost.waitForSpeech(1, 20000));
		PhoneHost.callState(TelephonyManager.EXTRA_STATE_IDLE, null);
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  [" + ((TextView) view).getText() + "]");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
