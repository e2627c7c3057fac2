/*
 * Click handler shared by two controls of PhoneLoginDialog, chosen by the action number. Action 0
 * is the send-code button: it checks the phone field and posts the number to the verification-code
 * endpoint. Any other action opens the user agreement page in WebviewActivity, with the URL read
 * from shared preferences.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.audio.ApiClient;
import com.rentafen.xzimu.R;
import com.rentafen.xzimu.activity.WebviewActivity;
import com.hjq.toast.Toaster;

import java.util.HashMap;

public final class PhoneLoginButtonListener implements View.OnClickListener {
    public final int action;
    public final PhoneLoginDialog dialog;
    public PhoneLoginButtonListener(PhoneLoginDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch (this.action) {
            case 0:
                PhoneLoginDialog phoneLoginDialog = this.dialog;
                // Trimmed, so a number made only of spaces counts as empty and no request is sent.
                String phone = phoneLoginDialog.phoneInput.getText().toString().trim();
                if (phone.isEmpty()) {
                    Toaster.showShort(phoneLoginDialog.activity.getString(R.string.phone_login_empty_number));
                } else {
                    // The button is disabled before the request so repeated taps send one request.
                    // PhoneLoginSendCodeCallback re-enables it only on error.
                    phoneLoginDialog.sendCodeButton.setEnabled(false);
                    HashMap<String, String> params = new HashMap<>();
                    params.put("phone", phone);
                    ApiClient.postRequest(phoneLoginDialog.activity, "/user/sendVerificationCode", params, new PhoneLoginSendCodeCallback(phoneLoginDialog));
                }
                return;
            default:
                PhoneLoginDialog dialog = this.dialog;
                // Read from the SP_protocolUrl key; when the key is absent the default "" is
                // passed as the url extra.
                String protocolUrl = dialog.activity.getSharedPreferences("my_preferences", Context.MODE_PRIVATE).getString("SP_protocolUrl", "");
                Intent intent = new Intent(dialog.activity, WebviewActivity.class);
                intent.putExtra("url", protocolUrl);
                dialog.activity.startActivity(intent);
        }
    }
}
