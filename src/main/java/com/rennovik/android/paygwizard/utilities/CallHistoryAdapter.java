/*
 * Fills each History row from a call map, reading the number and start time under
 * WizardDbAdapter's key names, and reuses rows the list recycles.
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
 * Rows of the History list: a recent call's dialled number and date. Item ids are positions.
 */
public class CallHistoryAdapter extends ArrayAdapter<HashMap<String, String>> {
	/**
	 * The layout inflated for each new row; it must contain tvRowNumber and tvRowDate.
	 */
	private final int mResource;

	public CallHistoryAdapter(Context context, int resource, ArrayList<HashMap<String, String>> calls) {
		super(context, resource, calls);
		mResource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is refilled as it stands, so every row must come from the same layout.
		View row = (convertView != null) ? convertView : LayoutInflater.from(getContext()).inflate(mResource, parent, false);
		HashMap<String, String> call = getItem(position);
		((TextView) row.findViewById(R.id.tvRowNumber)).setText(call.get(WizardDbAdapter.KEY_ORIGNUM));
		((TextView) row.findViewById(R.id.tvRowDate)).setText(call.get(WizardDbAdapter.KEY_STARTTIME));
		return row;
	}
}
