/*
 * Shows what calling one number costs, from a JSON cost object passed in the extras, and for a
 * logged-in user how long the account balance lasts at that rate. Missing extras or unparsable
 * JSON close the screen at once. The Call button asks the APIRequestHandler to dial; its reply
 * arrives in mAPIResponseHandler, where code 1 dials the returned number, requesting CALL_PHONE
 * first if needed, and code 0 opens AdActivity. A logged-out user instead gets a button that
 * returns RESULT_OK with the callback extra to the calling activity.
 */
package com.rennovik.android.paygwizard;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennovik.android.paygwizard.utilities.APIRequestHandler;
import com.rennovik.android.paygwizard.utilities.WizardDbAdapter;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CallCostsActivity extends AppCompatActivity
{
	/**
	 * Extra keys shared with callers: CallSummary puts the dialled number and the cost JSON under
	 * these names and reads CALL_BACK_KEY from the result.
	 */
	public static final String COSTS_DETAILS =		"costDetails";	// String
	public static final String DIALLED_NUMBER =		"dialledNumber"; // String
	public static final String CALL_BACK_KEY =		"callback";		// String
	/**
	 * Request code CallSummary uses with startActivityForResult and checks in onActivityResult.
	 */
	public static final int CALL_BACK_INT =			616;
	private String costDetails;
	private String dialledNumber;
	private WizardDbAdapter mDbHelper;
	private HashMap<String, String> userData;
	private APIRequestHandler mRequestHandler;
	/**
	 * Number waiting for the CALL_PHONE grant; empty means no call is pending.
	 */
	private String lastReceivedNumber = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_callcosts);
		
		Bundle extras = getIntent().getExtras();
		// finish() does not return early, so each check returns after it.
		if (extras == null)
		{
			finish();
			return;
		}

		dialledNumber = extras.getString(DIALLED_NUMBER);
		costDetails = extras.getString(COSTS_DETAILS);
		if (dialledNumber == null || costDetails == null)
		{
			finish();
			return;
		}
		
		JSONObject cc = null;
		try
		{
			cc = new JSONObject(costDetails);
		}
		catch (JSONException e)
		{
			finish();
			return;
		}
		
		mDbHelper = new WizardDbAdapter(this);
		mDbHelper.open();
		boolean loggedIn = mDbHelper.isUserLoggedIn();
		// User data is read whether or not the user is logged in, but only the logged-in branch
		// uses it.
		userData = mDbHelper.userDataFetchAll();
		mDbHelper.close();
		
		((TextView)findViewById(R.id.tvDialledNumber)).setText(dialledNumber);
		((TextView)findViewById(R.id.tvSaveLabel)).setText(Html.fromHtml("This will typically <b><font color='#00FF00'>save</font></b> you:"));
		((TextView)findViewById(R.id.tvFiveLabel)).setText(Html.fromHtml("A 5 minute call will typically <b><font color='#00FF00'>save</font></b> you:"));
		((TextView)findViewById(R.id.tvNumberLabel)).setText(cc.optString("label", "Unknown") + " - " + cc.optString("sublabel", "Unknown"));
		
		// Both rates default to 0 when missing and are in pence, since they are divided by 100
		// before being shown in pounds.
		double youPaid = cc.optDouble("cost", 0);
		double customerPaid = cc.optDouble("average", 0);
		
		// rate used to work out the call duration the balance allows
		double costPerSecond = youPaid;
		// roundToNearest, defaulting to second, marks the rates as per second, so they are turned
		// into per-minute rates; otherwise they are already per minute and the per-second rate is
		// derived. For example a cost of 0.15 per second gives 9 per minute, shown as £0.09 / min.
		if ("second".equals(cc.optString("roundToNearest", "second")))
		{
			youPaid = youPaid * 60;
			customerPaid = customerPaid * 60;
		}
		else
		{
			costPerSecond = youPaid / 60;
		}
		
		// Truncates to two decimal places rather than rounding, so 9.876 becomes 9.87.
		customerPaid = Math.floor(100 * customerPaid) / 100;
		youPaid = Math.floor(100 * youPaid) / 100;		
		
		// A saving is never shown as negative. With average 0.25 and cost 0.15 per second, 15
		// minus 9 gives 6 per minute and 30 for five minutes, shown as £0.30.
		double saving = Math.max(customerPaid - youPaid, 0);
		double fiveSaving = 5 * saving;
		
		((TextView)findViewById(R.id.tvCallCost)).setText(String.format(Locale.ENGLISH, "£%.2f / min", youPaid / 100));
		((TextView)findViewById(R.id.tvFiveMinute)).setText(String.format(Locale.ENGLISH, "£%.2f", fiveSaving / 100));
		
		LinearLayout llLoggedInFooter = (LinearLayout)findViewById(R.id.llLoggedInFooter);
		LinearLayout llLoggedOutFooter = (LinearLayout)findViewById(R.id.llLoggedOutFooter);
		
		if (loggedIn)
		{
			llLoggedOutFooter.setVisibility(View.GONE);
			llLoggedInFooter.setVisibility(View.VISIBLE);
			
			TextView tvCallDuration = (TextView)findViewById(R.id.tvCallDuration);
			
			// The balance is read as pounds, falling back to 0.00 when missing and to 0 when it
			// cannot be parsed.
			String userCallCredit = userData.get("balanceTotal");
			
			if (userCallCredit == null)
				userCallCredit = "0.00";
			
			double hr = 0, min = 0, sec = 0;
			double credit = 0;
			
			try
			{
				credit = Double.parseDouble(userCallCredit);
			}
			catch (NumberFormatException nfe)
			{
				// don't worry, defaults to 0
			}
			
			// Pounds times 100 gives pence, and dividing by pence per second gives whole seconds.
			// A balance of 2.50 at 0.15 per second gives floor(1666.67) = 1666 seconds, split
			// below into 0h, 27m and 46s and shown as 27m 46s.
			sec = Math.floor(100 * credit / costPerSecond);
			
			// Whole hours are taken out first, then whole minutes from what remains, leaving
			// seconds under 60.
			hr = (sec - (sec % 3600)) / 3600;
			sec -= 3600 * hr;
			
			min = (sec - (sec % 60)) / 60;
			sec -= 60 * min;
			
			// The hours part is left out when it is zero.
			tvCallDuration.setText((hr > 0 ? Integer.toString((int)hr)+"h " : "") + Integer.toString((int)min) + "m " + Integer.toString((int)sec) + "s"); 
			
			((TextView)findViewById(R.id.tvAllowedCLI)).setText(userData.get("userCLI"));
			
			((Button)findViewById(R.id.btnCall)).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					startCall();
				}
			});

			// The request handler is created only on this branch, which is also the only one that
			// wires btnCall to startCall.
			mRequestHandler = new APIRequestHandler(CallCostsActivity.this,mAPIResponseHandler);
		}
		else
		{
			llLoggedInFooter.setVisibility(View.GONE);
			llLoggedOutFooter.setVisibility(View.VISIBLE);
			
			((Button)findViewById(R.id.btnRegisterLogIn)).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showLogInScreen();
				}
			});
		}
	}
	
	public void startCall()
	{
		// Dials with the user data read in onCreate; the third argument is true here, while
		// AdActivity passes false.
		mRequestHandler.dialNumber(dialledNumber, userData, true);
	}
	
	/**
	 * Hands the log in request back to the caller rather than opening a screen itself.
	 */
	public void showLogInScreen()
	{
		Intent intent = new Intent();
		intent.putExtra(CALL_BACK_KEY, "showBalance");
		setResult(RESULT_OK, intent);
		finish();
	}

	@SuppressLint("HandlerLeak")
	private final Handler mAPIResponseHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			// Code 1 carries a number to dial and code 0 an advert reply; other codes are ignored.
			int responseFlag = msg.what;
			String downloadString = (String) msg.obj;

			switch (responseFlag)
			{
				case 1: // dial the returned number
				{
					dialOverlaidNumber(downloadString);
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
	 * Calls at once and finishes when CALL_PHONE is held; otherwise parks the number and requests
	 * the permission with code 2, which onRequestPermissionsResult matches.
	 */
	private void dialOverlaidNumber(String numberToDial)
	{
		Log.d("WEPAYYOU", "CCA - popup call pressed");
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
		{
			lastReceivedNumber = numberToDial;
			Log.d("WEPAYYOU", "CCA- popup requestPermissions");

			// The call is placed from onRequestPermissionsResult once granted.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.CALL_PHONE},
					2);
		}
		else
		{
			Log.d("WEPAYYOU", "CCA - dial:" + numberToDial);
			startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + numberToDial)));
			finish();
		}
	}

	/**
	 * The reply must hold at least two comma-separated fields, the advert URL then the overlay
	 * number; for a reply of page,0123 the URL is page and the overlay is 0123.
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
        Intent mainIntent = new Intent( this, AdActivity.class );
        mainIntent.putExtra("adURL", strAdPage); //url to load in activity
        mainIntent.putExtra("originalNumber", dialledNumber); // first dialled num, not this one
        mainIntent.putExtra("overlaidNumber", strOverlaidNumber); // we can use this if user wants our number
        startActivity( mainIntent );
        // Finishing here means going back from the advert skips this screen.
        finish();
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
}
