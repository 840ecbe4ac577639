package com.rennovik.android.paygwizard.utilities;

/**
 * Implemented by the activity that hosts ContactsFragment, which hands it the chosen number.
 */
public interface OnContactSelectedListener {
	/**
	 * Receives the chosen number as a plain string.
	 */
	void onContactSelected(String number);
}
