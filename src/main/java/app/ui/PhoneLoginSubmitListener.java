/*
 * Click handler for the login button (action 0) and the privacy-policy link (any other action) of
 * PhoneLoginDialog. For login it checks the phone, then the code, then the agreement box, and
 * stops at the first failure with one toast. Only when all pass does it disable the button and
 * post phone and code to the login endpoint, with LoginCallback handling the reply. The other
 * action opens WebviewActivity on the URL stored under SP_policyUrl.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.audio.ApiClient;
import app.audio.MediaUtils;
import com.rentafen.xzimu.R;
import com.rentafen.xzimu.activity.WebviewActivity;
import com.hjq.toast.Toaster;

import java.util.HashMap;

public final class PhoneLoginSubmitListener implements View.OnClickListener {
    public final int action;
    public final PhoneLoginDialog dialog;
    public PhoneLoginSubmitListener(PhoneLoginDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                boolean isValid = true;
                PhoneLoginDialog phoneLoginDialog = this.dialog;
                if (phoneLoginDialog.phoneInput.getText().toString().trim().isEmpty()) {
                    Toaster.showShort(phoneLoginDialog.activity.getString(R.string.phone_login_empty_number));
                    isValid = false;
                } else if (phoneLoginDialog.codeInput.getText().toString().trim().isEmpty()) {
                    Toaster.showShort(phoneLoginDialog.activity.getString(R.string.phone_login_empty_code));
                    isValid = false;
                } else if (!phoneLoginDialog.agreeCheckBox.isChecked()) {
                    // The terms sentence doubles as the prompt, and the checkbox shakes to draw
                    // attention to it.
                    Toaster.showShort(phoneLoginDialog.activity.getString(R.string.phone_login_terms_text));
                    MediaUtils.shakeCheckBox(phoneLoginDialog.agreeCheckBox);
                    isValid = false;
                }
                if (isValid) {
                    // Disabled to block duplicate requests; LoginCallback enables it again on
                    // success and on error.
                    phoneLoginDialog.loginButton.setEnabled(false);
                    HashMap<String, String> params = new HashMap<>();
                    // Values are read and trimmed again here, matching what was checked above.
                    params.put("phone", phoneLoginDialog.phoneInput.getText().toString().trim());
                    params.put("code", phoneLoginDialog.codeInput.getText().toString().trim());
                    ApiClient.postRequest(phoneLoginDialog.activity, "/user/loginByPhone", params, new LoginCallback(phoneLoginDialog));
                }
                return;
            default:
                PhoneLoginDialog loginDialog = this.dialog;
                String policyUrl = loginDialog.activity.getSharedPreferences("my_preferences", Context.MODE_PRIVATE).getString("SP_policyUrl", "");
                Intent policyIntent = new Intent(loginDialog.activity, WebviewActivity.class);
                policyIntent.putExtra("url", policyUrl);
                loginDialog.activity.startActivity(policyIntent);
        }


    }
}
