/*
 * Stand-in for the phone's contacts database, the provider behind ContactsContract.AUTHORITY,
 * which the Robolectric host lacks. It holds the rows that its caller inserts through the
 * ContentResolver into Contacts.CONTENT_URI (display_name, number) and answers the queries the
 * app makes: contacts, contacts/<id> and phone_lookup/<number>. Register it with
 * Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.List;

public class ContactsProvider extends ContentProvider {
	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
				+ " number TEXT, in_visible_group INTEGER DEFAULT 1)");
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mDb.insert("contacts", null, values));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		if (path.size() > 1) {
			selection = (path.get(0).equals("phone_lookup") ? "number" : "_id") + " = ?";
			selectionArgs = new String[] { path.get(1) };
		}
		return mDb.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
