package com.rennovik.android.paygwizard.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.rennovik.android.paygwizard.R;
import com.rennovik.android.paygwizard.models.Contact;
import com.rennovik.android.paygwizard.utilities.ContactsAdapter;
import com.rennovik.android.paygwizard.utilities.MessagePopup;
import com.rennovik.android.paygwizard.utilities.OnContactSelectedListener;

import java.util.ArrayList;

/**
 * List of device contacts that have phone numbers. A tapped contact's number is passed to the host
 * activity through OnContactSelectedListener.
 */
public class ContactsFragment extends ListFragment implements AdapterView.OnItemClickListener {

	private ArrayList<Contact> contactsData = new ArrayList<Contact>();
	private ContactsAdapter mContactsAdapter;
	
    // The URI of the selected contact
    Uri mContactUri;
    
    // List containing contact data
    ListView mContactsList;
    
    long mContactId;
    
    String mContactKey;
    
    OnContactSelectedListener mListener;

    public ContactsFragment() {
        // Empty constructor required for fragment subclasses
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Log.d("WEPAYYOU","ContactsFragment onCreateView called");
    	View rootView = inflater.inflate(R.layout.fragment_contacts, container, false);

        return rootView;
    }
    
    
    /*
     * Attaches the contacts adapter to the list and listens for item clicks.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	Log.d("WEPAYYOU","ContactsFragment onActivityCreated called");
        super.onActivityCreated(savedInstanceState);

        mContactsList = getListView();
		// The adapter wraps contactsData directly. readPhoneContacts changes that same list and
		// then calls notifyDataSetChanged.
		mContactsAdapter = new ContactsAdapter(getActivity(), R.layout.contacts_row, contactsData);
		mContactsList.setAdapter(mContactsAdapter);
        
        mContactsList.setOnItemClickListener(this);
        
    }
    
    
    /*
     * Called when the Fragment is attached to its parent Activity.
     * 
     * @param activity The parent Activity
     */
    @Override
    public void onAttach(Activity activity) {
    	Log.d("WEPAYYOU","ContactsFragment onAttach called");
        super.onAttach(activity);
        try {
            // The host activity must implement OnContactSelectedListener, or attaching fails with
            // ClassCastException.
            mListener = (OnContactSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnContactSelectedListener");
        }
    }

    /*
     * Respond to selection of a contact in the contacts list by passing its
     * number to the listener, or asking the user to pick one if it has several.
     * 
     * @param parent The AdapterView containing the clicked item
     * @param item The View in the AdapterView
     * @param position The position of the item in the AdapterView
     * @param rowID The row ID of the selected item
     */
    @Override
	public void onItemClick(AdapterView<?> parent, View item, int position, long rowID) {
		try {
			// position is used directly as the index into contactsData, which assumes the list has
			// no header rows.
			final Contact selectedContact = contactsData.get(position);
			final ArrayList<String> selectedContactNumbers = selectedContact.getNumbers();
			// A contact with no numbers is ignored. One number is sent at once, and more than one
			// opens a picker.
			if (selectedContactNumbers.size() == 0) return;
			if (selectedContactNumbers.size() == 1) {
				// add number to the number input text field
				mListener.onContactSelected(selectedContact.getFirstNumber());
				Log.i("WEPAYYOU","onContactSelected: "+selectedContact.getFirstNumber());
			}
			else if (selectedContactNumbers.size() > 1) {
				// show dialogue asking user to pick a number
				showNumberPickerDialog(selectedContactNumbers);
			}	

		} catch (Exception ex) {
			MessagePopup.popupErrorMessage(getActivity(),"Sorry, we weren't able to retrieve a number from that contact."+ex.getMessage());
		}
	}

    
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		Log.d("WEPAYYOU","ContactsFragment announced visible hint as "+ (isVisibleToUser?"true":"false"));
		if (isVisibleToUser) {
			// This can run before the fragment is attached, when there is no activity to check
			// permissions against.
			if(getActivity() != null) {
				if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
						!= PackageManager.PERMISSION_GRANTED) {
					// Request code 1 is matched in onRequestPermissionsResult, which loads the
					// contacts if permission is granted.
					requestPermissions(
						new String[] {Manifest.permission.READ_CONTACTS},
						1);
				}
				else
				{
					readPhoneContacts();
				}
			}
			else
			{
				Log.d("WEPAYYOU","getActivity() was null?!");
			}
		}
	}

	
	// Passes a selected contact's phone number to the main Activity's onContactSelected() method
	private void showNumberPickerDialog(final ArrayList<String> selectedContactNumbers) {
		final CharSequence[] items = new CharSequence[selectedContactNumbers.size()];

		int i = 0;
		for (String thisNumber : selectedContactNumbers) {
			items[i] = thisNumber; 
			i++;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Please select a number:")
			   .setItems(items, new DialogInterface.OnClickListener() {
				   @Override
				   public void onClick(DialogInterface dialog, int which) {
					   mListener.onContactSelected(items[which].toString());
					   Log.i("INTERCEPT","onContactSelected - from dialog: "+items[which].toString());
				   }
			   });
		builder.create().show();
	}

	
	@Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
        case 1: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	readPhoneContacts();
            } else {
            	if(shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
    				Log.d("WEPAYYOU","showShowRequestPermissionsRationale");
            	}
            }
            return;
        }
    }
    }

	
	/**
	 * Rebuilds contactsData from scratch, sorted by display name. A SecurityException leaves the
	 * list empty, without calling notifyDataSetChanged.
	 */
	public void readPhoneContacts() {
		contactsData.clear();
		try
		{
			Cursor phones = getActivity().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,null,null, ContactsContract.Contacts.DISPLAY_NAME+ " ASC");
			if (phones.getCount() > 0) {
				while (phones.moveToNext()) {
					String contactId = phones.getString(phones.getColumnIndex(ContactsContract.Contacts._ID));
					String contactName = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					// Only contacts with HAS_PHONE_NUMBER above 0 are added; each one gets its own
					// query for its numbers.
					if (Integer.parseInt(phones.getString(phones.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
						Cursor pCur = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, 
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", 
								new String[]{contactId}, null);
						ArrayList<String> nums = new ArrayList<String>();
						while (pCur.moveToNext()) {
							String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							// Normalises each number. Non-digits are removed and a leading 44
							// becomes 0. Any other number not starting with 0 gets 00, and the
							// result is cut to 15 digits. For example, "+44 7700 900123" becomes
							// "07700900123", and "1 555 0100" becomes "0015550100".
							phoneNo = phoneNo.replaceAll("[^0-9]","");
							phoneNo = phoneNo.replaceAll("^44","0");	// normalise UK numbers to standard 0xxxx format
							if(!phoneNo.startsWith("0")) {
								phoneNo = "00"+phoneNo;
							}
							if(phoneNo.length() > DiallerFragment.MAX_NUMBER_LENGTH)
								phoneNo = phoneNo.substring(0, DiallerFragment.MAX_NUMBER_LENGTH);
							nums.add(phoneNo);
						}
						pCur.close();
						contactsData.add(new Contact(contactName,nums));
					}
				}
			}
			phones.close();
			mContactsAdapter.notifyDataSetChanged();
		}
		catch(SecurityException se)
		{
			Log.d("WEPAYYOU","No contacts permission");
		}
	}
	
	
	
}
