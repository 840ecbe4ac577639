package com.rennovik.android.paygwizard.utilities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Runs one WizardJSONAPI request off the main thread and hands the response to its listener on the
 * main thread. With a progress message a ProgressDialog shows while the request runs.
 */
public class JSONTask extends AsyncTask<Void, Void, JSONObject> {
	private final Context mContext;
	private final WizardJSONAPI mApi;
	private final String mProgressMessage;
	private ProgressDialog mProgressDialog;
	private JSONTaskListener mListener;

	/**
	 * Without a progress message no dialog is shown.
	 */
	public JSONTask(Context context, ProgressDialog progressDialog, String module, TreeMap<String, String> params) {
		this(context, progressDialog, module, params, null);
	}

	public JSONTask(Context context, ProgressDialog progressDialog, String module, TreeMap<String, String> params, String progressMessage) {
		mContext = context;
		mProgressDialog = progressDialog;
		mProgressMessage = progressMessage;
		mApi = new WizardJSONAPI(context, module, params);
	}

	public void setTaskListener(JSONTaskListener listener) {
		mListener = listener;
	}

	@Override
	protected void onPreExecute() {
		if (mProgressMessage == null)
			return;
		// The dialog is made only when a message is given; a dialog passed without a message is
		// never shown.
		if (mProgressDialog == null)
			mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage(mProgressMessage);
		// Back cannot dismiss it, so the user waits for the response.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	@Override
	protected JSONObject doInBackground(Void... nothing) {
		return mApi.getResponse();
	}

	@Override
	protected void onPostExecute(JSONObject response) {
		dismissProgress();
		// The response may be null, and both listeners shown here turn null into an empty object.
		if (mListener != null)
			mListener.onResponseReceived(response);
	}

	/**
	 * Called on the main thread after cancel(true); the listener is not told.
	 */
	@Override
	protected void onCancelled() {
		mApi.cancel();
		dismissProgress();
	}

	private void dismissProgress() {
		// Checks isShowing because no dialog is shown when there is no progress message.
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
	}
}
