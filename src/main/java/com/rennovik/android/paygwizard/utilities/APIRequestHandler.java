package com.rennovik.android.paygwizard.utilities;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Asks the API for the number to dial in place of the dialled one (the overlay number) and posts
 * the answer to the screen's Handler: what=1 with the number to dial, or what=0 with
 * "advertURL,number" when an advert is to be shown first.
 */
public class APIRequestHandler {
	private final Context mContext;
	private final Handler mHandler;

	public APIRequestHandler(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	/**
	 * @param number the number the user dialled
	 * @param userData the logged in user's data, or null
	 * @param allowAdvert whether the API may answer with an advert
	 */
	public void dialNumber(final String number, HashMap<String, String> userData, boolean allowAdvert) {
		// Keys compare without regard to case, so a key that differs from an earlier one only in
		// case replaces it.
		TreeMap<String, String> params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		params.put("method", "allocateOverlayNumber");
		params.put("identifier", Constants.getPhoneID(mContext));
		params.put("number", number);
		// Without user data the request carries no userId or userCLI keys at all.
		if (userData != null) {
			params.put("userId", userData.get("userId"));
			params.put("userCLI", userData.get("userCLI"));
		}
		params.put("allowAdvert", allowAdvert ? "1" : "0");

		JSONTask jTask = new JSONTask(mContext, null, "", params);
		jTask.setTaskListener(new JSONTaskListener() {
			@Override
			public void onResponseReceived(JSONObject response) {
				// No response at all falls through to the error popup.
				if (response == null)
					response = new JSONObject();
				JSONObject r = response.optJSONObject("response");
				String numberToDial = (r == null) ? "" : r.optString("number");
				// An OK status with no number is still treated as an error.
				if (!"OK".equals(response.optString("status", "ERROR")) || numberToDial.isEmpty()) {
					MessagePopup.popupErrorMessage(mContext, WizardJSONAPI.friendlyErrorMessage(response.optString("error")));
					return;
				}
				String adURL = r.optString("adURL");
				if (!adURL.isEmpty()) {
					mHandler.obtainMessage(0, adURL + "," + numberToDial).sendToTarget();
					return;
				}
				WizardDbAdapter mDbHelper = new WizardDbAdapter(mContext);
				mDbHelper.open();
				// Stores the dialled number together with the overlay number that replaces it.
				mDbHelper.createRecentCall(number, numberToDial);
				mDbHelper.close();
				mHandler.obtainMessage(1, numberToDial).sendToTarget();
			}
		});
		jTask.execute();
	}
}
