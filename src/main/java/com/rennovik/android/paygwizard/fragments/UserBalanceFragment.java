/*
 * Shows the stored phone number (CLI) and balance from the local database. The user can edit the
 * number, log out, or open the top-up page, and the balance is refreshed from the server when the
 * page becomes visible. onCreateView reads the user row into userData, and userData is re-read
 * after each database write. If the page becomes visible before the view exists, a flag defers the
 * refresh to onResume. Hiding the page clears that flag, dismisses the progress dialog and cancels
 * the request.
 */
package com.rennovik.android.paygwizard.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennovik.android.paygwizard.MainActivity;
import com.rennovik.android.paygwizard.R;
import com.rennovik.android.paygwizard.utilities.Constants;
import com.rennovik.android.paygwizard.utilities.JSONTask;
import com.rennovik.android.paygwizard.utilities.JSONTaskListener;
import com.rennovik.android.paygwizard.utilities.MessagePopup;
import com.rennovik.android.paygwizard.utilities.Validator;
import com.rennovik.android.paygwizard.utilities.WizardDbAdapter;

import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserBalanceFragment extends Fragment {
	/**
	 * Opened and closed around each individual use rather than held open.
	 */
	private WizardDbAdapter mDbHelper;
	/**
	 * Snapshot of the user row, keyed by names such as "userCLI", "balanceTotal" and "userId". It
	 * is replaced after every database write so the views match the stored values.
	 */
	private HashMap<String,String> userData;
	private ProgressDialog progressDialog;
	private TextView tvUserCLI,tvBalance;
	private LinearLayout llEditCLI;
	private EditText etEditCLI;
	private JSONTask jTask;
	/**
	 * Set when the page becomes visible before onCreateView has run. onResume then starts the
	 * refresh and clears it.
	 */
	private boolean startUpdatingBalancesOnResume;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Log.d("WEPAYYOU","UserBalanceFragment onCreateView called");
		View v = inflater.inflate(R.layout.fragment_balance, container, false);
	    	    
	    //pre-fill with user data if available
	    mDbHelper = new WizardDbAdapter(getActivity());
		mDbHelper.open();
		userData = mDbHelper.userDataFetchAll();
		mDbHelper.close();
		
		llEditCLI = (LinearLayout) v.findViewById(R.id.llEditCLI);
		etEditCLI = (EditText) v.findViewById(R.id.etEditUserCLI);
		
		//Set up the edit number box
		Button btnUpdateCLI = (Button) v.findViewById(R.id.btnUpdateCLI);
		btnUpdateCLI.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An invalid number shows a popup and nothing is saved.
				if (!Validator.isValidContactNumber(etEditCLI.getText().toString())) {
					MessagePopup.popupErrorMessage(getActivity(), "Please enter a valid UK phone number.");
					return;
				}
				mDbHelper.open();				
				// The update is saved and userData re-read before hideCLIEditBox, because that
				// method redraws the number from userData. The balance is then refreshed for the
				// new number.
				mDbHelper.userDataUpdate("userCLI", etEditCLI.getText().toString());
				userData = mDbHelper.userDataFetchAll();
				mDbHelper.close();
				hideCLIEditBox();
				updateBalances();
			}
		});

		
		tvUserCLI = (TextView) v.findViewById(R.id.tvUserCLI);
		// Shows placeholder text when no number is stored.
		tvUserCLI.setText(userData.containsKey("userCLI") ? userData.get("userCLI") : "No number provided.");
		
		tvUserCLI.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCLIEditBox();
			}
		});
		
		tvBalance = (TextView) v.findViewById(R.id.tvUserBalance);
		// The cached balance is shown as stored, after a pound sign. Fresh values in
		// handleBalanceResponse also pass through Validator.convertToPounds.
		tvBalance.setText("\u00A3"+(userData.containsKey("balanceTotal") ? userData.get("balanceTotal") : "0.00"));		
		
		Button btnLogOut = (Button) v.findViewById(R.id.btnLogOut);
		btnLogOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Remove the user data row from the DB
				mDbHelper.open();
				// Deletes the stored user row, then asks MainActivity to reload the tabs. The host
				// must be a MainActivity for the cast to succeed.
				mDbHelper.userDataRemove();
				mDbHelper.close();
				
				//Refresh this tab
				MainActivity mainActivity = (MainActivity) getActivity();
				mainActivity.reloadTabContent();
			}
		});
		
		Button btnTopUp = (Button) v.findViewById(R.id.btnTopUp);
		btnTopUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the top-up address in whatever app handles ACTION_VIEW for it.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.getTopupURL()));
			     startActivity(i);
			}
		});
		return v;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
    	Log.d("WEPAYYOU","UserBalanceFragment annouced visible hint as "+(isVisibleToUser?"true":"false"));
		
		if (isVisibleToUser) {
			//fragment visible
            if (userData==null) {
            	// A null userData means onCreateView has not run yet, so the refresh waits for
            	// onResume.
            	startUpdatingBalancesOnResume = true;	//will be done on resume
            	return;
            }
			updateBalances();
		} else {
			//fragment not visible
			startUpdatingBalancesOnResume = false;
			
			//Cancel any existing work for safety
			if (progressDialog!=null) {
				if (progressDialog.isShowing()) progressDialog.dismiss();				
			}
			// Stops a pending balance request once the page is hidden.
			if (jTask!=null) jTask.cancel(true);
		}
	}
	
	protected void showCLIEditBox() {
		// Seeds the edit box with the text currently shown, which may be the "No number provided."
		// placeholder.
		etEditCLI.setText(tvUserCLI.getText().toString());
		etEditCLI.requestFocus();
		((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(etEditCLI, InputMethodManager.SHOW_IMPLICIT);
		llEditCLI.setVisibility(View.VISIBLE);
		tvUserCLI.setVisibility(View.GONE);
	}

	protected void hideCLIEditBox() {
		// Redraws from userData, so callers must re-read userData first to show a newly saved
		// number.
		tvUserCLI.setText(userData.get("userCLI"));
		tvUserCLI.setVisibility(View.VISIBLE);
		tvUserCLI.requestFocus();
		((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(etEditCLI.getWindowToken(), 0);
		llEditCLI.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if (startUpdatingBalancesOnResume) {
			updateBalances();
			startUpdatingBalancesOnResume = false;			
		}
	}
	
	/**
	 * Updates the on-screen balance & CLI with the latest CLI/balance for this user.
	 * Called on resume (if was requested earlier on 'visible') & when the balance tab is visible
	 */
	private void updateBalances() {
		//fetch updated balance data from the API
		//If an error response then display popup & retain currently cached details
		//If no error then update the cached user details and update tvBalance's text field with the new value

        TreeMap<String, String> params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

        // Requests the user's history along with totals in pounds and the current balance,
        // identified by the phone ID and the stored "userId".
        params.put("method", "prepayHistoryGet");
        params.put("identifier", Constants.getPhoneID(getActivity()));
        params.put("returnTotalsInPounds", "1");
        params.put("returnBalance", "1");
        params.put("userID", userData.get("userId"));
        
        // A new dialog and task replace the previous ones on each refresh.
        progressDialog = new ProgressDialog(getActivity());
        jTask = new JSONTask(getActivity(),
        		progressDialog,
        		"",	//default url
        		params,
        		"Updating balance...");
        jTask.setTaskListener(new JSONTaskListener() {
			
			@Override
			public void onResponseReceived(JSONObject response) {
				// A null response becomes an empty object, so the status defaults to "ERROR". The
				// generic popup is shown and the cached balance stays on screen.
				if (response==null) response = new JSONObject();	//in case it goes wrong.
				
				try {
					handleBalanceResponse(response);
				} catch (JSONException e) {
					MessagePopup.popupErrorMessage(getActivity(), "Unable to parse response.  Please check your data connection and try again in a few minutes.");
				}
			}
		});
        jTask.execute();
	}

	protected void handleBalanceResponse(JSONObject response) throws JSONException {
		String status = response.optString("status","ERROR");
		// On failure, neither the database nor the views are changed.
		if (!"OK".equals(status)) {
			MessagePopup.popupErrorMessage(getActivity(), "Unable to update balance.  Please check your data connection and try again.");
			return;
		}
		
		JSONObject resp = response.optJSONObject("response");
		
		mDbHelper.open();
		// Stores "0.00" when the response has no "currentBalance".
		mDbHelper.userDataUpdate("balanceTotal", resp.optString("currentBalance","0.00"));
		userData = mDbHelper.userDataFetchAll();
		mDbHelper.close();
		
		tvUserCLI.setText(userData.containsKey("userCLI") ? userData.get("userCLI") : "No number provided.");
		tvBalance.setText("\u00A3"+Validator.convertToPounds(userData.containsKey("balanceTotal") ? userData.get("balanceTotal") : "0.00"));
	}
	
}
