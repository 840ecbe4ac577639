/*
 * Shows one recent call, loaded from the database by the row id from the _id extra or from saved
 * state, and reloaded on each resume. Tapping the redial text or button sends a
 * getPrepayBillingPlan request for the original number through a JSONTask; an OK reply with at
 * least one result opens CallCostsActivity for result with the first one. If that screen asks for
 * log in, the saved tab becomes 3 and this screen finishes. A message handler follows the other
 * call screens: code 1 dials, asking for CALL_PHONE first when needed, and code 0 opens
 * AdActivity.
 */
package com.rennovik.android.paygwizard;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rennovik.android.paygwizard.utilities.Constants;
import com.rennovik.android.paygwizard.utilities.JSONTask;
import com.rennovik.android.paygwizard.utilities.JSONTaskListener;
import com.rennovik.android.paygwizard.utilities.MessagePopup;
import com.rennovik.android.paygwizard.utilities.Validator;
import com.rennovik.android.paygwizard.utilities.WizardDbAdapter;
import com.rennovik.android.paygwizard.utilities.WizardJSONAPI;

import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CallSummary activity displays the details of a recent call and handles a redial.
 * 
 */
public class CallSummary extends AppCompatActivity implements View.OnClickListener 
{
	private TextView tvOrigNum;
	private TextView tvFinalNum;
	private TextView tvStartTime;
	private TextView tvRedial;
	private ImageButton redialButton;
	/**
	 * Row id of the call shown; when it is null, displayData shows nothing.
	 */
	private Long mRowId;
	private WizardDbAdapter mDbHelper;
	private JSONTask jTask;
	private ProgressDialog progressDialog;
	/**
	 * Number waiting for the CALL_PHONE grant; empty means no call is pending.
	 */
	private String lastReceivedNumber = "";
	/**
	 * Application context, used as the context of the AdActivity intent.
	 */
	private Context mContext = null;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mContext = getApplicationContext();
		setContentView(R.layout.call_summary);
		mDbHelper = new WizardDbAdapter(this);
		tvOrigNum = (TextView) findViewById(R.id.OrigNum);
		tvFinalNum = (TextView) findViewById(R.id.FinalNum);
		tvStartTime = (TextView) findViewById(R.id.StartTime);
		tvRedial = (TextView) findViewById(R.id.redialText);
		redialButton = (ImageButton) findViewById(R.id.redialButton);

		// Both views share one click handler, which does not check which was tapped.
		tvRedial.setOnClickListener(this);
		redialButton.setOnClickListener(this);

