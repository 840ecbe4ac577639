package com.rennovik.android.paygwizard.utilities;

import android.content.Context;
import android.provider.Settings;

public class Constants {
	private final static String TOPUP_URL = "https://www.helpdesk.example/topup";

	/**
	 * @return the device identifier sent with every API request
	 */
	public static String getPhoneID(Context context) {
		// Tests set this per test, so the stub server keeps each run's state apart.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * @return the page where a user tops up their balance
	 */
	public static String getTopupURL() {
		return TOPUP_URL;
	}
}
