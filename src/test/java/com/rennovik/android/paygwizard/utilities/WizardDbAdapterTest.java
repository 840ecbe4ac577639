/*
 * Tests WizardDbAdapter on a database opened before and closed after every test. It covers
 * application settings, stored apps, the single user row with its login flag, recent calls, and
 * rates. The user test expects to begin with no one logged in.
 */
package com.rennovik.android.paygwizard.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rennovik.android.paygwizard.AppHarness;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WizardDbAdapterTest extends AppHarness {
	private WizardDbAdapter db;

	@Before
	public void openDatabase() {
		db = new WizardDbAdapter(app).open();
	}

	@After
	public void closeDatabase() {
		db.close();
	}

	@Test
	public void settingsHoldOneValueANameAndAppsAreStoredAndCleared() {
		// Setting the same name twice keeps only the latest value. Once the setting is unset, a
		// fetch gives null, and the optional fetch falls back to the given default.
		db.applicationSettingSet("tab", "1");
		db.applicationSettingSet("tab", "2");
		assertEquals("2", db.applicationSettingFetch("tab"));
		assertEquals("N", db.applicationSettingOptFetch("missing", "N"));
		assertTrue(db.applicationSettingUnset("tab"));
		assertNull(db.applicationSettingFetch("tab"));

		db.appAdd("One", "icon", "market://one");
		db.appAdd("Two", "icon", "market://two");
		// Apps come back in the order they were added, so index 1 is the second one.
		assertEquals("market://two", db.appsFetch().get(1).get("destination"));
		assertTrue(db.appsRemoveAll());
		assertEquals(0, db.appsFetch().size());
	}

	@Test
	public void oneUserRowHoldsTheLoginState() {
		assertFalse(db.isUserLoggedIn());
		// The arguments are id, CLI, current accrual, total accrual, balance and the logged-in
		// flag. Negative accruals read back without their sign, so "-12" gives "12", and the call
		// count starts at "0".
		db.userDataSet("1001", "07700900001", "-12", "-34", "5.00", "Y");
		assertTrue(db.isUserLoggedIn());
		HashMap<String, String> user = db.userDataFetchAll();
		assertEquals("12", user.get(WizardDbAdapter.KEY_USER_ACCRUE_CURRENT));
		assertEquals("34", user.get(WizardDbAdapter.KEY_USER_ACCRUE_TOTAL));
		assertEquals("0", user.get(WizardDbAdapter.KEY_USER_CALLS));

		// A second set replaces the row rather than adding one; flag "N" means logged out.
		db.userDataSet("1002", "07700900002", "0", "0", "0.00", "N");
		assertFalse(db.isUserLoggedIn());
		assertEquals("1002", db.userDataFetchAll().get("userId"));
		assertTrue(db.userDataUpdate("userCLI", "07700900555"));
		assertEquals("07700900555", db.userDataFetchAll().get("userCLI"));
		assertTrue(db.userDataRemove());
		assertTrue(db.userDataFetchAll().isEmpty());
	}

	@Test
	public void recentCallsComeNewestFirstAndAreDeleted() {
		// The returned row id is the key that fetchRecentCall and deleteRecentCall take.
		long first = db.createRecentCall("07700900111", "03301230001");
		db.createRecentCall("07700900222", "03301230002");
		ArrayList<HashMap<String, String>> calls = db.fetchAllRecentCalls();
		assertEquals("07700900222", calls.get(0).get(WizardDbAdapter.KEY_ORIGNUM));
		// The newest call comes first, and its start time is given as two digits, two digits and a
		// four-digit year.
		assertTrue(calls.get(0).get(WizardDbAdapter.KEY_STARTTIME).matches("\\d\\d/\\d\\d/\\d{4}"));
		assertEquals("03301230001", db.fetchRecentCall(first).get(WizardDbAdapter.KEY_FINALNUM));

		assertTrue(db.deleteRecentCall(first));
		assertEquals(1, db.fetchAllRecentCalls().size());
		assertTrue(db.deleteAllRecentCalls());
		assertEquals(0, db.fetchAllRecentCalls().size());
	}

	@Test
	public void theBestRateIsTheLowestByValue() {
		// Rates are compared by value, not as text. As text "10" would sort before "9"; the best
		// rate is given with one decimal and " ppm".
		db.rateAdd("020", "10");
		db.rateAdd("0113", "9");
		assertEquals("9.0 ppm", db.ratesBestFetch());
	}
}
