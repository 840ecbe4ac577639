/*
 * Shows an info screen with a tutorial button, a list header holding a link and a share button,
 * and a list of other apps kept in the local database. onCreate loads the stored apps and binds
 * them at once. updateOtherAppsList then asks the server for a fresh list when the saved
 * "lastUpdatedApps" time is missing or older than 7 days. handleAppsResponse replaces the stored
 * apps, records the time and calls updateOtherAppsList again, which re-reads the table and rebinds
 * the adapter. otherApps is always the same list the current adapter shows, so item clicks map to
 * the right entry.
 */
package com.rennovik.android.paygwizard;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.rennovik.android.paygwizard.utilities.Constants;
import com.rennovik.android.paygwizard.utilities.JSONTask;
import com.rennovik.android.paygwizard.utilities.JSONTaskListener;
import com.rennovik.android.paygwizard.utilities.MessagePopup;
import com.rennovik.android.paygwizard.utilities.OtherAppsAdapter;
import com.rennovik.android.paygwizard.utilities.Validator;
import com.rennovik.android.paygwizard.utilities.WizardDbAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoActivity extends AppCompatActivity {

    private ListView lvApps;
    private TextView tvListLabel;
    private ProgressDialog progressDialog;
    /**
     * Opened and closed around each use rather than held open for the activity's lifetime.
     */
    private WizardDbAdapter mDbHelper;

    private ArrayList<HashMap<String, String>> otherApps;

    /**
     * The suppression covers inflating the header with a null parent, since a list header has no
     * parent when it is inflated.
     */
    @SuppressLint("InflateParams")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_info);

        // Open database
        mDbHelper = new WizardDbAdapter(this);
        // Reading the stored apps first lets the list appear right away, before any server
        // response.
        mDbHelper.open();
        // This list feeds the click handler; updateOtherAppsList replaces it with each newly read list.
        this.otherApps = mDbHelper.appsFetch();
        mDbHelper.close();

        // Button listeners
        ((Button)this.findViewById(R.id.btnTutorial)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(InfoActivity.this, TutorialActivity.class);
                        intent.putExtra("fromPage", "info");
                        startActivity(intent);
                    }
                }
        );

        // Establish header
        View header = getLayoutInflater().inflate(R.layout.apps_header, null);
        // The label starts hidden; updateOtherAppsList shows it once at least one app is stored.
        this.tvListLabel = (TextView) header.findViewById(R.id.tvOtherAppsListLabel);
        this.tvListLabel.setVisibility(View.GONE);
        TextView tvLink = (TextView) header.findViewById(R.id.tvLink);
        // LinkMovementMethod makes links inside the header text clickable.
        tvLink.setMovementMethod(LinkMovementMethod.getInstance());
        ((Button)header.findViewById(R.id.btnShare)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A plain-text share goes through a chooser, so the user picks which app
                        // sends the message.
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT,
                                "I've saved money on calls using the PAYG Wizard.  Check it out: http://www.helpdesk.example/dialler"
                        );

                        startActivity(Intent.createChooser(sendIntent, "Share via..."));
                    }
                }
        );

        // Other apps list
        this.lvApps = (ListView) this.findViewById(R.id.lvOtherApps);
        // The header takes list position 0, which shifts every app entry down by one.
        this.lvApps.addHeaderView(header);
        this.lvApps.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                        // List entries start at pos 1 and map to otherApps.get(pos-1). A tap on
                        // the header calls get(-1), which throws and is only logged. A missing
                        // "destination" or no app able to open the URL is logged the same way.
                        try {
                            // Open selected app store URL
                            HashMap<String, String> appDetails = otherApps.get(pos-1);
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(appDetails.get("destination")));
                            startActivity(i);
                        } catch (Exception e) {
                            // Error
                            Log.d("WEPAYYOU","List click failed at " + pos + " with message " + e.getMessage());
                        }
                    }
                }
        );
        OtherAppsAdapter otherAppsAdapter = new OtherAppsAdapter(
                this,
                R.layout.apps_row,
                this.otherApps
        );
        this.lvApps.setAdapter(otherAppsAdapter);

        this.updateOtherAppsList();
    }

    /**
     * The server call is asynchronous, so the re-read below runs at once with what the database
     * already holds. The new list appears only when handleAppsResponse calls this method again. On
     * that second call the timestamp has just been written, so if Validator counts it as recent,
     * no further request is made.
     */
    private void updateOtherAppsList() {
        // Fetch other app details if not fetched for 7 days
        mDbHelper.open();
        String lastUpdateString = mDbHelper.applicationSettingFetch("lastUpdatedApps");
        mDbHelper.close();
        // Update only if over 7 days old
        if (lastUpdateString == null || Validator.isOlderThanDays(lastUpdateString, 7)) {
            TreeMap<String, String> parameters = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            parameters.put("method", "wizardAppsGet");
            parameters.put("companyID", "1");
            parameters.put("platform", "android");
            parameters.put("lastChecked", "0");
            parameters.put("identifier", Constants.getPhoneID(this));

            JSONTask apiRequest = new JSONTask(this, this.progressDialog, "", parameters);
            apiRequest.setTaskListener(new JSONTaskListener() {

                @Override
                public void onResponseReceived(JSONObject result) {
                    // A null result becomes an empty object, so handleAppsResponse takes its error
                    // branch and shows the default message.
                    if (result == null) {
                        result = new JSONObject();
                    }
                    // Start JSON parsing
                    try {
                        handleAppsResponse(result);
                    } catch (JSONException e) {
                        // Error from response
                        MessagePopup.popupErrorMessage(
                                lvApps.getContext(),
                                "Unable to parse response.  Please check your data connection and try again in a few minutes."
                        );
                    }
                }
            });

            apiRequest.execute();
        }

        // Re-fetch apps
        mDbHelper.open();
        ArrayList<HashMap<String, String>> appList = mDbHelper.appsFetch();
        mDbHelper.close();
        this.otherApps = appList;

        OtherAppsAdapter otherAppsAdapter = new OtherAppsAdapter(this, R.layout.apps_row, appList);
        this.lvApps.setAdapter(otherAppsAdapter);

        // An empty list leaves the label hidden; this method never hides it again once shown.
        if (appList.size() > 0) {
            // Show label
            this.tvListLabel.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Only status "OK" changes the database. All stored apps are removed first, so entries under
     * "update" can go through the same appAdd call as those under "add". If both arrays are
     * missing, no apps are added, yet the timestamp is still written.
     */
    protected void handleAppsResponse(JSONObject result) throws JSONException {
        if ("OK".equals(result.optString("status", "ERROR"))) {
            mDbHelper.open();

            // Clear all current entries
            mDbHelper.appsRemoveAll();

            // Add supplied apps
            result = result.optJSONObject("response");
            JSONArray addApps = result.optJSONArray("add");
            if (addApps != null) {
                for (int k=0; k<addApps.length(); k++) {
                    JSONObject app = addApps.optJSONObject(k);
                    mDbHelper.appAdd(app.optString("name"), app.optString("iconPath"), app.optString("appStoreURL"));
                }
            }

            JSONArray updateApps = result.optJSONArray("update");
            if (updateApps != null) {
                for (int k=0; k<updateApps.length(); k++) {
                    JSONObject app = updateApps.optJSONObject(k);
                    mDbHelper.appAdd(app.optString("name"), app.optString("iconPath"), app.optString("appStoreURL"));
                }
            }

            // Update last updated date
            mDbHelper.applicationSettingSet("lastUpdatedApps", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date()));
            // The time is written as "yyyy-MM-dd HH:mm:ss" in the ENGLISH locale, so its text has
            // one fixed form for the later 7-day check.
            mDbHelper.close();

            // Refresh list content
            this.updateOtherAppsList();
        } else {
            // ERROR
            String error = result.optString("error", "Unable to parse response.  Please check your data connection and try again in a few minutes." );
            // Shows the server's "error" text when present, otherwise the generic parse message.
            MessagePopup.popupErrorMessage(this.lvApps.getContext(), error);
        }
    }

}
