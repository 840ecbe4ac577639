package com.rennovik.android.paygwizard.models;

import java.util.ArrayList;

/**
 * A phone contact and its normalised numbers, as listed by ContactsFragment.
 */
public class Contact {
	private String name;
	private ArrayList<String> numbers;

	public Contact(String name, ArrayList<String> numbers) {
		this.name = name;
		this.numbers = numbers;
	}

	public String getName() {
		return name;
	}

	public ArrayList<String> getNumbers() {
		return numbers;
	}

	/**
	 * Throws IndexOutOfBoundsException when the contact has no numbers.
	 */
	public String getFirstNumber() {
		return numbers.get(0);
	}
}
