/*
 * Tests the Contacts tab against a stub contacts provider that is filled before each test. It
 * covers the listing, number normalisation, the READ_CONTACTS request, and dialling a tapped
 * contact through the dialler and the costs screen. Choosing among several numbers goes through a
 * picker dialog.
 */
package com.rennovik.android.paygwizard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListView;

import com.rennovik.android.paygwizard.fragments.ContactsFragment;
import com.rennovik.android.paygwizard.models.Contact;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.ContactsProvider;

public class ContactsFragmentTest extends AppHarness {
	private MainActivity main;

	/**
	 * Inserts the contact, then one phone row per number, linked by the id taken from the returned
	 * URI; with no numbers only the contact row is written.
	 */
	private void addContact(String name, String... numbers) {
		ContentValues contact = new ContentValues();
		contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		String id = app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact).getLastPathSegment();
		for (String number : numbers) {
			ContentValues phone = new ContentValues();
			phone.put(Phone.CONTACT_ID, id);
			phone.put(Phone.NUMBER, number);
			app.getContentResolver().insert(Phone.CONTENT_URI, phone);
		}
	}

	/**
	 * Registers the stub provider and adds three contacts, one without any number, before the main
	 * screen starts.
	 */
	@Before
	public void fillThePhonesContacts() {
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		addContact("Zed One", "+44 7700 900123");
		addContact("No Number");
		addContact("Amy Two", "020 7946 0000", "1 555 0100", "+1 234 567 890 123 456 78");
		main = startMain();
	}

	/**
	 * Grants READ_CONTACTS before the tab opens, so the list is filled rather than a permission
	 * being requested.
	 */
	private ListView contacts() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		return ((ContactsFragment) tab(main, 2)).getListView();
	}

	@Test
	public void itAsksForReadContacts() {
		tab(main, 2);
		assertArrayEquals(new String[] { Manifest.permission.READ_CONTACTS }, shadowOf(main).getLastRequestedPermission().requestedPermissions);
	}

	@Test
	public void itListsContactsThatHaveNumbersWithTheNumbersNormalised() {
		ListView list = contacts();
		assertEquals(2, list.getAdapter().getCount());
		Contact amy = (Contact) list.getAdapter().getItem(0);
		assertEquals("Amy Two", amy.getName());
		assertEquals(Arrays.asList("02079460000", "0015550100", "001234567890123"), amy.getNumbers());
		assertEquals(Arrays.asList("07700900123"), ((Contact) list.getAdapter().getItem(1)).getNumbers());
	}

	@Test
	public void aTapOnAOneNumberContactDialsItThroughTheDialler() {
		ListView list = contacts();
		list.performItemClick(null, 1, 1);
		Intent costs = awaitStarted();
		assertEquals(CallCostsActivity.class.getName(), costs.getComponent().getClassName());
		assertEquals("07700900123", costs.getStringExtra(CallCostsActivity.DIALLED_NUMBER));
		assertEquals("07700900123", text(tab(main, 1).getView(), R.id.digits));
	}

	@Test
	public void severalNumbersOpenAPicker() {
		ListView list = contacts();
		AlertDialog picker = popupAfter(() -> list.performItemClick(null, 0, 0));
		assertEquals("02079460000", shadowOf(picker).getItems()[0].toString());
		shadowOf(picker).clickOnItem(0);
		assertEquals("02079460000", awaitStarted().getStringExtra(CallCostsActivity.DIALLED_NUMBER));
	}
}
