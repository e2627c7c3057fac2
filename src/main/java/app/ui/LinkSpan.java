/*
 * Serves as a clickable span in the terms text that passes taps to a wrapped click listener. It
 * draws its text in the app's dark color with no underline, replacing the default link look.
 */
package app.ui;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.rentafen.xzimu.R;

public final class LinkSpan extends ClickableSpan {
  public final BindPhoneDialog holder;
  public final View.OnClickListener listener;

  public LinkSpan(BindPhoneDialog holder, View.OnClickListener listener) {
    super();
    this.holder = holder;
    this.listener = listener;
  }

  @Override
  public final void onClick(View view) {
    listener.onClick(view);
  }

  @Override
  public final void updateDrawState(TextPaint textPaint) {
    textPaint.setColor(holder.activity.getColor(R.color.dark));
    textPaint.setUnderlineText(false);
  }
}
