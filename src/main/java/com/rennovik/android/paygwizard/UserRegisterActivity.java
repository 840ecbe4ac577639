/*
 * Collects a new user's name, email, password and phone number, checks them locally and sends a
 * createPrepayUser request through JSONTask. The Join button calls doJoin, which runs
 * validateTheForm first and stops with an error popup at the first failing field. Otherwise doJoin
 * builds the parameter map and starts the task. The task's listener passes the reply to
 * handleRegisterResponse, which shows either a success popup that closes the activity when
 * dismissed or the server's error text.
 */
package com.rennovik.android.paygwizard;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.rennovik.android.paygwizard.utilities.Constants;
import com.rennovik.android.paygwizard.utilities.JSONTask;
import com.rennovik.android.paygwizard.utilities.JSONTaskListener;
import com.rennovik.android.paygwizard.utilities.MessagePopup;
import com.rennovik.android.paygwizard.utilities.Validator;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Activity to manage the registration of new Wizard users.
 */
public class UserRegisterActivity extends AppCompatActivity {
	
	private ProgressDialog progressDialog;
	private EditText etFirstName, etLastName, etEmail, etEmailConfirm, etPassword, etPasswordConfirm, etPhone;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_register);
		etFirstName = (EditText) findViewById(R.id.etFirstName);
		etLastName = (EditText) findViewById(R.id.etLastName);
		etEmail = (EditText) findViewById(R.id.etEmail);
		etEmailConfirm = (EditText) findViewById(R.id.etEmailConfirm);
		etPassword = (EditText) findViewById(R.id.etPassword);
		etPasswordConfirm = (EditText) findViewById(R.id.etPasswordConfirm);
		etPhone = (EditText) findViewById(R.id.etPhone);
		((Button) findViewById(R.id.btnJoin)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doJoin();
			}								
		});
	}
	
	/*
	 * Method to validate the entered form and then perform a registration
	 */
	protected void doJoin() {
		String validation = validateTheForm();
		// validateTheForm returns an empty string when all checks pass, and null is treated the
		// same way; any other text is shown to the user and no request is sent.
		if ( (validation != null) && !(validation.isEmpty()) ) {
			MessagePopup.popupErrorMessage(this, validation);
			return;
		}
		// Keys are ordered ignoring case, so two keys that differ only in case would collapse into
		// one entry.
		TreeMap<String,String> paramMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		paramMap.put("method", "createPrepayUser");
		paramMap.put("identifier", Constants.getPhoneID(this)); 
		
		paramMap.put("firstName", etFirstName.getText().toString().trim());
		paramMap.put("lastName", etLastName.getText().toString().trim());
		paramMap.put("email", etEmail.getText().toString().trim());
		// Trimmed like the other fields, so leading or trailing spaces typed in the password are
		// not sent.
		paramMap.put("password", etPassword.getText().toString().trim());
		paramMap.put("phone", etPhone.getText().toString().trim());
		
		// The address fields are not on this form; these constant values go with every request.
		paramMap.put("addressLine1", "1 Example Street");
		paramMap.put("town", "Sampletown");
		paramMap.put("postcode", "AA11AA");
		paramMap.put("countryCode", "GB");
		JSONTask apiRequest = new JSONTask(this, progressDialog,
				"", paramMap);
		apiRequest.setTaskListener(new JSONTaskListener() {
			@Override
			public void onResponseReceived(JSONObject result) {
				// A missing reply becomes an empty object, so handleRegisterResponse reads the
				// status as "ERROR" and shows its blank-response message instead of failing on
				// null.
				if (result == null) {
					result = new JSONObject();
				}
				try {
					handleRegisterResponse(result);
				} catch (JSONException e) {
					MessagePopup.popupErrorMessage(etEmail.getContext(), 
							"Unable to parse response.  Please check your data connection and try again in a few minutes.");
				}
			}
		});
		apiRequest.execute();
		
	}
	
	/*
	 * Processes the registration response, showing a success message
	 * or any error that has been returned (or a generated one)
	 */
	protected void handleRegisterResponse(JSONObject result) throws JSONException {
		// Any status other than exactly "OK", including an absent one, is treated as a failure.
		String status = result.optString("status", "ERROR");
		if ("OK".equals(status)) {
			MessagePopup.popupSuccessMessage(etEmail.getContext(), 
					"You will need to validate your email before you can use your Wizard Account.  " +
					"Please check your email account for a verification email to complete your registration." +
					"", new MessagePopup.DialogCancelledListener() {
				@Override
				public void dialogCancelled() {
					// The activity closes only after the user dismisses the success popup.
					finish();
				}
			});
		} else {
			// The server's own error text is shown when present; otherwise a generic connection
			// message is used.
			String err = result.optString("error", "A blank response was received.  Please check your data connection or try again later.");
			MessagePopup.popupErrorMessage(etEmail.getContext(), 
					err);
		}
	}
	
	/*
	 * Validates the registration form, returning an error message
	 * or an empty string when everything is valid
	 */
	protected String validateTheForm() {
		// Checks run in order and return at the first failure, moving focus to the field at fault;
		// for example, an empty last name together with a bad email reports only the last name.
		if (etFirstName.getText().toString().trim().length()==0) {
			etFirstName.requestFocus();
			return "Please enter a first name.";
			
		} else if (etLastName.getText().toString().trim().length()==0) {
			etLastName.requestFocus();
			return "Please enter a last name.";
			
		} else if (!Validator.isValidEmail(etEmail.getText().toString().trim())) {
			etEmail.requestFocus();
			return "Please enter a valid email address.";
			
		} else if (!etEmail.getText().toString().trim().equals(
				etEmailConfirm.getText().toString().trim())) {
			etEmailConfirm.requestFocus();
			return "Please confirm your email address.";
			
		} else if (etPassword.getText().toString().length()==0) {
			etPassword.requestFocus();
			return "Please enter a password.";
			
		} else if (!Validator.isValidMinimumLength(etPassword.getText().toString(), Validator.PasswordLengthMinimum)) {
			etPassword.requestFocus();
			return "Your password is too short.";
			
		} else if (!etPassword.getText().toString().trim().equals(
				etPasswordConfirm.getText().toString().trim())) {
			etPasswordConfirm.requestFocus();
			return "Your passwords do not match.";

		} else {
			// The phone number is trimmed once and must then pass the minimum and maximum length
			// checks, the format check and the 07 prefix check, in that order; for example, a
			// well-formed number that does not start with 07 fails only at the last step.
			String phone = etPhone.getText().toString().trim();			
			if (phone.length()==0) {
				etPhone.requestFocus();
				return "Please enter a phone number.";
				
			} else if (!Validator.isValidMinimumLength(phone, Validator.PhoneLengthMinimum)) {
					etPhone.requestFocus();
					return "Your phone number is too short.";
			} else if (!Validator.isValidMaximumLength(phone, Validator.PhoneLengthMaximum)) {
					etPhone.requestFocus();
					return "Your phone number is too long.";
			} else if (!Validator.isValidPhone(phone)) {
				etPhone.requestFocus();
				return "Please provide a valid phone number.";
			} else if (!Validator.isValidUKMobile(phone)) {
				etPhone.requestFocus();
				return "Phone number must begin 07";
			} 	
		}
		
		// An empty string tells doJoin that the form is valid.
		return "";
	}

}
