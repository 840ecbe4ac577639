/*
 * Tests the registration activity on its own, built fresh by Robolectric before each test. One
 * test walks the form's checks in the order they fire. The other registers a new account, closes
 * the screen from the success popup, sees the same email refused a second time, and then logs in
 * with it.
 */
package com.rennovik.android.paygwizard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class UserRegisterActivityTest extends AppHarness {
	private UserRegisterActivity register;
	private View form;

	@Before
	public void openRegister() {
		register = Robolectric.buildActivity(UserRegisterActivity.class).setup().get();
		// The decor view is used as the form so that every field in the window can be found by id.
		form = register.getWindow().getDecorView();
	}

	/**
	 * Types all seven values into their fields in the same order, then taps Join and returns the
	 * popup's message. Every field is rewritten on each call, so values never leak from one case
	 * into the next.
	 */
	private String join(String first, String last, String email, String confirm, String password, String passwordAgain, String phone) {
		int[] fields = { R.id.etFirstName, R.id.etLastName, R.id.etEmail, R.id.etEmailConfirm, R.id.etPassword, R.id.etPasswordConfirm, R.id.etPhone };
		String[] values = { first, last, email, confirm, password, passwordAgain, phone };
		for (int i = 0; i < fields.length; i++)
			type(form, fields[i], values[i]);
		return popupMessageAfterClick(form.findViewById(R.id.btnJoin));
	}

	@Test
	public void theFormIsCheckedInOrder() {
		String e = "new@helpdesk.example";
		assertEquals("Please enter a first name.", join(" ", "", "", "", "", "", ""));
		assertEquals("Please enter a last name.", join("Ann", "", "", "", "", "", ""));
		assertEquals("Please enter a valid email address.", join("Ann", "Lee", "ann", "", "", "", ""));
		// A mismatched confirmation email is reported before any password check.
		assertEquals("Please confirm your email address.", join("Ann", "Lee", e, "other@helpdesk.example", "", "", ""));
		assertEquals("Please enter a password.", join("Ann", "Lee", e, e, "", "", ""));
		assertEquals("Your password is too short.", join("Ann", "Lee", e, e, "12345", "", ""));
		assertEquals("Your passwords do not match.", join("Ann", "Lee", e, e, "secret9", "secret8", ""));
		assertEquals("Please enter a phone number.", join("Ann", "Lee", e, e, "secret9", "secret9", ""));
		// For the phone number, 7 digits are too short and 12 are too long. A 10-digit number
		// without a leading 0 is invalid, and an 11-digit 02 landline is refused because only 07
		// numbers are allowed.
		assertEquals("Your phone number is too short.", join("Ann", "Lee", e, e, "secret9", "secret9", "0770090"));
		assertEquals("Your phone number is too long.", join("Ann", "Lee", e, e, "secret9", "secret9", "077009001234"));
		assertEquals("Please provide a valid phone number.", join("Ann", "Lee", e, e, "secret9", "secret9", "7700900123"));
		assertEquals("Phone number must begin 07", join("Ann", "Lee", e, e, "secret9", "secret9", "02079460000"));
	}

	@Test
	public void aTenDigitMobileRegistersTheSuccessPopupClosesTheScreenAndTheEmailIsThenTakenAndItLogsIn() {
		String email = phoneId + "@helpdesk.example";
		// The password keeps its trailing space, and the log-in below uses that same spaced
		// password. The 10-digit 07 number shows that ten digits are accepted as well as eleven.
		AlertDialog success = popupAfter(() -> join("Ann", "Lee", email, email, "secret9 ", "secret9 ", "0770090012"));
		assertEquals("Success", shadowOf(success).getTitle());
		success.dismiss();
		// The screen only starts finishing once the success popup is dismissed.
		await(register::isFinishing);
		// These values pass every form check, so the refusal comes from the API, which now knows
		// the address.
		assertEquals("That email address is already registered.", join("Ann", "Lee", email, email, "secret9", "secret9", "0770090012"));
		logIn(email, "secret9 ");
	}
}
