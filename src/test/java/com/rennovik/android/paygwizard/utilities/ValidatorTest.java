/*
 * Tests the static Validator helpers directly, with no Android harness. It covers the email,
 * length and phone rules, the pound and minute formatting, masking of digits in a number, and the
 * age of a timestamp.
 */
package com.rennovik.android.paygwizard.utilities;

import static com.rennovik.android.paygwizard.utilities.Validator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;

public class ValidatorTest {

	@Test
	public void emailsLengthsAndPhoneNumbers() {
		// Spaces around the address are accepted, but the domain needs a dot.
		assertTrue(isValidEmail(" ann@helpdesk.example "));
		assertFalse(isValidEmail("ann@helpdesk"));
		assertFalse(isValidEmail("ann.helpdesk.example"));
		// Both length limits are inclusive: 8 characters pass a minimum of 8, and 11 pass a
		// maximum of 11.
		assertTrue(isValidMinimumLength("12345678", 8));
		assertFalse(isValidMinimumLength("1234567", 8));
		assertTrue(isValidMaximumLength("12345678901", 11));
		assertFalse(isValidMaximumLength("123456789012", 11));
		assertTrue(isValidPhone("07700900123"));
		// A phone number needs a leading 0 and digits only, with no spaces. A contact number must
		// be exactly 11 digits starting with 0, so 7 or 12 digits fail.
		assertFalse(isValidPhone("7700900123"));
		assertFalse(isValidPhone("0770 900123"));
		assertFalse(isValidPhone("0"));
		assertTrue(isValidUKMobile("07700900123"));
		assertFalse(isValidUKMobile("02079460000"));
		assertTrue(isValidContactNumber("02079460000"));
		assertFalse(isValidContactNumber("0207946"));
		assertFalse(isValidContactNumber("020794600001"));
		assertFalse(isValidContactNumber("20794600001"));
	}

	@Test
	public void moneyTimeAndCensoring() {
		// "1750" pence gives "17.50" and "5" gives "0.05". Null or non-numeric input gives "0.00"
		// instead of throwing.
		assertEquals("17.50", convertToPoundsFromPence("1750"));
		assertEquals("0.05", convertToPoundsFromPence("5"));
		assertEquals("0.00", convertToPoundsFromPence(null));
		assertEquals("0.00", convertToPoundsFromPence("abc"));
		// "1700" gives "17.00" while "5.5" gives "5.50", and an empty string gives "0.00".
		assertEquals("17.00", convertToPounds("1700"));
		assertEquals("5.50", convertToPounds("5.5"));
		assertEquals("0.00", convertToPounds(""));
		// 3725 s is 62 × 60 + 5, so minutes are never carried into hours and seconds are padded to
		// two digits. Text that is not a number gives "0m 00s".
		assertEquals("62m 05s", convertSecondsToMinutesSeconds("3725"));
		assertEquals("0m 00s", convertSecondsToMinutesSeconds("unknown"));
		assertEquals("0330123XXXX", censorNumber("03301230001"));
	}

	@Test
	public void datesOlderThanDays() {
		// The pattern matches what isOlderThanDays reads. With a limit of 7, a timestamp 8 days
		// old passes, one 6 days old fails, and an unreadable one fails rather than throwing.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		long day = 86400000L;
		assertTrue(isOlderThanDays(format.format(new Date(System.currentTimeMillis() - 8 * day)), 7));
		assertFalse(isOlderThanDays(format.format(new Date(System.currentTimeMillis() - 6 * day)), 7));
		assertFalse(isOlderThanDays("not a date", 7));
	}
}
