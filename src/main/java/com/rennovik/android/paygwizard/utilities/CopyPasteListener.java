package com.rennovik.android.paygwizard.utilities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

//Objects that implement Android's View.OnLongClickListener class to receive callbacks when a view is long clicked.
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CopyPasteListener implements View.OnLongClickListener
{
    /**
     * Set on every long click and read later by the button handlers, so a single listener shared
     * by several views acts on the view most recently long clicked.
     */
    TextView tvNumber;

    @Override
    public boolean onLongClick(final View v)
    {
        // Only TextViews are handled; returning false for any other view leaves the long click
        // unconsumed so other handling can still run.
        try { tvNumber = ((TextView)v); } //Try to cast the View object passed in as a TextView element
        catch (ClassCastException cce) { return false; } //Return false if the above cast fails

        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
        builder.setTitle("Copy or Paste");
        builder.setPositiveButton("Copy", new DialogInterface.OnClickListener() //Action for copy to clipboard button
        {
            public void onClick(DialogInterface dialog, int id) //Called when this button is touched/clicked
            {
                //Get the clipboard manager to put the number on the clipboard
                ClipboardManager clipMan = (ClipboardManager)v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                //Clip object is used for complex data types, e.g. text, strings or URIs
                ClipData clipData;
                // The text is copied as it is shown, without the digit cleanup that pasting
                // applies.
                clipData = ClipData.newPlainText("0800 Wizard - Number", tvNumber.getText().toString());
                clipMan.setPrimaryClip(clipData);
            }
        });
        builder.setNeutralButton("Cancel", null);
        builder.setNegativeButton("Paste", new DialogInterface.OnClickListener() //Paste button option
        {
            public void onClick(DialogInterface dialog, int id) //Called when this button is touched/clicked
            {
                //We will need the clipboard manager to get the clipboard contents
                ClipboardManager clipMan = (ClipboardManager)v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                //Check that there is stuff on the clipboard - if not we will exit this method
                if (clipMan.hasPrimaryClip())
                {
                    //ClipData will contain whatever was in the clipboard and clipData is a ClipData object
                    ClipData clipData = clipMan.getPrimaryClip();
                    //Clipboard implementations can contain complex data other than plain text - we want only the text
                    String clipDataText = clipData.getItemAt(0).coerceToText(v.getContext()).toString();
                    clipDataText = cleanPastedNumber(clipDataText);

                    tvNumber.setText(clipDataText); //Paste the number into the area calling this method
                }
            }
        });
        AlertDialog dialog = builder.create();
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();  //Move the position of the popup menu
        // Shifts the dialog 700 pixels up from its default position; the fixed amount does not
        // depend on screen size.
        p.y = p.y-700;
        dialog.getWindow().setAttributes(p);
        dialog.show();
        // Returning true consumes the long click so no further long-click handling runs.
        return true;
    }

    /**
     * The paste clean-up, shared with OldStyleCopyPasteListener.
     */
    static String cleanPastedNumber(String clipDataText)
    {
        //Remove every character that is not a digit
        clipDataText = clipDataText.replaceAll("[^0-9]", "");
        //Check for number in international(-ish) format, these have a 44 at the beginning
        if (clipDataText.length() > 3 && clipDataText.substring(0, 2).equals("44"))
        {
            // A leading 44 is swapped for a 0, so 447700900123 becomes 07700900123;
            // needing more than 3 digits stops a bare "44" from turning into just "0".
            clipDataText = "0" + clipDataText.substring(2);
        }
        //Make sure the number isn't longer than 15 digits
        if (clipDataText.length() >= 15)
        {
            // Anything past the first 15 digits is dropped, so a 20-digit paste keeps
            // only its first 15.
            clipDataText = clipDataText.substring(0, 15);
        }
        return clipDataText;
    }

}
