/*
 * Dialog button listener that closes the dialog it was clicked in, whichever button fired it.
 */
package com.rentafen.xzimu.activity;

import android.content.DialogInterface;

public final class DismissDialogListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
