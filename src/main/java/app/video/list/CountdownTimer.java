/*
 * Counts down to a product's expiry, rewriting the holder's counter text once a second as HH:MM:SS
 * and setting it to 00:00:00 when time runs out.
 */
package app.video.list;

import android.os.CountDownTimer;
import android.widget.TextView;

public final class CountdownTimer extends CountDownTimer {
    public final ProductAdapter.ProductViewHolder holder;

    public CountdownTimer(ProductAdapter.ProductViewHolder holder, long millisInFuture) {
        // The tick interval is fixed at one second.
        super(millisInFuture, 1000L);
        this.holder = holder;
    }

    @Override
    public final void onFinish() {
        this.holder.counterText.setText("00:00:00");
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        long seconds = millisUntilFinished / 1000L;
        long minutes = seconds / (long) 60;
        // Hours are not wrapped at 24: 90061000 ms gives 90061 s, 1501 min and 25 h, so the text
        // reads 25:01:01.
        long hours = minutes / (long) 60;
        long minutesPart = minutes % 60L;
        TextView counterText = this.holder.counterText;
        long secondsPart = seconds % 60L;
        String text = String.format("%02d:%02d:%02d", hours, minutesPart, secondsPart);
        counterText.setText(text);
    }
}
