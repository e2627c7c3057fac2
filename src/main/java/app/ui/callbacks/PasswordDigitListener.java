/*
 * Digit key handler for the password keypad that appends its digit to the current entry unless too
 * many failed attempts lock the keypad.
 */
package app.ui.callbacks;

import android.view.View;
import android.widget.Button;

import com.rentafen.xzimu.R;
import com.rentafen.xzimu.activity.PasswordActivity;
import com.hjq.toast.Toaster;

public final class PasswordDigitListener implements View.OnClickListener {
    public final PasswordActivity activity;
    public final int digit;

    public PasswordDigitListener(PasswordActivity activity, int digit) {
        this.activity = activity;
        this.digit = digit;
    }

    @Override
    public final void onClick(View v) {
        PasswordActivity act = activity;
        int num = digit;
        // The last attempt time is read from preferences, defaulting to 0, and counts as locked
        // only when isSameDay matches it with now.
        boolean locked = PasswordActivity.isSameDay(act.prefs.preferences.getLong("SP_lastAttemptTime123", 0L), System.currentTimeMillis());
        // Too many failed attempts within the lockout period: disable the keypad
        if (act.failedAttempts >= 15 && locked) {
            Toaster.showShort(act.getString(R.string.password_lockout));
            // Every digit button and backspace are disabled, so no further input reaches these
            // handlers.
            for (Button btn : act.digitButtons) { btn.setEnabled(false); }
            act.backspaceButton.setEnabled(false);
            return;
        }

        // Adding only while size is at most 3 caps each entry at four digits; extra presses still
        // run checkInput.
        if (act.stage == 0 && act.firstInput.size() <= 3) {
            act.firstInput.add(String.valueOf(num));
        } else if (act.stage == 1 && act.confirmInput.size() <= 3) {
            act.confirmInput.add(String.valueOf(num));
        }
        act.checkInput();
    }
}
