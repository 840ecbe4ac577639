package com.rennovik.android.paygwizard.utilities;

import org.json.JSONObject;

/**
 * Receives the response of a JSONTask on the main thread.
 */
public interface JSONTaskListener {
	/**
	 * May receive null. The callers here treat null as an empty object.
	 */
	void onResponseReceived(JSONObject response);
}
