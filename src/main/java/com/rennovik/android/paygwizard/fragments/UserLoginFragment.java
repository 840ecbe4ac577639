/*
 * Builds the login form of the Settings tab and wires its three buttons. Register and Forgotten
 * password each start their own activity, and Log in runs doLogin. doLogin checks the form with
 * validateTheForm, then sends a prepayUserLogin request through JSONTask. The answer comes back on
 * the main thread to handleLoginResponse, which stores the account with WizardDbAdapter and has
 * MainActivity reload its tabs. Each failure ends in an error popup.
 */
package com.rennovik.android.paygwizard.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.rennovik.android.paygwizard.ForgottenPasswordActivity;
import com.rennovik.android.paygwizard.MainActivity;
import com.rennovik.android.paygwizard.R;
import com.rennovik.android.paygwizard.UserRegisterActivity;
import com.rennovik.android.paygwizard.utilities.Constants;
import com.rennovik.android.paygwizard.utilities.JSONTask;
import com.rennovik.android.paygwizard.utilities.JSONTaskListener;
import com.rennovik.android.paygwizard.utilities.MessagePopup;
import com.rennovik.android.paygwizard.utilities.Validator;
import com.rennovik.android.paygwizard.utilities.WizardDbAdapter;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings tab while nobody is logged in: logs a user in, or opens Register or Forgotten password.
 */
public class UserLoginFragment extends Fragment {
	/**
	 * Never assigned here, so it stays null and JSONTask creates its own non-cancelable dialog for
	 * the "Logging in..." message.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Set in onCreateView and read by doLogin and validateTheForm, so both need the view to exist
	 * first.
	 */
	private EditText etEmail, etPassword;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("WEPAYYOU","UserLoginFragment onCreateView called");
		View v = inflater.inflate(R.layout.fragment_login, container, false);
		etEmail = (EditText) v.findViewById(R.id.etLoginEmail);
		etPassword = (EditText) v.findViewById(R.id.etLoginPassword);

		((Button) v.findViewById(R.id.btnLogIn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doLogin();
			}
		});
		((Button) v.findViewById(R.id.btnRegister)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(getActivity(), UserRegisterActivity.class));
			}
		});
		((Button) v.findViewById(R.id.btnForgotten)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(getActivity(), ForgottenPasswordActivity.class));
			}
		});
		return v;
	}

	/*
	 * Validates the form, then sends the login request
	 */
	protected void doLogin() {
		String validation = validateTheForm();
		if (!validation.isEmpty()) {
			MessagePopup.popupErrorMessage(getActivity(), validation);
			return;
		}
		// Keys compare ignoring case, so a later put of "Method" would replace "method" rather
		// than add a second entry.
		TreeMap<String,String> paramMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		paramMap.put("method", "prepayUserLogin");
		paramMap.put("identifier", Constants.getPhoneID(getActivity()));
		paramMap.put("username", etEmail.getText().toString().trim());
		// Email and password are both sent trimmed of surrounding spaces.
		paramMap.put("password", etPassword.getText().toString().trim());

		JSONTask jTask = new JSONTask(getActivity(), progressDialog, "", paramMap, "Logging in...");
		jTask.setTaskListener(new JSONTaskListener() {
			@Override
			public void onResponseReceived(JSONObject result) {
				// A null result becomes an empty object, which handleLoginResponse treats as a
				// failed status and reports with its blank-response message.
				if (result == null) {
					result = new JSONObject();
				}
				// JSONException comes from handleLoginResponse when an OK answer lacks the
				// response object or its userId or cli.
				try {
					handleLoginResponse(result);
				} catch (JSONException e) {
					MessagePopup.popupErrorMessage(getActivity(),
							"Unable to parse response.  Please check your data connection and try again in a few minutes.");
				}
			}
		});
		jTask.execute();
	}

	/*
	 * Stores the account on success and reloads the tabs, so Settings shows the balance
	 */
	protected void handleLoginResponse(JSONObject result) throws JSONException {
		// A missing status counts as "ERROR", and only an exact "OK" passes, so "ok" fails. The
		// server's error text is shown when present, else the blank-response message.
		if (!"OK".equals(result.optString("status", "ERROR"))) {
			MessagePopup.popupErrorMessage(getActivity(),
					result.optString("error", "A blank response was received.  Please check your data connection or try again later."));
			return;
		}
		JSONObject resp = result.getJSONObject("response");
		WizardDbAdapter mDbHelper = new WizardDbAdapter(getActivity());
		mDbHelper.open();
		// getString throws for a missing userId or cli before userDataSet runs, so nothing is
		// written. The other fields fall back to "0", "0" and "0.00".
		mDbHelper.userDataSet(resp.getString("userId"), resp.getString("cli"), resp.optString("accruedCurrent", "0"),
				resp.optString("accruedTotal", "0"), resp.optString("balance", "0.00"), "Y");
		mDbHelper.close();
		((MainActivity) getActivity()).reloadTabContent();
	}

	/*
	 * Returns an error message, or an empty string when the form is valid
	 */
	protected String validateTheForm() {
		// Checks run in order, and the first failure wins and moves focus to that field: email,
		// then empty password, then too-short password. The email is trimmed first, while the
		// password is checked as typed.
		if (!Validator.isValidEmail(etEmail.getText().toString().trim())) {
			etEmail.requestFocus();
			return "Please enter a valid email address.";
		} else if (etPassword.getText().toString().length()==0) {
			etPassword.requestFocus();
			return "Please enter a password.";
		} else if (!Validator.isValidMinimumLength(etPassword.getText().toString(), Validator.PasswordLengthMinimum)) {
			etPassword.requestFocus();
			return "Your password is too short.";
		}
		return "";
	}
}
