/*
 * Builds and shows the phone-number login dialog over an activity, exposing its views as public
 * fields so the separate listener classes can read inputs and toggle buttons. show() inflates the
 * layout, turns the two agreement titles inside the terms sentence into clickable spans, and wires
 * the close icon, send-code button and login button. Replies come back through
 * PhoneLoginSendCodeCallback and LoginCallback, which use alertDialog, so show() must run before
 * any of those listeners fire.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.rentafen.xzimu.R;

public final class PhoneLoginDialog {
    public AlertDialog alertDialog;
    public final Activity activity;
    public EditText phoneInput;
    public EditText codeInput;
    public Button sendCodeButton;
    public Button loginButton;
    public CheckBox agreeCheckBox;
    public TextView termsText;
    /**
     * May be null; LoginCallback checks it before calling onLoginSuccess.
     */
    public final PhoneLoginListener listener;

    public interface PhoneLoginListener {
        void onLoginSuccess();
    }
    // 构造函数
    public PhoneLoginDialog(Activity activity, PhoneLoginListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public final void show() {
        // 创建对话框布局
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_phone_login, null);

        // 初始化UI组件
        phoneInput = dialogView.findViewById(R.id.phone_login_number);
        codeInput = dialogView.findViewById(R.id.phone_login_verify_code);
        sendCodeButton = dialogView.findViewById(R.id.phone_login_send_code);
        loginButton = dialogView.findViewById(R.id.phone_login_button);
        agreeCheckBox = dialogView.findViewById(R.id.phone_login_agree);
        // Unchecked on each show, so the user must tick it before PhoneLoginSubmitListener will
        // send a login.
        agreeCheckBox.setChecked(false);
        termsText = dialogView.findViewById(R.id.phone_login_terms_text);
        // 获取资源字符串
        String userAgreement = activity.getString(R.string.phone_login_user_agreement);
        String privacyPolicy = activity.getString(R.string.phone_login_privacy_policy);
        TextView agreeText = termsText;
        String requiredAgreementText = activity.getString(R.string.phone_login_terms_text);
        // Action 1 on both listener classes opens a web page: PhoneLoginButtonListener uses the
        // stored agreement URL, PhoneLoginSubmitListener the stored policy URL.
        AgreementClickSpan userAgreementClick = new AgreementClickSpan(this,new PhoneLoginButtonListener(this, 1));
        AgreementClickSpan privacyPolicyClick = new AgreementClickSpan(this,new PhoneLoginSubmitListener(this, 1));
        SpannableString spanString = new SpannableString(requiredAgreementText);
        // The terms string must contain both titles; otherwise indexOf returns -1 and setSpan
        // rejects the negative start. If a title appears twice, only its first occurrence becomes
        // a link.
        int userStart = requiredAgreementText.indexOf(userAgreement);
        int userEnd = userStart + userAgreement.length();
        spanString.setSpan(userAgreementClick, userStart, userEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int privacyStart = requiredAgreementText.indexOf(privacyPolicy);
        int privacyEnd = privacyStart + privacyPolicy.length();
        spanString.setSpan(privacyPolicyClick, privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreeText.setText(spanString);
        // Without LinkMovementMethod the TextView would not route taps to the ClickableSpans.
        agreeText.setMovementMethod(LinkMovementMethod.getInstance());
        // 关闭按钮
        ImageView closeButton = dialogView.findViewById(R.id.phone_login_close);
        closeButton.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
        closeButton.setOnClickListener(new PhoneLoginCloseListener(this));
        // 发送验证码
        sendCodeButton.setOnClickListener(new PhoneLoginButtonListener(this,0));
        // 登录
        loginButton.setOnClickListener(new PhoneLoginSubmitListener(this,0));
        // 创建并显示对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        // Not cancelable, so back and outside taps are ignored; the close icon or a successful
        // login closes it.
        builder.setCancelable(false);
        // Kept in a field because PhoneLoginCloseListener and LoginCallback dismiss it later.
        alertDialog = builder.create();
        alertDialog.show();
    }
}
