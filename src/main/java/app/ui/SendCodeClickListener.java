/*
 * Handles clicks for both the bind dialog's send-code button and its privacy policy link, chosen
 * by variant. For sending, an empty trimmed phone only shows a toast. Otherwise the button is
 * disabled and the phone is posted to the verification endpoint, and SendCodeCallback then either
 * runs the countdown or re-enables the button. The link variant opens the stored policy URL in a
 * web view.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.rentafen.xzimu.R;
import com.rentafen.xzimu.activity.WebviewActivity;
import com.hjq.toast.Toaster;

import app.audio.ApiClient;

import java.util.HashMap;

public final class SendCodeClickListener implements View.OnClickListener {
  // 0: request a verification code; any other value: open the privacy policy page
  public final int variant;
  public final BindPhoneDialog holder;

  public SendCodeClickListener(BindPhoneDialog holder, int variant) {
    this.variant = variant;
    this.holder = holder;
  }

  @Override
  public final void onClick(View view) {
    switch (variant) {
      case 0:
        BindPhoneDialog bindDialog = this.holder;
        String phone = bindDialog.phoneInput.getText().toString().trim();
        if (phone.isEmpty()) {
          Toaster.showShort(bindDialog.activity.getString(R.string.phone_login_empty_number));
        } else {
          // The button is disabled before the request so it cannot be tapped again while the
          // request is pending; the callback decides when it comes back.
          bindDialog.sendCodeButton.setEnabled(false);
          HashMap<String, String> loginParams = new HashMap<>();
          loginParams.put("phone", phone);
          ApiClient.postRequest(bindDialog.activity, "/user/sendVerificationCode", loginParams, new SendCodeCallback(bindDialog));
        }
        break;

      case 1:
        default:
        SharedPreferences prefs = this.holder.activity.getSharedPreferences("my_preferences", Context.MODE_PRIVATE);
        // If the key is missing this yields an empty URL, which is still passed to the web view.
        String url = prefs.getString("SP_policyUrl", "");
        Intent intent = new Intent(this.holder.activity, WebviewActivity.class);
        intent.putExtra("url", url);
        this.holder.activity.startActivity(intent);
        break;
    }
  }
}
