/*
 * Clickable text span that forwards taps to the given click listener and draws its text in the
 * dialog activity's dark color with no underline, so the agreement titles inside the login terms
 * sentence show as colored, tappable words.
 */
package app.ui;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.rentafen.xzimu.R;

public final class AgreementClickSpan extends ClickableSpan {
    public final PhoneLoginDialog dialog;
    public final View.OnClickListener listener;
    public AgreementClickSpan(PhoneLoginDialog dialog, View.OnClickListener listener) {
        this.dialog = dialog;
        this.listener = listener;
    }

    @Override
    public final void onClick(View widget) {
        this.listener.onClick(widget);
    }

    @Override
    public final void updateDrawState(TextPaint ds) {
        ds.setColor(this.dialog.activity.getColor(R.color.dark)); // 设置颜色
        ds.setUnderlineText(false); // 不显示下划线
    }
}
