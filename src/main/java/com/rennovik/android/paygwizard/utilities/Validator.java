package com.rennovik.android.paygwizard.utilities;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Validator {
	public final static int PhoneLengthMinimum		= 8;
	public final static int PhoneLengthMaximum		= 11;
	public final static int PasswordLengthMinimum	= 6;

	/**
	 * Validate an email address (very lenient)
	 * @param email The email address to check
	 * @return Whether the email is valid or not
	 */
	static public boolean isValidEmail(String email) {
		return email.trim().matches("^.*\\@.*\\..*$");
	}

	/**
	 * Validates that a string is at least a given minimum length
	 * @param string The string to check
	 * @param minimumLength The minimum length the string should be
	 * @return Whether the string is at least given minimum length
	 */
	static public boolean isValidMinimumLength(String string, int minimumLength) {
		return string.length() >= minimumLength;
	}

	/**
	 * Validates that a string is no more than a given maximum length
	 * @param string The string to check
	 * @param maximumLength The maximum length the string should be
	 * @return Whether the string is no more than given maximum length
	 */
	static public boolean isValidMaximumLength(String string, int maximumLength) {
		return string.length() <= maximumLength;
	}
	
	/**
	 * Validates that a phone number looks correct
	 * @param phone The string to check
	 * @return Whether the number looks like a phone number
	 */
	static public boolean isValidPhone(String phone) {
		return phone.matches("^0[0-9]+");
	}
	
	/**
	 * Validates that a UK mobile number is in a valid format
	 * @param phone The UK mobile number to check
	 * @return Whether it starts with the right two characters
	 */
	static public boolean isValidUKMobile(String phone) {
		return phone.startsWith("07");
	}
	
	/**
	 * Validates that a phone number is in a valid UK format (mobile & landline)
	 * @param phone The UK number to check
	 * @return Whether it meets the criteria
	 */
	static public boolean isValidContactNumber(String phone) {
		// Allows 8 to 11 characters inclusive, all digits, with a leading 0. "07123456789" (11
		// characters) passes.
		return isValidMinimumLength(phone, PhoneLengthMinimum) && isValidMaximumLength(phone, PhoneLengthMaximum) && isValidPhone(phone);
	}
	
	/**
	 * Works out whether a date, supplied as a string, is older than a certain number of days
	 * @param date Date in the format  yyyy-MM-dd HH:mm:ss
	 * @param days Number of days
	 * @return True if the date supplied is older than x days.
	 */
	static public boolean isOlderThanDays(String date, int days) {
		Date dateNow = new Date();
		Date dateOld = convertStringToDate(date);
		long diffBetweenDays = dateNow.getTime() - dateOld.getTime();
		
		// The product is computed in long, so large day counts do not overflow int; for example 2
		// days is 172800000 ms. The check is strictly greater than. An unparseable date becomes
		// "now", so the result is false for any non-negative day count.
		if (diffBetweenDays > (days * 86400000L)) // number of milliseconds in 24 hours
			return true;
		else
			return false;
	}
	
	/**
	 * Take an amount of pence and format to look like amount of pounds
	 * @param inputIn Input in pence
	 * @return The pounds version as a string
	 */
	static public String convertToPoundsFromPence(String inputIn) {
		if (inputIn == null || inputIn.isEmpty())
			return "0.00";
		
		try {
			Double input = Double.valueOf(inputIn);
			// Always divides by 100: "1700" gives "17.00" and "-5" gives "-0.05".
			input /= 100;
			
			return String.format(Locale.ENGLISH, "%.2f", input);
		} catch (Exception e) {
			return "0.00";
		}
	}
	
	/**
	 * Formats an amount as pounds
	 * @param inputIn The amount; without a decimal point it is read as pence, e.g. 1700 becomes 17.00
	 * @return The pounds version as a string
	 */
	static public String convertToPounds(String inputIn) {
		if (inputIn == null || inputIn.isEmpty())
			return "0.00";
		
		try {
			Double input = Double.valueOf(inputIn);
			// Only input without a decimal point is treated as pence: "1750" gives "17.50" and
			// "17.5" gives "17.50". Any parse failure gives "0.00".
			if (!inputIn.contains("."))
				input /= 100;
			
			return String.format(Locale.ENGLISH, "%.2f", input);
		} catch (Exception e) {
			return "0.00";
		}
	}
	
	/**
	 * Converts a string in the yyyy-MM-dd HH:mm:ss format 
	 * to a Date Object, or the current date if it cannot be parsed
	 */
	static public Date convertStringToDate(String date) {
		Date dateVal;
		try {
			// A new formatter on each call means no parse state is shared between callers.
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
			dateVal = format.parse(date);
		} catch (ParseException e) {
			dateVal = new Date();
		}
		return dateVal;
	}

	/**
	 * Takes as input a value and places as textual seconds and minutes
	 * @param timeSpent The time in seconds
	 * @return A string in the format Xm YYs
	 */
	static public String convertSecondsToMinutesSeconds(String timeSpent) {
		long durationTotalAsNum = 0;
		try {
			durationTotalAsNum = Long.valueOf(timeSpent);
		} catch (Exception e) {}

		// For example, 125 gives "2m 05s". Unparseable input counts as 0 and gives "0m 00s".
		long seconds = durationTotalAsNum % 60;
		long minutes = (durationTotalAsNum - seconds) / 60;

		return String.format(Locale.ENGLISH, "%dm %02ds", minutes, seconds);
	}

	/**
	 * Replaces the last four characters of a number with XXXX
	 * @param input The string to shorten
	 * @return The censored version
	 */
	static public CharSequence censorNumber(String input) {
		// Input shorter than four characters throws. "07123456789" gives "0712345XXXX".
		return input.substring(0, input.length() - 4) + "XXXX";
	}
}
