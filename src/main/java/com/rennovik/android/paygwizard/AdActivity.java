/*
 * Shows an advert page in a WebView and lets the user go on to place the call it interrupted. The
 * Continue button and in-page links whose URL starts with "sc" read the stored user data when the
 * user is logged in and ask the APIRequestHandler to dial. The dial reply reaches
 * mAPIResponseHandler, which places the call through dialOverlaidNumber. When CALL_PHONE is not
 * yet granted, the number is parked in lastReceivedNumber and the call is placed from
 * onRequestPermissionsResult. mailto links open an email chooser instead of loading.
 */
package com.rennovik.android.paygwizard;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.rennovik.android.paygwizard.utilities.APIRequestHandler;
import com.rennovik.android.paygwizard.utilities.WizardDbAdapter;

import java.util.HashMap;

/**
 * Display interstitial ad when making a call, allowing the user
 * to cancel the call or continue with the call.
 *
 */

public class AdActivity extends Activity
{

    /**
     * Shows the advert; its context is also used to open the database when a dial is requested.
     */
    WebView m_adWebView;
    /**
     * Number the user first dialled, from the originalNumber extra; the Continue button and links
     * ending in continue dial it.
     */
    String strOriginalNumber;
    /**
     * Overlay number from the overlaidNumber extra; when it is null, no link other than continue
     * can dial.
     */
    String strOriginalOverlay;
    APIRequestHandler mRequestHandler;
    /**
     * Number waiting for the CALL_PHONE grant; empty means nothing is pending, which
     * onRequestPermissionsResult checks before calling.
     */
    private String lastReceivedNumber = "";

    /** Setup the Activity */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_advert);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The launching intent must carry extras; CallCostsActivity and CallSummary both put
        // adURL, originalNumber and overlaidNumber.
        strOriginalOverlay = intent.getExtras().getString("overlaidNumber");
        strOriginalNumber = intent.getExtras().getString("originalNumber");
        setupWebView(intent.getExtras().getString("adURL"));
        Button btnContinue = (Button) findViewById(R.id.btnContinue);
        // The listener runs only on a later tap, so mRequestHandler has been assigned by the time it
        // is used.
        btnContinue.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A new adapter is opened on each tap; prefs stays null for a logged-out user and
                // is passed to dialNumber as null.
                WizardDbAdapter mDbHelper = new WizardDbAdapter(m_adWebView.getContext());
                HashMap<String, String> prefs = null;
                mDbHelper.open();
                if (mDbHelper.isUserLoggedIn())
                {
                    prefs = mDbHelper.userDataFetchAll();
                }
                mDbHelper.close();

                // Dials the original number, not the overlay; the reply comes back later as a
                // message, not as a return value.
                mRequestHandler.dialNumber(strOriginalNumber, prefs, false);

            }
        });

        /* Used to pass response from API to this handler */
        mRequestHandler = new APIRequestHandler(AdActivity.this,mAPIResponseHandler);
    }

    /**
     * Overview mode together with a wide viewport makes the page zoom out to fit the screen width.
     */
    private void setupWebView(String adURL)
    {
        m_adWebView = (WebView) findViewById(R.id.ad_web_view);
        m_adWebView.setWebViewClient(new AdWebViewClient());
        m_adWebView.getSettings().setLoadWithOverviewMode(true);
        m_adWebView.getSettings().setUseWideViewPort(true);
        m_adWebView.loadUrl(adURL);
    }

    /**
     * Returning true from shouldOverrideUrlLoading keeps the WebView from loading that URL itself.
     */
    private class AdWebViewClient extends WebViewClient
    {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            /* Override mailto with an email client */
            if (url.startsWith("mailto:"))
            {
                // ACTION_SENDTO with the mailto URI limits the chooser to apps that handle mailto,
                // and the subject is prefilled.
                Intent shareIntent = new Intent(Intent.ACTION_SENDTO);
                shareIntent.setData(Uri.parse(url));
                shareIntent.putExtra(Intent.EXTRA_SUBJECT,  "I'd like to know more");
                startActivity(Intent.createChooser(shareIntent, "Send email..."));
                return true;
            }

            /* Code here to run the code to launch the phone dialler */
            if (url.startsWith("sc"))
            {
                // The last path segment picks the number: a URL ending in /continue dials the
                // original number, and one ending in the overlay number dials the overlay.
                String parts[] = url.split("/");
                String overlaid = parts[parts.length - 1];
                String strNumber = "";
                // The segment may arrive percent-encoded, so it is also compared after Uri.decode;
                // for example %2B441234 decodes to +441234.
                if (overlaid.equals("continue"))
                {
                    strNumber = strOriginalNumber;
                }
                else if (strOriginalOverlay != null
                        && (overlaid.equals(strOriginalOverlay) || Uri.decode(overlaid).equals(strOriginalOverlay)))
                {
                    strNumber = strOriginalOverlay;
                }
                else
                {
                    /* Only the dialled number or its overlay may be called from the advert */
                    return true;
                }

                // Same lookup as the Continue button: user data only when logged in, otherwise
                // null.
                WizardDbAdapter mDbHelper = new WizardDbAdapter(m_adWebView.getContext());
                HashMap<String, String> prefs = null;
                mDbHelper.open();

                if (mDbHelper.isUserLoggedIn())
                {
                    prefs = mDbHelper.userDataFetchAll();
                }
                mDbHelper.close();

                mRequestHandler.dialNumber(strNumber, prefs, false);

                return true;
            }

            return false; // Allow all other calls
        }
    }

    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * messages are handled on that thread; the lint warning about an inner class holding the
     * activity is suppressed.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mAPIResponseHandler = new Handler()
    {
        /**
         * Handle response from API: dial the number it returned.
         */
        @Override
        public void handleMessage(Message msg)
        {
            // Only code 1, carrying the number in msg.obj, is acted on; every other code,
            // including 0, is ignored here.
            int responseFlag = msg.what;
            String downloadString = (String) msg.obj;

            switch (responseFlag)
            {
                case 1: // dial the returned number
                {
                    dialOverlaidNumber(downloadString);

                    break;
                }

                default:
                    return;
            }
        }
    };

    /**
     * Places the call at once when CALL_PHONE is held, then finishes so the advert closes;
     * otherwise it stores the number and asks for the permission with request code 2.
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

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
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
        // Only request code 2, the one dialOverlaidNumber uses, is handled; other codes do
        // nothing.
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
                    // A grant that arrives with no number parked places no call.
                    if (!lastReceivedNumber.isEmpty())
                    {
                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + lastReceivedNumber)));
                    }
                }
                else
                {
                    // A denial places no call; it only logs whether the system would show a
                    // rationale.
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
