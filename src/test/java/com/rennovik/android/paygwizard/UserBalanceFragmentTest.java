/*
 * Tests the balance tab, tab 3 of the main activity, once a user is logged in. It checks the
 * number and balance shown, that top-up opens a web page, and that log-out clears the stored login
 * and starts the main activity again. It also checks that the number can be edited in place and is
 * validated before it is saved. Each test drives the screen through the harness helpers and reads
 * the local database through its own WizardDbAdapter, opened and closed around each use.
 */
package com.rennovik.android.paygwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.rennovik.android.paygwizard.utilities.WizardDbAdapter;

import org.junit.Test;

public class UserBalanceFragmentTest extends AppHarness {

	/**
	 * Writes a balance straight into the user row, without the server, so a later refresh can be
	 * seen replacing it.
	 */
	private void storeBalance(String balance) {
		WizardDbAdapter db = new WizardDbAdapter(app).open();
		db.userDataUpdate(WizardDbAdapter.KEY_USER_BALANCE, balance);
		db.close();
	}

	@Test
	public void theBalanceIsRefreshedWhenTheTabShowsTopUpOpensItsPageAndLogOutReturnsToLogIn() {
		MainActivity main = logIn("alice@helpdesk.example", "secret1");
		// The stored 1.00 differs from the 5.00 this account gets at log-in, so the following wait
		// only passes if showing the tab fetched a fresh balance.
		storeBalance("1.00");
		final View balance = tab(main, 3).getView();
		assertEquals("07700900001", text(balance, R.id.tvUserCLI));
		// This waits instead of asserting at once: the shown text is expected to change from the
		// stored value to £5.00, with a pound sign and two decimals.
		await(() -> text(balance, R.id.tvUserBalance).equals("£5.00"));

		balance.findViewById(R.id.btnTopUp).performClick();
		Intent topUp = awaitStarted();
		assertEquals(Intent.ACTION_VIEW, topUp.getAction());
		assertEquals(Uri.parse("https://www.helpdesk.example/topup"), topUp.getData());

		balance.findViewById(R.id.btnLogOut).performClick();
		// Logging out starts the main activity again rather than a separate login screen, because
		// the login form lives on its tab 3.
		assertEquals(MainActivity.class.getName(), awaitStarted().getComponent().getClassName());
		WizardDbAdapter db = new WizardDbAdapter(app).open();
		assertFalse(db.isUserLoggedIn());
		db.close();
	}

	@Test
	public void itOpensOnTheStoredBalanceAndKeepsItWhenTheRefreshFails() {
		WizardDbAdapter db = new WizardDbAdapter(app).open();
		// User 9999 was never returned by a log-in, so refreshing its balance is expected to fail;
		// "Y" marks the row as logged in.
		db.userDataSet("9999", "07700900001", "0", "0", "7.25", "Y");
		db.close();
		// startMain rather than logIn, so the row seeded above is the whole login state.
		MainActivity main = startMain();
		assertEquals("Unable to update balance.  Please check your data connection and try again.", message(popupAfter(() -> tab(main, 3))));
		assertEquals("£7.25", text(tab(main, 3).getView(), R.id.tvUserBalance));
	}

	@Test
	public void aTapOnTheCliEditsItAndANewNumberIsChecked() {
		View balance = tab(logIn("alice@helpdesk.example", "secret1"), 3).getView();
		balance.findViewById(R.id.tvUserCLI).performClick();
		assertEquals(View.VISIBLE, balance.findViewById(R.id.llEditCLI).getVisibility());
		assertEquals("07700900001", text(balance, R.id.etEditUserCLI));
		type(balance, R.id.etEditUserCLI, "0770090");
		// Seven digits are too few, so the popup appears and the edit row stays open.
		assertEquals("Please enter a valid UK phone number.", popupMessageAfterClick(balance.findViewById(R.id.btnUpdateCLI)));

		type(balance, R.id.etEditUserCLI, "07700900555");
		balance.findViewById(R.id.btnUpdateCLI).performClick();
		assertEquals(View.GONE, balance.findViewById(R.id.llEditCLI).getVisibility());
		assertEquals("07700900555", text(balance, R.id.tvUserCLI));
		WizardDbAdapter db = new WizardDbAdapter(app).open();
		assertEquals("07700900555", db.userDataFetchAll().get("userCLI"));
		db.close();
	}
}
