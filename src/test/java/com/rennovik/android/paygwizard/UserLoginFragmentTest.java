/*
 * Tests the log-in form on tab 3 of the main activity. A successful log-in must save the account
 * to the local database, turn tab 3 into the balance fragment and show the stats on tab 0. Bad
 * input must give one popup message per case, and the register and forgotten-password buttons must
 * each start their own activity.
 */
package com.rennovik.android.paygwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.rennovik.android.paygwizard.fragments.UserBalanceFragment;
import com.rennovik.android.paygwizard.utilities.WizardDbAdapter;

import java.util.HashMap;

import org.junit.Test;

public class UserLoginFragmentTest extends AppHarness {

	@Test
	public void successStoresTheAccountAndTheTabsReloadToTheBalance() {
		MainActivity main = logIn("alice@helpdesk.example", "secret1");
		WizardDbAdapter db = new WizardDbAdapter(app).open();
		assertTrue(db.isUserLoggedIn());
		HashMap<String, String> user = db.userDataFetchAll();
		db.close();
		assertEquals("1001", user.get("userId"));
		assertEquals("07700900001", user.get("userCLI"));
		// The balance is stored as the plain "5.00"; the pound sign only appears on the balance
		// tab.
		assertEquals("5.00", user.get(WizardDbAdapter.KEY_USER_BALANCE));
		assertTrue(tab(main, 3) instanceof UserBalanceFragment);
		// Tab 0 showing its stats summary proves that a log-in reloads the other tabs, not only
		// tab 3.
		assertEquals(View.VISIBLE, tab(main, 0).getView().findViewById(R.id.llStatsSummaryBlock).getVisibility());
	}

	@Test
	public void theFieldsAreCheckedThenTheServersErrorIsShown() {
		View login = tab(startMain(), 3).getView();
		// The first three cases fail on the form itself, with a bad email, an empty password and a
		// five-character password. The fourth passes those checks, and the popup shows the API's
		// own rejection text unchanged.
		String[][] cases = { { "alice", "secret1", "Please enter a valid email address." },
				{ "alice@helpdesk.example", "", "Please enter a password." },
				{ "alice@helpdesk.example", "12345", "Your password is too short." },
				{ "alice@helpdesk.example", "wrong-password", "The email address or password is incorrect." } };
		for (String[] c : cases) {
			// Both fields are retyped for every case, so a value from an earlier case never
			// carries over.
			type(login, R.id.etLoginEmail, c[0]);
			type(login, R.id.etLoginPassword, c[1]);
			assertEquals(c[2], popupMessageAfterClick(login.findViewById(R.id.btnLogIn)));
		}
	}

	@Test
	public void itsButtonsOpenRegisterAndForgottenPassword() {
		View login = tab(startMain(), 3).getView();
		login.findViewById(R.id.btnRegister).performClick();
		assertEquals(UserRegisterActivity.class.getName(), awaitStarted().getComponent().getClassName());
		login.findViewById(R.id.btnForgotten).performClick();
		assertEquals(ForgottenPasswordActivity.class.getName(), awaitStarted().getComponent().getClassName());
	}
}
