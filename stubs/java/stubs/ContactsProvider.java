// Stand-in for the phone's contacts provider, which Robolectric lacks: registered by the start and
// the tests with Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
// It answers the two queries ContactsFragment makes from the rows inserted into it.
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

public class ContactsProvider extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
		db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT)");
		db.execSQL("CREATE VIEW contacts AS SELECT _id, display_name, EXISTS (SELECT 1 FROM phones p WHERE p.contact_id = c._id) AS has_phone_number FROM raw_contacts c");
		return true;
	}

	/** Contacts.CONTENT_URI takes DISPLAY_NAME; Phone.CONTENT_URI takes CONTACT_ID and NUMBER. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert(isPhones(uri) ? "phones" : "raw_contacts", null, values));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(isPhones(uri) ? "phones" : "contacts", projection, selection, selectionArgs, null, null, sortOrder);
	}

	private static boolean isPhones(Uri uri) {
		return uri.equals(Phone.CONTENT_URI);
	}

	@Override
	public String getType(Uri uri) {
		return isPhones(uri) ? Phone.CONTENT_TYPE : Contacts.CONTENT_TYPE;
	}

	/**
	 * Updates and deletes here change no row and always return 0, unlike Android's contacts
	 * provider, which applies them and counts the rows.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