		// Restore the call's row id when rotating screen.		
		mRowId = (savedInstanceState == null) ? null : savedInstanceState.getLong("_id");
		if (mRowId == null) 
		{
			Bundle extras = getIntent().getExtras();
			// Without extras the id stays null; with extras but no _id key it becomes 0.
			mRowId = extras != null ? extras.getLong("_id") : null;
		}
	}

	/**
	 * Runs from onResume, so the screen refreshes each time it comes back to the front. The
	 * original number is shown as stored, while the final number goes through
	 * Validator.censorNumber.
	 */
	private void displayData() 
	{
		if (mRowId != null)
		{
			mDbHelper.open();
			HashMap<String, String> call = mDbHelper.fetchRecentCall(mRowId);

			tvOrigNum.setText(call.get("orignum"));
			tvFinalNum.setText(Validator.censorNumber(call.get("finalnum")));
			tvStartTime.setText(call.get("startdt"));
			mDbHelper.close();						
		}
	}
	
	private void fetchCallCostsAndDisplay(String num)
	{		
		// A case-insensitive TreeMap keeps the parameters sorted by key regardless of letter case.
		TreeMap<String, String> params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		params.put("method", "getPrepayBillingPlan");
		params.put("identifier", Constants.getPhoneID(redialButton.getContext()));
		params.put("number", num);
		
		// The listener below receives the parsed reply, or null, which it handles first.
		jTask = new JSONTask(CallSummary.this, progressDialog, "", params, "Checking number...");
		jTask.setTaskListener(new JSONTaskListener() 
		{	
			@Override
			public void onResponseReceived(JSONObject response)
			{
				// A null reply becomes an empty object, so handleCostsResponse finds no status and
				// shows its default error.
				if (response == null)
					response = new JSONObject();
				
				try
				{
					handleCostsResponse(response);
				}
				catch(JSONException jse)
				{
					MessagePopup.popupErrorMessage(redialButton.getContext(), 
							"Unable to parse response.  Please check your data connection and try again in a few minutes.");
				}
			}
		});
		
		jTask.execute();		
	}

	/**
	 * Checks in order that status is OK, that response is an object and that results is non-empty;
	 * each failure shows its own popup and stops. getJSONObject throws JSONException if the first
	 * result is not an object, and the listener turns that into a popup.
	 */
	private void handleCostsResponse(JSONObject response) throws JSONException
	{
		String status = response.optString("status", "ERROR");
		if (!"OK".equals(status))
		{
			String errMsg = response.optString("error", "Unable to determine call costs at this time.");						
			errMsg = WizardJSONAPI.friendlyErrorMessage(errMsg, true);
			MessagePopup.popupErrorMessage(redialButton.getContext(), errMsg);
			return;
		}
		
		JSONObject resp = response.optJSONObject("response");
		if (resp == null)
		{
			MessagePopup.popupErrorMessage(redialButton.getContext(), 
					"Unable to parse response.  Please check your data connection and try again in a few minutes.");
			return;
		}
		
		JSONArray results = resp.optJSONArray("results");
		if (results == null || results.length() == 0)
		{
			MessagePopup.popupErrorMessage(redialButton.getContext(), 
					"This number contained an unsupported prefix.");
			return;
		}
		
		JSONObject cc = results.getJSONObject(0);

		Intent i = new Intent(redialButton.getContext(), CallCostsActivity.class);
		// Passes the same original number that was sent to the API, read again from the TextView.
		i.putExtra(CallCostsActivity.DIALLED_NUMBER, tvOrigNum.getText().toString());
		i.putExtra(CallCostsActivity.COSTS_DETAILS, cc.toString());
		// CALL_BACK_INT lets onActivityResult recognise this result.
		startActivityForResult(i, CallCostsActivity.CALL_BACK_INT);			
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		outState.putLong("_id", mRowId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The costs screen's log in button asks for the account screen: the main screen opens on
		// the Settings tab, as it restores the saved tab when it resumes.
		if (requestCode == CallCostsActivity.CALL_BACK_INT && resultCode == RESULT_OK
				&& data != null && data.getStringExtra(CallCostsActivity.CALL_BACK_KEY) != null)
		{
			// commit writes synchronously, so the tab is stored before this screen finishes.
			PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("tabState", 3).commit();
			finish();
		}
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		displayData();
	}

	@Override
	public void onClick(View v) 
	{
		// Redial always uses the original number shown, never the final one.
		fetchCallCostsAndDisplay(tvOrigNum.getText().toString());
	}

	// When clicking 'back' this will start the animation for the parent activity.
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Every menu item, including the up arrow, closes the screen with a slide animation.
		finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		return true;
	}

	@Override
	public void onBackPressed()
	{
		// Same slide animation as the up arrow when going back.
		super.onBackPressed();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	@SuppressLint("HandlerLeak")
	private final Handler mAPIResponseHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			// Code 1 carries the number to dial and code 0 an advert reply; other codes are
			// ignored.
			int responseFlag = msg.what;
			String downloadString = (String) msg.obj;

			switch (responseFlag)
			{
				case 1: // dial the returned number
				{
					handleAPIResponse(downloadString);
					break;
				}

				case 0: // show an advert before dialling
				{
					handleAPIAdResponse(downloadString);
				}

				default:
					return;
			}
		}
	};

	/**
	 * Unlike the other call screens, this one stays open after the call starts.
	 */
	private void handleAPIResponse(String downloadString)
	{
		Log.d("WEPAYYOU", "CCA - popup call pressed");
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
		{
			// Parked until onRequestPermissionsResult reports a grant for request code 2.
			lastReceivedNumber = downloadString;
			Log.d("WEPAYYOU", "CCA- popup requestPermissions");

			// The call is placed from onRequestPermissionsResult once granted.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.CALL_PHONE},
					2);
		}
		else
		{
			Log.d("WEPAYYOU", "CCA - dial:" + downloadString);
			startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + downloadString)));
		}
	}

	/**
	 * Callback received when a permissions request has been completed.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions,
										   @NonNull int[] grantResults)
	{
		Log.d("WEPAYYOU", "CHF - onRequestPermissionsResult");
		// Only request code 2 is handled: a grant dials the parked number if there is one, and a
		// denial only logs.
		switch (requestCode)
		{
			case 2: // call phone permission request
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission was granted, place the pending call.
					Log.d("WEPAYYOU", "CCA - permission granted: " + lastReceivedNumber);
					if (!lastReceivedNumber.isEmpty())
					{
						startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + lastReceivedNumber)));
					}
				}
				else
				{
					if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.CALL_PHONE))
					{
						Log.d("WEPAYYOU", "CCA - showShowRequestPermissionsRationale");
					}
				}
				return;
			}
		}
	}

	/**
	 * Same split as in CallCostsActivity, advert URL then overlay number, so the reply needs at
	 * least one comma; this screen stays open behind the advert.
	 */
	private void handleAPIAdResponse(String downloadString)
	{
		String strAdPage = "";
		String strOverlaidNumber = "";

		String[] parts = downloadString.split(",");

		//we are expecting a URL to load for the advert
		strAdPage = parts[0];
		//we also expect the overlay number to call
		strOverlaidNumber = parts[1];

		//Now call the activity for populating the advertisement. Then we will re-launch the dial sequence if user wants it
        Intent mainIntent = new Intent( mContext, AdActivity.class );
        mainIntent.putExtra("adURL", strAdPage); //url to load in activity
        mainIntent.putExtra("originalNumber", tvOrigNum.getText().toString()); // first dialled num, not this one
        mainIntent.putExtra("overlaidNumber", strOverlaidNumber); // we can use this if user wants our number
        startActivity( mainIntent );
	}

}
