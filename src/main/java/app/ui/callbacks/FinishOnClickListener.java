/*
 * Dialog button listener that finishes BuyVipActivity whichever button is pressed.
 */
package app.ui.callbacks;

import android.content.DialogInterface;

import com.rentafen.xzimu.activity.BuyVipActivity;

public final class FinishOnClickListener implements DialogInterface.OnClickListener {

    public final BuyVipActivity activity;

    public FinishOnClickListener(BuyVipActivity activity) {
        this.activity = activity;
    }



    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.finish();

    }
}
