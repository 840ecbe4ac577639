/*
 * Recovers a forgotten password in two stages, driven by clicks. The reset button sends the
 * trimmed email to resetPassword, which posts a reset request through JSONTask.
 * handleResetResponse then either confirms and closes the screen or offers to list the users known
 * on this device. Accepting calls fetchUsernames, whose handler either swaps the email form for a
 * list of usernames, each of which re-enters resetPassword when tapped, or falls back to
 * startEmailTask, which opens a pre-filled email. The list footer reaches startEmailTask directly.
 */
package com.rennovik.android.paygwizard;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rennovik.android.paygwizard.utilities.Constants;
import com.rennovik.android.paygwizard.utilities.JSONTask;
import com.rennovik.android.paygwizard.utilities.JSONTaskListener;
import com.rennovik.android.paygwizard.utilities.MessagePopup;
import com.rennovik.android.paygwizard.utilities.Validator;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgottenPasswordActivity extends AppCompatActivity {

    /**
     * Filled, and given its click listener, only by showUsernames.
     */
    private ListView lvUsers;
    /**
     * llEmailList and llEmailForm are shown one at a time: onCreate starts on the form, and
     * showUsernames swaps to the list.
     */
    private LinearLayout llEmailList;
    private LinearLayout llEmailForm;
    private EditText etEmail;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_forgotten_password);

        this.lvUsers = (ListView) this.findViewById(R.id.lvUsernames);
        this.llEmailList = (LinearLayout) this.findViewById(R.id.llEmailList);
        this.llEmailList.setVisibility(View.GONE);

        this.llEmailForm = (LinearLayout) this.findViewById(R.id.llEmailForm);
        this.llEmailForm.setVisibility(View.VISIBLE);

        this.etEmail = (EditText) this.findViewById(R.id.etEmail);

        ((Button)this.findViewById(R.id.btnReset)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset password
                resetPassword(etEmail.getText().toString().trim());
            }
        });

        ((TextView)this.findViewById(R.id.tvListFooter)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start email task
                startEmailTask();
            }
        });
    }

    /**
     * Validation comes before any network call, so an invalid address only shows an error popup
     * and returns. For a valid one it posts the method, the phone identifier and the email. The
     * outcome arrives later in the listener, so this method returns before the result is known.
     */
    protected void resetPassword(String email) {

        if (!Validator.isValidEmail(email)) {
            // Email not valid, return error and don't continue
            MessagePopup.popupErrorMessage(this.etEmail.getContext(), "Please enter a valid email address.");
            return;
        }

        // Valid email, attempt to reset password
        TreeMap<String, String> parameters = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // Keys in this map are ordered ignoring case, and keys that differ only in case would
        // merge into one entry.
        parameters.put("method", "prepayUserPasswordResetRequest");
        parameters.put("identifier", Constants.getPhoneID(this.etEmail.getContext()));
        parameters.put("email", email);

        JSONTask apiRequest = new JSONTask(this.etEmail.getContext(), this.progressDialog, "", parameters);
        apiRequest.setTaskListener(new JSONTaskListener() {

            @Override
            public void onResponseReceived(JSONObject result) {
                // A null result is replaced by an empty object so handleResetResponse still runs.
                // optString then returns its default "ERROR", and the user is offered the username
                // list instead of a crash.
                if (result == null) {
                    result = new JSONObject();
                }
                // A JSONException from the handler is shown as a generic parse error rather than
                // escaping the listener.
                try {
                    handleResetResponse(result);
                } catch (JSONException e) {
                    // Error from response
                    MessagePopup.popupErrorMessage(etEmail.getContext(), "Unable to parse response.  Please check your data " +
                                    "connection and try again in a few minutes."
                    );
                }
            }
        });

        apiRequest.execute();
    }

    /**
     * Only a status of exactly "OK" counts as success. A missing status defaults to "ERROR", and
     * that or any other value, such as "WARNING", takes the failure branch. Dismissing the success
     * popup finishes the activity, which ends the flow.
     */
    protected void handleResetResponse(JSONObject result) throws JSONException {
        if ("OK".equals(result.optString("status", "ERROR"))) {

            // Reset successful
            MessagePopup.popupSuccessMessage(etEmail.getContext(),
                    "A password reset email has been sent to the address supplied.  Please follow the instructions in your email to reset your password.",
                    new MessagePopup.DialogCancelledListener() {
                        @Override
                        public void dialogCancelled() {
                            finish();
                        }
                    }
            );
        } else {

            // Reset unsuccessful
            MessagePopup.popupOkCancelMessage(
                    "Forgotten Password",
                    "List All Users",
                    "Cancel",
                    etEmail.getContext(),
                    "There were no users found matching the supplied email address.  Would you like" +
                            " to list all users who have previously logged onto this device?",
                    new MessagePopup.DialogActivatedListener() {
                        // Only the positive button leads to the user lookup; no action is passed
                        // for cancel.
                        @Override
                        public void dialogActivated() {
                            fetchUsernames();
                        }
                    },
                    null
            );
        }
    }

    /**
     * Asks the server for the users who logged in with this device's identifier. Like
     * resetPassword, it returns at once, and the result is processed by handleFetchUsersResponse
     * when the response arrives.
     */
    protected void fetchUsernames() {
        // Fetch username list
        TreeMap<String, String> parameters = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        parameters.put("method", "prepayPhoneUserList");
        parameters.put("identifier", Constants.getPhoneID(this.etEmail.getContext()));

        JSONTask apiRequest = new JSONTask(this.etEmail.getContext(), this.progressDialog, "", parameters);
        apiRequest.setTaskListener(new JSONTaskListener() {

            @Override
            public void onResponseReceived(JSONObject result) {
                // Same null guard as in resetPassword. An empty object has no status, so it
                // reaches the last branch of handleFetchUsersResponse and shows its default
                // message.
                if (result == null) {
                    result = new JSONObject();
                }
                try {
                    handleFetchUsersResponse(result);
                } catch (JSONException e) {
                    // Error from response
                    MessagePopup.popupErrorMessage(etEmail.getContext(), "Unable to parse response.  Please check your data " +
                                    "connection and try again in a few minutes."
                    );
                }
            }
        });

        apiRequest.execute();
    }

    /**
     * There are three outcomes by status. "OK" shows the usernames. "WARNING" means the call
     * worked but found nobody, and leads to the email fallback once the popup is dismissed.
     * Anything else shows the server's "error" text, or a default when there is none.
     */
    protected void handleFetchUsersResponse(JSONObject result) throws JSONException {
        String status = result.optString("status", "ERROR");
        if ("OK".equals(status)) {

            // Completed successfully, show results
            JSONArray usernameArray = result.optJSONObject("response").optJSONArray("results");
            // The code expects a "response" object here; a missing "results" array inside it only
            // yields an empty list.
            ArrayList<String> usernameList = parseUsernames(usernameArray);
            showUsernames(usernameList);
        } else if ("WARNING".equals(status)) {

            // Completed but no results.  Start email task
            MessagePopup.popupSuccessMessage(
                    this.etEmail.getContext(),
                    "No previous users were found for this app.  We will try and send an email from your device.  Please enter your mobile number into the email.",
                    new MessagePopup.DialogCancelledListener() {
                        @Override
                        public void dialogCancelled() {
                            startEmailTask();
                        }
                    }
            );
        } else {
            // ERROR
            MessagePopup.popupErrorMessage(
                    this.etEmail.getContext(),
                    result.optString("error", "A blank response was returned.  Please check your data connection or try again later.")
            );
        }
    }

    /**
     * Builds the displayed list in array order. Null input gives an empty list, non-object entries
     * are skipped, and an object without "username" adds an empty string. Example:
     * [{"username":"a"}, 5, {}] gives ["a", ""].
     */
    private ArrayList<String> parseUsernames(JSONArray usernameArray) {
        ArrayList<String> usernames = new ArrayList<>();
        if (usernameArray == null) {
            return usernames;
        }

        for (int k=0; k<usernameArray.length(); k++) {
            JSONObject object = usernameArray.optJSONObject(k);
            if (object != null) {
                usernames.add(object.optString("username", ""));
            }
        }

        return usernames;
    }

    /**
     * Swaps the form for the list and builds a new adapter on each call, so a second call replaces
     * the previous list.
     */
    private void showUsernames(ArrayList<String> usernames) {

        // Display username list
        this.llEmailForm.setVisibility(View.GONE);
        this.llEmailList.setVisibility(View.VISIBLE);

        ArrayAdapter<String> usernameAdapter = new ArrayAdapter<String>(
                this.lvUsers.getContext(),
                R.layout.usernames_row,
                usernames
        );

        this.lvUsers.setAdapter(usernameAdapter);

        this.lvUsers.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                        // The tapped row's text is passed to resetPassword as the address, so it
                        // goes through the same email validation before any request is sent. The
                        // cast needs the row layout's root to be a TextView, which this
                        // ArrayAdapter constructor also requires.
                        resetPassword(((TextView)view).getText().toString());
                    }
                }
        );
    }

    /**
     * ACTION_SENDTO with a mailto URI limits the choice to apps that handle email, and the chooser
     * lets the user pick one. The body ends with blank lines where the user types the mobile
     * number that the WARNING popup asks for.
     */
    protected void startEmailTask() {
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto","support@helpdesk.example", null));
        i.putExtra(Intent.EXTRA_SUBJECT, "Forgotten Details - PAYG Wizard");
        i.putExtra(Intent.EXTRA_TEXT, "I have forgotten my password and do not know my " +
                "username.\n\nMy mobile number is:\n\n");
        startActivity(Intent.createChooser(i, "Send email..."));
    }

}
