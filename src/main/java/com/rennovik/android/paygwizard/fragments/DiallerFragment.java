/*
 * Runs a numeric keypad screen that builds a phone number in a TextView and copies every edit into
 * the host activity's shared Bundle under "callNumber". On dial, the number is checked for length.
 * A number starting "080" is offered to the system dialer; any other number is sent to the server
 * for call costs, and CallCostsActivity is opened with the first result. The host activity is cast
 * to DataSharingInterface, so it must implement that interface. A number placed in the bundle with
 * "fromContacts" true is loaded when the fragment resumes or becomes visible, and is dialled
 * automatically once.
 */
package com.rennovik.android.paygwizard.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rennovik.android.paygwizard.CallCostsActivity;
import com.rennovik.android.paygwizard.MainActivity;
import com.rennovik.android.paygwizard.R;
import com.rennovik.android.paygwizard.utilities.Constants;
import com.rennovik.android.paygwizard.utilities.CopyPasteListener;
import com.rennovik.android.paygwizard.utilities.DataSharingInterface;
import com.rennovik.android.paygwizard.utilities.JSONTask;
import com.rennovik.android.paygwizard.utilities.JSONTaskListener;
import com.rennovik.android.paygwizard.utilities.MessagePopup;
import com.rennovik.android.paygwizard.utilities.OldStyleCopyPasteListener;
import com.rennovik.android.paygwizard.utilities.WizardJSONAPI;

