package listeners;

import android.content.DialogInterface;

import com.rentafen.xzimu.activity.BuyVipActivity;

/**
 * Negative button of the "has the payment gone through" question: closes it and leaves the
 * purchase screen as it is.
 */
public final class CancelPayListener implements DialogInterface.OnClickListener {
    public final BuyVipActivity activity;

    public CancelPayListener(BuyVipActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
