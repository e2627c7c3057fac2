package listeners;

import android.content.DialogInterface;

import app.audio.ApiClient;
import app.audio.AuthResponseHandler;
import app.audio.LoginManager;

import com.rentafen.xzimu.activity.BuyVipActivity;

/**
 * Positive button of the "has the payment gone through" question: asks the server for the user's
 * membership again and shows the screen for what it answers. Whether the order was paid is the
 * server's to say.
 */
public final class ConfirmPayListener implements DialogInterface.OnClickListener {
    public final BuyVipActivity activity;

    public ConfirmPayListener(BuyVipActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        LoginManager.LoginListener listener = new LoginManager.LoginListener() {
            @Override
            public void onSuccess() {
                activity.updateViews();
            }

            @Override
            public void onFailure() {
                activity.updateViews();
            }
        };
        ApiClient.postRequest(activity, "/user/updateStatus", null, new AuthResponseHandler(LoginManager.getInstance(), listener));
    }
}
