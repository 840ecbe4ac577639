/*
 * Gives a long-pressed TextView a Copy or Paste popup. Copy puts the view's text on the clipboard,
 * and Paste replaces it with the clipboard text as cleaned by CopyPasteListener.cleanPastedNumber.
 */
package com.rennovik.android.paygwizard.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.TextView;

//CopyPasteListener for Android before 3.0, whose clipboard holds plain text only.
@SuppressWarnings("deprecation")
public class OldStyleCopyPasteListener implements View.OnLongClickListener
{
    @Override
    public boolean onLongClick(View v)
    {
        // Other views get false, so the long press stays unconsumed; a TextView gets true once the
        // popup shows.
        if (!(v instanceof TextView))
            return false;
        // Final so the button listeners can use them.
        final TextView tvNumber = (TextView)v;
        final ClipboardManager clipMan = (ClipboardManager)v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);

        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
        builder.setTitle("Copy or Paste");
        builder.setPositiveButton("Copy", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                clipMan.setText(tvNumber.getText().toString());
            }
        });
        builder.setNeutralButton("Cancel", null);
        builder.setNegativeButton("Paste", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // With nothing on the clipboard, Paste leaves the text as it was. Cancel has no
                // listener, so it only closes the popup.
                if (clipMan.hasText())
                    tvNumber.setText(CopyPasteListener.cleanPastedNumber(clipMan.getText().toString()));
            }
        });
        builder.show();
        return true;
    }
}
