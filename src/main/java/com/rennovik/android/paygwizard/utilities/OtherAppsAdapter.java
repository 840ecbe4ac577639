/*
 * Fills each row of the other apps list with the map's displayName value, reusing rows the list
 * recycles.
 */
package com.rennovik.android.paygwizard.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rennovik.android.paygwizard.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the About screen's other apps list: each app's display name.
 */
public class OtherAppsAdapter extends ArrayAdapter<HashMap<String, String>> {
	/**
	 * Row layout; it must contain tvAppName.
	 */
	private final int mResource;

	public OtherAppsAdapter(Context context, int resource, ArrayList<HashMap<String, String>> apps) {
		super(context, resource, apps);
		mResource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is only given new text, so all rows must share this layout.
		View row = (convertView != null) ? convertView : LayoutInflater.from(getContext()).inflate(mResource, parent, false);
		((TextView) row.findViewById(R.id.tvAppName)).setText(getItem(position).get("displayName"));
		return row;
	}
}
