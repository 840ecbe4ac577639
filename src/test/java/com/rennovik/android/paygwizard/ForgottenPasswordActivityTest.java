/*
 * Tests password reset: a malformed email is refused, and a known email gets a success popup that
 * closes the screen. An unknown email leads on to a list of the users seen on this device; when
 * there are none, the screen falls back to a support email started through a chooser.
 */
package com.rennovik.android.paygwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ForgottenPasswordActivityTest extends AppHarness {

	/**
	 * Builds the reset screen on its own, outside the main screen.
	 */
	private ForgottenPasswordActivity open() {
		return Robolectric.buildActivity(ForgottenPasswordActivity.class).setup().get();
	}

	/** Asks for a reset of an email no user has, and lists this device's users. */
	private AlertDialog listAllUsersAfterNoMatch(View screen) {
		type(screen, R.id.etEmail, "nobody@helpdesk.example");
		AlertDialog noMatch = popupAfter(screen.findViewById(R.id.btnReset)::performClick);
		return popupAfter(noMatch.getButton(AlertDialog.BUTTON_POSITIVE)::performClick);
	}

	@Test
	public void aKnownEmailIsResetAndTheSuccessPopupClosesTheScreen() {
		ForgottenPasswordActivity reset = open();
		View screen = reset.getWindow().getDecorView();
		type(screen, R.id.etEmail, "alice");
		assertEquals("Please enter a valid email address.", popupMessageAfterClick(screen.findViewById(R.id.btnReset)));
		type(screen, R.id.etEmail, "alice@helpdesk.example");
		popupAfter(screen.findViewById(R.id.btnReset)::performClick).dismiss();
		await(reset::isFinishing);
	}

	@Test
	public void noMatchOffersThisDevicesUsersAndATappedNameIsReset() {
		logIn("alice@helpdesk.example", "secret1");
		View screen = open().getWindow().getDecorView();
		type(screen, R.id.etEmail, "nobody@helpdesk.example");
		popupAfter(screen.findViewById(R.id.btnReset)::performClick).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> screen.findViewById(R.id.llEmailList).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, screen.findViewById(R.id.llEmailForm).getVisibility());
		ListView users = screen.findViewById(R.id.lvUsernames);
		View row = users.getAdapter().getView(0, null, users);
		assertEquals("alice@helpdesk.example", ((TextView) row).getText().toString());
		AlertDialog success = popupAfter(() -> users.performItemClick(row, 0, 0));
		assertEquals("Success", shadowOf(success).getTitle());
	}

	@Test
	public void noUsersOnThisDeviceFallsBackToAnEmailToSupport() {
		View screen = open().getWindow().getDecorView();
		AlertDialog noUsers = listAllUsersAfterNoMatch(screen);
		assertTrue(message(noUsers).startsWith("No previous users were found"));
		noUsers.dismiss();
		Intent chooser = awaitStarted();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("support@helpdesk.example", mail.getData().getSchemeSpecificPart());
	}
}
