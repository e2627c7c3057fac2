/*
 * Handles clicks for both the bind dialog's submit button and its user agreement link, chosen by
 * variant. For submit it checks the phone, then the code, then the terms box, and stops with a
 * toast at the first one that fails. If all pass, it disables submit and posts the trimmed phone
 * and code to the bind endpoint, and BindPhoneCallback re-enables the button. The link variant
 * opens the stored agreement URL in a web view.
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
import app.audio.MediaUtils;

import java.util.HashMap;

public final class BindPhoneClickListener implements View.OnClickListener {
  // 0: submit the phone binding; any other value: open the user agreement page
  public final int variant;
  public final BindPhoneDialog holder;

  public BindPhoneClickListener(BindPhoneDialog holder, int variant) {
    this.variant = variant;
    this.holder = holder;
  }

  @Override
  public final void onClick(View view) {
    switch (variant) {
      case 0:
        BindPhoneDialog bindDialog = this.holder;
        boolean isValid = true;
        if (bindDialog.phoneInput.getText().toString().trim().isEmpty()) {
          Toaster.showShort(bindDialog.activity.getString(R.string.phone_login_empty_number));
          isValid = false;
        } else if (bindDialog.codeInput.getText().toString().trim().isEmpty()) {
          Toaster.showShort(bindDialog.activity.getString(R.string.phone_login_empty_code));
          isValid = false;
        } else if (!bindDialog.agreeBox.isChecked()) {
          Toaster.showShort(bindDialog.activity.getString(R.string.phone_login_terms_text));
          MediaUtils.shakeCheckBox(bindDialog.agreeBox);
          isValid = false;
        }

        if (isValid) {
          // Disabling the button before the request stops repeat taps from sending more bind
          // requests while one is pending.
          bindDialog.submitButton.setEnabled(false);
          HashMap<String, String> loginParams = new HashMap<>();
          loginParams.put("phone", bindDialog.phoneInput.getText().toString().trim());
          loginParams.put("code", bindDialog.codeInput.getText().toString().trim());
          ApiClient.postRequest(bindDialog.activity, "/user/bindPhone", loginParams, new BindPhoneCallback(bindDialog));
          break;
        }
        break;

      case 1:
        default:
        SharedPreferences prefs = this.holder.activity.getSharedPreferences("my_preferences", Context.MODE_PRIVATE);
        // If the key is missing this yields an empty URL, which is still passed to the web view.
        String url = prefs.getString("SP_protocolUrl", "");
        Intent intent = new Intent(this.holder.activity, WebviewActivity.class);
        intent.putExtra("url", url);
        this.holder.activity.startActivity(intent);
        break;
    }
  }
}
