/*
 * Tests the Dialler tab: keypad entry and delete, the 15-digit limit, keeping the number across
 * tab switches, and copy and paste from a long press on the number. It also checks what the dial
 * button does for short, freephone, unsupported and ordinary numbers. Every test starts from a
 * fresh main screen with the dialler tab open.
 */
package com.rennovik.android.paygwizard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class DiallerFragmentTest extends AppHarness {
	private MainActivity main;
	private View dialler;

	@Before
	public void openDialler() {
		main = startMain();
		dialler = tab(main, 1).getView();
	}

	private String number() {
		return text(dialler, R.id.digits);
	}

	/**
	 * Star adds nothing. Of the sixteen keys pressed after 07, only thirteen are taken, stopping
	 * at 15 digits, and a long press on delete empties the number.
	 */
	@Test
	public void keypadDeleteAndTheFifteenDigitCapAndTheNumberKeptAcrossTabs() {
		key(dialler, "077");
		dialler.findViewById(R.id.star).performClick();
		assertEquals("077", number());
		dialler.findViewById(R.id.deleteButton).performClick();
		assertEquals("07", number());
		key(dialler, "1234567890123456");
		assertEquals("071234567890123", number());
		dialler.findViewById(R.id.deleteButton).performLongClick();
		assertEquals("", number());

		key(dialler, "0207");
		tab(main, 0);
		tab(main, 1);
		assertEquals("0207", number());
	}

	/**
	 * Puts a string on the clipboard, long-presses the number, picks the negative button, which
	 * pastes, and returns what the field then holds.
	 */
	private String paste(String clip) {
		app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("number", clip));
		dialler.findViewById(R.id.digits).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		await(() -> true);
		return number();
	}

	@Test
	public void longPressOnTheNumberCopiesItAndPastesCleanedDigits() {
		// Spaces, brackets and dashes are dropped, +44 becomes 0, a bare 44 stays as given, and a
		// 20-digit paste keeps its first 15 digits.
		assertEquals("07700900123", paste("+44 7700 900123"));
		assertEquals("02079460000", paste("(020) 7946-0000"));
		assertEquals("44", paste("44"));
		assertEquals("123456789012345", paste("1234 5678 9012 3456 7890"));

		// The positive button copies the number on screen onto the clipboard.
		dialler.findViewById(R.id.digits).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> true);
		assertEquals("123456789012345", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
	}

	@Test
	public void underEightDigitsIsAnError() {
		// Seven digits is one short of the minimum of 8.
		key(dialler, "0770090");
		assertEquals("The phone number should be between 8 and 15 digits.", popupMessageAfterClick(dialler.findViewById(R.id.dialButton)));
	}

	@Test
	public void freephoneNumbersOpenThePhonesDialler() {
		key(dialler, "08001234567");
		AlertDialog freephone = popupAfter(dialler.findViewById(R.id.dialButton)::performClick);
		assertEquals("This is a freephone number", shadowOf(freephone).getTitle());
		freephone.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent dial = awaitStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:08001234567"), dial.getData());
	}

	@Test
	public void otherNumbersLookUpTheCostAndOpenCallCosts() throws Exception {
		key(dialler, "07700900123");
		dialler.findViewById(R.id.dialButton).performClick();
		Intent costs = awaitStarted();
		assertEquals(CallCostsActivity.class.getName(), costs.getComponent().getClassName());
		assertEquals("07700900123", costs.getStringExtra(CallCostsActivity.DIALLED_NUMBER));
		assertEquals("Mobile", new JSONObject(costs.getStringExtra(CallCostsActivity.COSTS_DETAILS)).getString("label"));
	}

	@Test
	public void anUnsupportedPrefixIsAnError() {
		key(dialler, "05512345678");
		assertEquals("This number contained an unsupported prefix.", popupMessageAfterClick(dialler.findViewById(R.id.dialButton)));
	}
}
