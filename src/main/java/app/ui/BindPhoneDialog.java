/*
 * Builds and shows the phone binding dialog and keeps its views in public fields that the listener
 * and callback classes in this package read and change. show() must run before any of those
 * handlers, because it fills the fields and creates the dialog they dismiss. Clicks go to
 * BindPhoneClickListener, SendCodeClickListener and CancelClickListener, and the terms text gets
 * two link spans that reuse the first two with variant 1. The listener, if one is given, is told
 * when a binding finishes or is cancelled.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentafen.xzimu.R;

public final class BindPhoneDialog {
   public final Activity activity;
   public final BindPhoneDialog.Listener listener;
   /**
    * Stays null until show() runs.
    */
   public androidx.appcompat.app.AlertDialog dialog;
   public EditText phoneInput;
   public EditText codeInput;
   public Button sendCodeButton;
   public Button submitButton;
   public CheckBox agreeBox;
   public TextView termsText;

   public BindPhoneDialog(Activity activity, BindPhoneDialog.Listener listener) {
      this.activity = activity;
      this.listener = listener;
   }

   public final void show() {
      View view = LayoutInflater.from(this.activity).inflate(R.layout.dialog_bind_phone, null);
      this.phoneInput = (EditText)view.findViewById(R.id.phone_bind_number);
      this.codeInput = (EditText)view.findViewById(R.id.phone_bind_verify_code);
      this.sendCodeButton = (Button)view.findViewById(R.id.phone_bind_send_code);
      this.submitButton = (Button)view.findViewById(R.id.phone_bind_button);
      this.agreeBox = (CheckBox)view.findViewById(R.id.phone_bind_agree);
      // The box starts unchecked each time, so submit is refused until the user ticks it.
      this.agreeBox.setChecked(false);
      this.termsText = (TextView)view.findViewById(R.id.phone_bind_terms_text);
      String userAgreement = this.activity.getString(R.string.phone_login_user_agreement);
      String privacyPolicy = this.activity.getString(R.string.phone_login_privacy_policy);
      // make the agreement and policy parts of the terms text clickable links
      SpannableString spannableString = new SpannableString(this.activity.getString(R.string.phone_login_terms_text));
      // This assumes the terms string contains the agreement phrase; indexOf finds only its first
      // occurrence, and the span covers the phrase's length from there.
      int start = spannableString.toString().indexOf(userAgreement);
      int end = start + userAgreement.length();
      spannableString.setSpan(new LinkSpan(this, new BindPhoneClickListener(this, 1)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      int privacyStart = spannableString.toString().indexOf(privacyPolicy);
      int privacyEnd = privacyStart + privacyPolicy.length();
      spannableString.setSpan(new LinkSpan(this, new SendCodeClickListener(this, 1)), privacyStart, privacyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      this.termsText.setText(spannableString);
      // Without LinkMovementMethod the spans would still be drawn, but taps would not reach
      // LinkSpan.onClick.
      this.termsText.setMovementMethod(LinkMovementMethod.getInstance());
      ImageView closeBtn = (ImageView)view.findViewById(R.id.phone_bind_close);
      closeBtn.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
      closeBtn.setOnClickListener(new CancelClickListener(this));
      this.sendCodeButton.setOnClickListener(new SendCodeClickListener(this, 0));
      this.submitButton.setOnClickListener(new BindPhoneClickListener(this, 0));
      androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this.activity);
        builder.setView(view);
        // Because the dialog is not cancelable, back presses and outside taps leave it open; only
        // the close button or a successful binding dismisses it.
        builder.setCancelable(false);
      this.dialog = builder.create();
      this.dialog.show();
   }

   public interface Listener {
      void onConfirm();

      void onCancel();
   }
}
