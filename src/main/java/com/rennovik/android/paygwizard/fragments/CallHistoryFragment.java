/*
 * Shows the recent-calls list from the local database and, for a logged-in user, a stats panel
 * with total calls, minutes, savings and an editable mobile number. Stats come from a server
 * request through JSONTask, started when the fragment becomes visible or Update is pressed. The
 * reply is written to the database, and the panel is then re-read from it. If the server answers
 * with code ERR7886, the user is offered a verification call, which needs CALL_PHONE permission
 * first and is dialled from onRequestPermissionsResult once granted. mDbHelper is opened and
 * closed around each use, and it is null until onCreateView runs.
 */
package com.rennovik.android.paygwizard.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rennovik.android.paygwizard.CallSummary;
import com.rennovik.android.paygwizard.R;
import com.rennovik.android.paygwizard.utilities.CallHistoryAdapter;
import com.rennovik.android.paygwizard.utilities.Constants;
import com.rennovik.android.paygwizard.utilities.JSONTask;
import com.rennovik.android.paygwizard.utilities.JSONTaskListener;
import com.rennovik.android.paygwizard.utilities.MessagePopup;
import com.rennovik.android.paygwizard.utilities.Validator;
import com.rennovik.android.paygwizard.utilities.WizardDbAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallHistoryFragment extends ListFragment {
	/**
	 * Kept so that hiding the fragment can cancel a stats request that is still running.
	 */
	private JSONTask jTask;
	private ProgressDialog progressDialog;

	/**
	 * Created in onCreateView; setUserVisibleHint checks it for null to tell whether views and
	 * database access exist yet.
	 */
	private WizardDbAdapter mDbHelper;

	private HashMap<String, String> userData;

	private LinearLayout llStatsBlock;
	private EditText etUserCLI;
	/**
	 * Number taken from the last ERR7886 reply, held so onRequestPermissionsResult can dial it
	 * after the permission is granted; empty means nothing to dial.
	 */
	private String lastCallNumber = "";
	private Button btnUpdate;
	private TextView tvTotalCalls, tvTotalMinutes, tvSavings;
	/**
	 * startUpdatingStatsOnResume is set when the fragment becomes visible before onCreateView has
	 * run, and onResume clears it after using it once.
	 */
	private boolean isLoggedIn, startUpdatingStatsOnResume;
	
	private static final int DELETE_ID = 3;

	/**
	 * Rows in the order handed to the adapter, so list positions (minus headers) index into it.
	 */
	private ArrayList<HashMap<String, String>> calls;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("WEPAYYOU","CallHistoryFragment onCreateView called");
		mDbHelper = new WizardDbAdapter(getActivity());

		View rootView = inflater.inflate(R.layout.fragment_history, container, false);

		llStatsBlock = (LinearLayout) rootView.findViewById(R.id.llStatsSummaryBlock);
		etUserCLI = (EditText) rootView.findViewById(R.id.etUserCLI);		
		tvTotalCalls = (TextView) rootView.findViewById(R.id.tvTotalCalls);
		tvTotalMinutes = (TextView) rootView.findViewById(R.id.tvTotalMinutes);
		tvSavings = (TextView) rootView.findViewById(R.id.tvTotalSavings);
		btnUpdate = (Button) rootView.findViewById(R.id.btnUpdate);
		
		// Hides the keyboard before validating so error popups are not covered.
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				validateAndUpdate();
			}
		});

		return rootView;
	}


	@Override
	public void onResume() {
		Log.d("WEPAYYOU","CallHistoryFragment onResume called");
		super.onResume();
		// Panel and list are filled from the database first, so the deferred server refresh below
		// updates views that already show stored values.
		fillStatsPanelData();
		fillData();
		if(startUpdatingStatsOnResume) {
			startUpdatingStats();
			startUpdatingStatsOnResume = false;
		}
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		registerForContextMenu(getListView());
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		Log.d("WEPAYYOU","CallHistoryFragment announced visible hint as "+ (isVisibleToUser?"true":"false"));
		if (isVisibleToUser) {
			// If the database connection handler hasn't been initialised, mark for later and return.
			if(mDbHelper == null)
			{
				startUpdatingStatsOnResume = true;
				return;
			}
			else {
				startUpdatingStats();
			}
		} else {
			// Becoming hidden drops any deferred refresh, closes the progress dialog and cancels a
			// running request.
			startUpdatingStatsOnResume = false;
			if(progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if(jTask != null) {
				jTask.cancel(true);
			}
		}
	}


	/**
	 * Checks run in order: minimum length, then maximum length, then phone format and a UK mobile
	 * starting 07. Each failure shows its own popup and stops. Only a passing number is saved as
	 * userCLI, which startUpdatingStats then reads back from the database.
	 */
	private void validateAndUpdate() {
		// Validate number has correct length and is a UK mobile number
		String userCLI = etUserCLI.getText().toString().trim();
		if (!Validator.isValidMinimumLength(userCLI,Validator.PhoneLengthMinimum)) {
			MessagePopup.popupErrorMessage(getActivity(),"Phone number is too short");
			return;
		}
		if (!Validator.isValidMaximumLength(userCLI,Validator.PhoneLengthMaximum)) {
			MessagePopup.popupErrorMessage(getActivity(),"Phone number is too long");
			return;
		}
		if (!Validator.isValidPhone(userCLI) || !Validator.isValidUKMobile(userCLI)) {
			MessagePopup.popupErrorMessage(getActivity(),"Please enter a valid phone number beginning 07.");
			return;
		}

		mDbHelper.open();
		mDbHelper.userDataUpdate("userCLI", userCLI);
		mDbHelper.close();

		startUpdatingStats();
	}


	/**
	 * Logged-out users get the panel hidden and no field updates.
	 */
	private void fillStatsPanelData() {
		mDbHelper.open();
		userData = mDbHelper.userDataFetchAll();
		isLoggedIn = mDbHelper.isUserLoggedIn();
		mDbHelper.close();
		
		if(!isLoggedIn) {
			llStatsBlock.setVisibility(View.GONE);
			return;
		}
		llStatsBlock.setVisibility(View.VISIBLE);

		etUserCLI.setText(userData.get("userCLI"));
		// The tag keeps the last confirmed number and is set only while empty, so Cancel in the
		// verification dialog can restore it.
		if (etUserCLI.getTag() == null)
			etUserCLI.setTag(userData.get("userCLI"));
		// Moves focus onto the button rather than the number field.
		btnUpdate.requestFocus();
		tvTotalCalls.setText(userData.get("callsTotal")+" calls");
		// durationTotal is stored in seconds and converted for display; savingsTotal was already
		// converted to pounds when stored.
		tvTotalMinutes.setText(Validator.convertSecondsToMinutesSeconds(userData.get("durationTotal")));
		tvSavings.setText("£"+userData.get("savingsTotal"));
	}

	
	/**
	 * Re-reads userData so a number just saved by validateAndUpdate is the one sent; returns
	 * without a request when logged out.
	 */
	private void startUpdatingStats() {
		//read userData value from db each time
		mDbHelper.open();
		userData = mDbHelper.userDataFetchAll();
		boolean isLoggedIn = mDbHelper.isUserLoggedIn();
		mDbHelper.close();
		if(!isLoggedIn) {
			return;
		}
		// Keys are kept in case-insensitive order.
		TreeMap<String, String> paramsMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		paramsMap.put("method","callStatsGet");
		paramsMap.put("identifier",Constants.getPhoneID(getActivity()));
		paramsMap.put("cli",userData.get("userCLI"));
		paramsMap.put("startTime", "0");
		// Request window runs from 0 to now in whole seconds, e.g. 12345678 ms gives 12345.
		paramsMap.put("endTime", String.valueOf(System.currentTimeMillis()/1000));

		progressDialog = new ProgressDialog(getActivity());
		jTask = new JSONTask(getActivity(), progressDialog, "", paramsMap,"Updating call stats");
		jTask.setTaskListener(new JSONTaskListener() {
			@Override
			public void onResponseReceived(JSONObject jsonResponse) {
				// A null reply becomes an empty object, whose missing status defaults to ERROR and
				// leads to the generic error popup.
				if (jsonResponse==null) {
					jsonResponse = new JSONObject();
				}
				try {
					handleBalanceResponse(jsonResponse);
				} catch (JSONException e) {
					MessagePopup.popupErrorMessage(getActivity(),"Unable to parse response.  Please check your data connection and try again in a few minutes.");
				}
			}
		});
		jTask.execute();
	}

	
	/**
	 * Any status other than OK is an error. Code ERR7886 must carry an error text of exactly two
	 * space-separated words, the second being the number to dial. Splitting on single spaces means
	 * "a  b" with a double space yields three parts and shows the validation failure popup.
	 */
	protected void handleBalanceResponse(JSONObject jsonResponse) throws JSONException {
		String status = jsonResponse.optString("status","ERROR");
		if(!"OK".equals(status)) {
			String code = jsonResponse.optString("code");
			if("ERR7886".equals(code)) {
				String errorString = jsonResponse.optString("error");
				errorString = errorString.trim();
				final String[] errorParts = errorString.split(" ");
				if(errorParts.length!=2) {
					MessagePopup.popupErrorMessage(getActivity(),"We were unable to validate your number at this time.");
					return;
				}
				lastCallNumber = errorParts[1];
				MessagePopup.popupOkCancelMessage("Please validate your mobile number", "OK", "Cancel", getActivity(),
						"A brief phone call is required to verify your mobile number.  The call costs nothing, lasts "
						+"around 5 seconds and requires no interaction from you.",
						new MessagePopup.DialogActivatedListener() {
							@Override
							public void dialogActivated() {
								// Confirms the current field text as the number to restore if a
								// later dialog is cancelled.
								etUserCLI.setTag(etUserCLI.getText().toString());
								Log.d("WEPAYYOU","CHF - popup call pressed");
								if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE)
										!= PackageManager.PERMISSION_GRANTED) {
									Log.d("WEPAYYOU","CHF - popup requestPermissions");
									// Request code 2 matches the case in
									// onRequestPermissionsResult, which dials lastCallNumber once
									// permission is granted.
									requestPermissions(new String[] {Manifest.permission.CALL_PHONE}, 2);
								}
								else
								{
									Log.d("WEPAYYOU","CHF - dial:"+errorParts[1]);
						            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + errorParts[1]));
						            startActivity(intent); 
								}
							}
						}, new MessagePopup.DialogCancelledListener() {
							@Override
							public void dialogCancelled() {
								// Puts back the last confirmed number, undoing unsaved edits in
								// the field.
								Object oldEtUserCLI = etUserCLI.getTag();
								if(null != oldEtUserCLI)
									etUserCLI.setText((String)oldEtUserCLI);
							}
						});
				return;
			}
			MessagePopup.popupErrorMessage(getActivity(),"Unable to update stats.  Please try again in a few minutes.");
			return;
		}
		// On success only the first row is used, and missing fields default to "0". Savings arrive
		// in pence and are stored in pounds. The panel is then redrawn from the database rather
		// than from the reply.
		JSONArray responseRows = jsonResponse.optJSONArray("response");
		if(responseRows==null) {
			return;
		}
		// Only the first row of the response is used.
		JSONObject thisRow = responseRows.optJSONObject(0);
		if(thisRow==null) {
			return;
		}
		mDbHelper.open();
		mDbHelper.userDataUpdate("callsTotal", thisRow.optString("calls","0"));
		mDbHelper.userDataUpdate("durationTotal", thisRow.optString("duration","0"));
		mDbHelper.userDataUpdate("savingsTotal", Validator.convertToPoundsFromPence(thisRow.optString("savings","0")));
		mDbHelper.close();
		fillStatsPanelData();
	}


	@Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		Log.d("WEPAYYOU","CHF - onRequestPermissionsResult");
        // Only request code 2 is handled; a denial just logs, so no call is placed.
        switch (requestCode) {
        case 2: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.d("WEPAYYOU","CHF - permission granted: "+lastCallNumber);
				if(!lastCallNumber.isEmpty())
					startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + lastCallNumber)));
            } else {
            	if(shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
    				Log.d("WEPAYYOU","CHF - showShowRequestPermissionsRationale");
            		
            	}
            }
            return;
        }
    }
    }


	@SuppressLint("InflateParams")
	private void fillData() {
		mDbHelper.open();
		calls = mDbHelper.fetchAllRecentCalls();
		mDbHelper.close();

		try {
			if (getListView().getHeaderViewsCount() == 0) {
				View rowLayout = getActivity().getLayoutInflater().inflate(R.layout.recents_header, null); 
				getListView().addHeaderView(rowLayout, null, false);			
			}
		}
		catch (IllegalStateException ise) {
			// Ignore
		}
		setListAdapter(new CallHistoryAdapter (getActivity(),R.layout.recents_row,calls));		
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.recent, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Clear asks for confirmation before deleting every recent call.
		if (id == R.id.action_clear) {
			promptClear();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	public void promptClear() {
		AlertDialog.Builder dialogConfirm = new AlertDialog.Builder(getActivity());
		dialogConfirm.setTitle("Permanently clear the recent calls list?");

		dialogConfirm.setNegativeButton("Cancel", null);
		dialogConfirm.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Deletes all rows, then rebuilds the list so the adapter no longer holds removed
				// entries.
				mDbHelper.open();
				mDbHelper.deleteAllRecentCalls();
				mDbHelper.close();

				fillData();
			}
		});
		dialogConfirm.show();
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, DELETE_ID, 0, R.string.menu_rcdelete);
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try
		{
			switch(item.getItemId()) {
			case DELETE_ID:
				// The adapter row id is used as the index into calls. Any failure, such as a bad
				// cast, an out-of-range index or a non-numeric _id, returns false without
				// deleting.
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				long recentId=Long.valueOf(calls.get((int) info.id).get("_id"));
				mDbHelper.open();
				mDbHelper.deleteRecentCall(recentId);
				mDbHelper.close();
				fillData();
				return true;
			}		
		}
		catch(Exception ex){
			return false;
		}
		return super.onContextItemSelected(item);
	}

	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) 
	{
		try {
			// List positions count the header row, so with one header position 1 maps to calls[0].
			// The row's _id is passed to CallSummary as a long extra. Failures are only logged.
			long recentId = Long.valueOf(calls.get(position-(getListView().getHeaderViewsCount())).get("_id"));
			Intent i = new Intent(getActivity(), CallSummary.class);
			i.putExtra("_id", recentId);
			startActivity(i);
		}
		catch(Exception exc) {
			Log.d("WEPAYYOU","Call history list click failed with message "+exc.getMessage());
		}
	}
}
