package app.ui.callbacks;

import android.view.View;

import com.rentafen.xzimu.activity.PasswordActivity;

/**
 * Removes the last digit of the active entry. On an empty entry nothing changes, but the display
 * is still refreshed.
 */
public final class PasswordDeleteListener implements View.OnClickListener {
    public final PasswordActivity activity;

    public PasswordDeleteListener(PasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        PasswordActivity act = activity;
        if (act.inputStep == 0 && !act.firstPassword.isEmpty()) {
            act.firstPassword.remove(act.firstPassword.size() - 1);
        } else if (act.inputStep == 1 && !act.confirmPassword.isEmpty()) {
            act.confirmPassword.remove(act.confirmPassword.size() - 1);
        }
        act.refreshInput();
    }
}