import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiallerFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {
	
    /**
     * validateNumber rejects anything shorter than MIN_NUMBER_LENGTH. MAX_NUMBER_LENGTH is
     * enforced at entry time instead: once the display holds 15 characters, further key presses
     * are ignored.
     */
    public static final int MIN_NUMBER_LENGTH = 8;
    public static final int MAX_NUMBER_LENGTH = 15;
    private TextView mDigits;
    private ImageButton mDialButton;
    private View mDelete;
	/**
	 * strNumber is captured when dial is pressed and is read later by the freephone dialog
	 * listener and by handleCostsResponse. callNumber holds the last value read from the shared
	 * bundle.
	 */
	private String strNumber,callNumber;
	private Context mContext;
	/**
	 * Kept as a field so onPause can dismiss the dialog of the latest cost lookup.
	 */
	private ProgressDialog progressDialog;
	private JSONTask jTask;
	
	/*
	* ========================================================================================
	 * Fragment Standard lifecycle methods
	 * ========================================================================================
	*/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Log.d("WEPAYYOU","DiallerFragment onCreate called");

        View view = inflater.inflate(R.layout.fragment_dialler, container, false);
    
        mDigits = (TextView) view.findViewById(R.id.digits);

        if (Build.VERSION.SDK_INT < 11) { //8,9,10
        	mDigits.setOnLongClickListener(new OldStyleCopyPasteListener());
        } else {
        	mDigits.setOnLongClickListener(new CopyPasteListener());
        }
               
        mDelete = view.findViewById(R.id.deleteButton);
        // The delete handlers are wired only if the layout contains a deleteButton.
        if (mDelete != null) {
            mDelete.setOnClickListener(this);
            mDelete.setOnLongClickListener(this);
        }
        
        mDialButton = (ImageButton) view.findViewById(R.id.dialButton);
        mDialButton.setOnClickListener(this);
        
        // Wires the keypad buttons to this fragment's onClick.
        setupKeypad(view);
        return view;
    }
	
	@Override
    public boolean onLongClick(View view) {    	
        // A long press on delete clears the whole number and saves the empty string to the shared
        // bundle. Returning true consumes the long press, so the normal click (delete one
        // character) does not also fire.
        final int id = view.getId();
        switch (id) {
            case R.id.deleteButton: {
            	mDigits.setText("");
                // Resets the delete button's pressed appearance after the long press.
                mDelete.setPressed(false);
                updateSavedCallNumber();
                return true;
            }
        }
        // Long presses on any other view are not consumed.
        return false;
    }   
	
	@Override
	public void onAttach (Activity activity) {
		super.onAttach(activity);
		// mContext is later cast to DataSharingInterface by handleBeingPassedANumber and
		// updateSavedCallNumber, so those methods rely on onAttach having run first.
		mContext = activity;
	}
	
	@Override
	public void onResume() {
    	Log.d("WEPAYYOU","DiallerFragment onResume called");
		super.onResume();
		
		//Figure out if the fragment has been called from the Contacts fragment.
		handleBeingPassedANumber();
	}
	
	@Override
    public void onPause() {
		super.onPause();

		//Cancel any outstanding operations so we don't leak
		if (progressDialog!=null) {
			if (progressDialog.isShowing()) progressDialog.dismiss();
		}
		// Stops a pending cost lookup started by fetchCallCostsAndDisplay when the fragment is
		// paused.
		if (jTask!=null) jTask.cancel(true);
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
    	Log.d("WEPAYYOU","DiallerFragment annouced visible hint as "+(isVisibleToUser?"true":"false"));
		
		// This callback can arrive before onCreateView has created mDigits, so the reload runs
		// only once the view exists. onResume covers the earlier case.
		if (isVisibleToUser) {
			//fragment visible
            if (mDigits==null) return;
			handleBeingPassedANumber();	//If we've been passed a number in the data object, set it in the view
		}
	
	}
	
	/*
	* ========================================================================================
	 * Dialler specific stuff below. Above is lifecycle work.
	 * ========================================================================================
	*/

	@Override
	public void onClick(View view) {
		// Each digit button appends one character through addDigit. The dial button starts
		// validation and lookup.
		switch (view.getId()) {
	    case R.id.one: {
	    	addDigit("1");
	        break;
	    }
	    case R.id.two: {
	    	addDigit("2");
	        break;
	    }
	    case R.id.three: {
	    	addDigit("3");
	        break;
	    }
	    case R.id.four: {
	    	addDigit("4");
	        break;
	    }
	    case R.id.five: {
	    	addDigit("5");
	        break;
	    }
	    case R.id.six: {
	    	addDigit("6");
	        break;
	    }
	    case R.id.seven: {
	    	addDigit("7");
	        break;
	    }
	    case R.id.eight: {
	    	addDigit("8");
	        break;
	    }
	    case R.id.nine: {
	    	addDigit("9");
	        break;
	    }
	    case R.id.zero: {
	    	addDigit("0");
	        break;
	    }
	    case R.id.dialButton: {
	    	dialButtonPressed();
	        break;
	    }
	    case R.id.deleteButton: {
	    	// Delete drops only the last character, so "0123" becomes "012". On an empty display,
	    	// neither the text nor the shared bundle is touched.
	    	String digits = mDigits.getText().toString();
	    	if (digits.length()>0) {
	    		mDigits.setText(digits.substring(0, digits.length()-1));
	    		updateSavedCallNumber();
	    	}
	        break;
	    }
	    
	}
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // CALL_BACK_INT is the request code that handleCostsResponse passes to startActivityForResult;
        // the result only switches to the account screen when OK and it carries a "callback" extra.
        if(CallCostsActivity.CALL_BACK_INT == requestCode)
        {
            if(Activity.RESULT_OK == resultCode)
            {
            	if (data==null) return;
            	   // Only the presence of the extra matters; its value is not inspected.
            	   String result = data.getStringExtra(CallCostsActivity.CALL_BACK_KEY);
            	   if (result == null) return;
            	   // call back the activity and decide to switch to account or not
            	   try {
                       // The host is cast to MainActivity. Any exception from the cast or the call
                       // is caught and ignored, leaving the dialler on screen.
                       MainActivity ma = (MainActivity) getActivity();
                       ma.showAccountScreen();
            	   } catch (Exception e) {
            		   
            	   }

            }
        }
    }
	
	/**
	 * Public way to append text to the number. It does nothing once the display already holds
	 * MAX_NUMBER_LENGTH characters; otherwise it appends the text and saves the result to the
	 * shared bundle.
	 */
	public void addDigitToDisplay(String digit) {
        final CharSequence digits = mDigits.getText();
        
        final int currDigitsLength = digits.toString().length();
        if (currDigitsLength >= MAX_NUMBER_LENGTH) {
        	return;
        }
        
        mDigits.append(digit);
        
        updateSavedCallNumber();
        
	}
	
	private void handleBeingPassedANumber() {
		//Pre-load the number field if we've been given a number to call, put in the shared data by the parent activity.
	    Bundle b = ((DataSharingInterface) mContext).getData();
	    // Because every edit is written back under "callNumber", this restores the user's own
	    // number on each resume. A null value clears the display.
	    callNumber = b.getString("callNumber");
	    boolean fromContacts = b.getBoolean("fromContacts",false);
	    if (callNumber!=null) {
	    	mDigits.setText(callNumber.toString());
	    	// The flag is cleared and saved before performClick. Otherwise the number would be
	    	// dialled again on the next resume or visibility change, since both call this method.
	    	if (fromContacts) {
	    		b.putBoolean("fromContacts",false);
	    		((DataSharingInterface) mContext).setData(b);
	    		Log.i("WEPAYYOU","fromContacts - performClick");
	    		// Runs onClick for the dial button, and so dialButtonPressed, exactly as if the
	    		// user had tapped it.
	    		mDialButton.performClick();
	    	}
	    } else {
	    	mDigits.setText("");	    	
	    }
	}

	/**
	 * Reads the bundle, stores the current text and hands it back through setData, so the number
	 * survives page switches and resumes.
	 */
	private void updateSavedCallNumber() {
	    Bundle b = ((DataSharingInterface) mContext).getData();
	    b.putString("callNumber", mDigits.getText().toString());
	    ((DataSharingInterface) mContext).setData(b);		
	}

	private void addDigit(String digit) {
    	// Checks the length before appending, so a 15-character number stays at 15.
    	if (mDigits.getText().toString().length() < MAX_NUMBER_LENGTH) {
	    	mDigits.setText(mDigits.getText().toString()+digit);
	    	
	        updateSavedCallNumber();
	    	
    	}
	}

	private void dialButtonPressed() {
		strNumber = mDigits.getText().toString();
    	String error = validateNumber(strNumber); 
    	// validateNumber returns an empty string when the number is acceptable, and an error
    	// message otherwise.
    	if (error.length() > 0) {
    		MessagePopup.popupErrorMessage(getActivity(), error);
    		return;
    	}
    	// Numbers starting "080" skip the server cost lookup and get a confirmation dialog
    	// instead.
    	if (strNumber.startsWith("080")) {	//done separately to give a nicer experience
    		showCallFreephoneDialog();
    		return;
    	}
		fetchCallCostsAndDisplay(strNumber);	//fetches the cost & displays them on the next screen.  Terminal screen.
		return;
	}
	
	private void showCallFreephoneDialog() {
		MessagePopup.DialogActivatedListener listener = new MessagePopup.DialogActivatedListener() {
			@Override
			public void dialogActivated() {				
				// ACTION_DIAL opens the phone's dialer with the number filled in; the user still
				// has to place the call.
				Intent dialIntent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+strNumber));   
			    mContext.startActivity(dialIntent);
			}
		};
		
    	MessagePopup.popupOkCancelMessage(
    			"This is a freephone number",		//title
    			"Continue",	//yesButtonText
    			"Cancel",		//noButtonText
    			getActivity(),
    			"You don't need to use this app to dial 080 numbers.  We can connect you without charge if you like?",
    			listener,
    			null);
    }
	
	private void fetchCallCostsAndDisplay(String strNumber) {
		//API call to fetch calling costs
        TreeMap<String, String> params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        
        params.put("method", "getPrepayBillingPlan");
        params.put("identifier", Constants.getPhoneID(getActivity()));
        params.put("number", strNumber);
        
        // A new dialog and task replace the previous ones on every dial, so onPause only handles
        // the latest pair.
        progressDialog = new ProgressDialog(getActivity());
        jTask = new JSONTask(getActivity(),
        		progressDialog,
        		"",	//default url
        		params,
        		"Checking number...");
        jTask.setTaskListener(new JSONTaskListener() {
			
			@Override
			public void onResponseReceived(JSONObject response) {
				// A null response becomes an empty object, so handleCostsResponse finds no
				// "status", falls back to "ERROR", and shows the default cost error.
				if (response==null) response = new JSONObject();	//in case it goes wrong.
				
				try {
					handleCostsResponse(response);
				} catch (JSONException e) {
					// Reached when the first result is not a JSON object and getJSONObject throws.
					MessagePopup.popupErrorMessage(getActivity(), "Unable to parse response.  Please check your data connection and try again in a few minutes.");
				}
			}
		});
        jTask.execute();
	}
	
	private void handleCostsResponse(JSONObject response) throws JSONException {		
		// A missing status counts as "ERROR", so only an explicit "OK" continues.
		String status = response.optString("status","ERROR");
		if (!"OK".equals(status)) {
			String errorMsg = response.optString("error","Unable to determine call costs at this time.");
			errorMsg = WizardJSONAPI.friendlyErrorMessage(errorMsg, true);
			MessagePopup.popupErrorMessage(getActivity(), errorMsg);
			return;
		}
		
		JSONObject resp = response.optJSONObject("response");
		if (resp==null) {
			MessagePopup.popupErrorMessage(getActivity(), "Unable to parse response.  Please check your data connection and try again in a few minutes.");
			return;
		}
		
		JSONArray results = resp.optJSONArray("results");
		// A missing or empty "results" array is reported as an unsupported prefix.
		if (results==null || results.length()==0) {
			MessagePopup.popupErrorMessage(getActivity(), "This number contained an unsupported prefix.");
			return;
		}
		
		// Only the first result is used; any further entries are ignored.
		JSONObject cc = results.getJSONObject(0);
		
		Intent i = new Intent(getActivity(), CallCostsActivity.class);
		i.putExtra(CallCostsActivity.DIALLED_NUMBER,strNumber);
		// The cost details travel to CallCostsActivity as a JSON string.
		i.putExtra(CallCostsActivity.COSTS_DETAILS,cc.toString());
		
		// The request code lets onActivityResult recognise this activity's result.
		startActivityForResult(i,CallCostsActivity.CALL_BACK_INT);
	}
	
	private String validateNumber (String strNumber) {
		// Only the lower bound is checked here. For example, "0123456" (7 digits) fails and
		// "01234567" (8 digits) passes. The upper bound in the message is enforced during entry.
		if (strNumber.length()<MIN_NUMBER_LENGTH) return "The phone number should be between "+MIN_NUMBER_LENGTH+" and "+
															MAX_NUMBER_LENGTH+" digits.";
		return "";
	}

	/**
     * Sets up the onClickListener on each keypad button
     */
    private void setupKeypad(View fragmentView) {
        // Every id here must resolve to an ImageButton in fragment_dialler, because the lookup
        // result is cast and used without a null check.
        int[] buttonIds = new int[] {R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six,
                R.id.seven, R.id.eight, R.id.nine, R.id.zero, R.id.star, R.id.pound};

        for (int id : buttonIds) {
            ((ImageButton) fragmentView.findViewById(id)).setOnClickListener(this);
        }
    }
}
