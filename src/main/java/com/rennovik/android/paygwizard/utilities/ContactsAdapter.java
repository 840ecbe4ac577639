/*
 * Fills each Contacts row from a Contact, reusing rows the list recycles.
 */
package com.rennovik.android.paygwizard.utilities;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rennovik.android.paygwizard.R;
import com.rennovik.android.paygwizard.models.Contact;

import java.util.ArrayList;

/**
 * Rows of the Contacts list: a contact's name and numbers.
 */
public class ContactsAdapter extends ArrayAdapter<Contact> {
	/**
	 * Row layout; it must contain tvContactName and tvContactNumbers.
	 */
	private final int mResource;

	public ContactsAdapter(Context context, int resource, ArrayList<Contact> contacts) {
		super(context, resource, contacts);
		mResource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = (convertView != null) ? convertView : LayoutInflater.from(getContext()).inflate(mResource, parent, false);
		// All numbers go on one line joined by a comma and a space, so 0123 and 0456 show as
		// "0123, 0456", and an empty list shows nothing.
		Contact contact = getItem(position);
		((TextView) row.findViewById(R.id.tvContactName)).setText(contact.getName());
		((TextView) row.findViewById(R.id.tvContactNumbers)).setText(TextUtils.join(", ", contact.getNumbers()));
		return row;
	}
}
