/*
 * Looks up a phone number in the device contacts and keeps the first match's display name and
 * contact ID in public fields. Build it with the number, then call initialize with a Context,
 * which stores the context and runs the lookup. setName reads that stored context, so calling it
 * before initialize only logs an error. Any failure is logged and leaves Name and ContactID as
 * they were: null and 0 on a fresh object.
 */
package com.weltatra.TalkingCallerID.New;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.weltatra.TalkingCallerID.MyLog;

public class MyContact {
	private Context mContext;
	private String PhoneNumber;
	public String Name;
	public long ContactID;

	public MyContact(String phoneNumber) {
		PhoneNumber = phoneNumber;
	}

	public MyContact initialize(Context context) {
		mContext = context;
		setName(PhoneNumber);
		return this;
	}

	public void setName(String phoneNumber) {
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				phoneNumber);

		Cursor cursor = null;

		try {
			if(mContext==null)
				throw new NullPointerException("Context is Null");
			if(mContext.getApplicationContext()==null)
				throw new NullPointerException("Context.getApplicationContext() is Null");
			if(mContext.getApplicationContext().getContentResolver()==null)
				throw new NullPointerException("Context.getApplicationContext().getContentResolver() is Null");
			// Query the phone book
			cursor = mContext
					.getApplicationContext()
					.getContentResolver()
					.query(uri,
							new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME,
									ContactsContract.PhoneLookup._ID }, null, null, null);
			// Only the first row is read when several contacts share the number, and with no row
			// the fields stay unchanged.
			if (cursor.moveToFirst()) {
				// Found the name in the phone book, so get it
				Name = cursor.getString(0);
				ContactID = cursor.getLong(1);
			}
		} catch (Exception exp) {
			MyLog.getInstance().WriteLog("Failed to get contact name from database."+exp.getMessage());
			Log.e("ERROR", exp.getMessage());
			return;
		} finally {
			closeCursor(cursor);
		}
	}

	/**
	 * Skips a null cursor and logs close errors, so the finally block never throws.
	 */
	private void closeCursor(Cursor cursor) {
		if (cursor != null) {
			try {
				cursor.close();
			} catch (Exception exp) {
				MyLog.getInstance().WriteLog("Failed to close the cursor."+exp.getMessage());
			}
		}
		
	}

}
