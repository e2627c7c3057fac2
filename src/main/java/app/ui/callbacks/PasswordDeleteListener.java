/*
 * Backspace handler for the password keypad that drops the last digit of the entry being typed and
 * rechecks the input.
 */
package app.ui.callbacks;

import android.view.View;

import com.rentafen.xzimu.activity.PasswordActivity;

public final class PasswordDeleteListener implements View.OnClickListener {
    public final PasswordActivity activity;

    public PasswordDeleteListener(PasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        PasswordActivity act = activity;
        // Stage 0 edits the first entry and stage 1 the confirmation; an empty list is left as is,
        // and checkInput runs either way.
        if (act.stage == 0 && !act.firstInput.isEmpty()) {
            act.firstInput.remove(act.firstInput.size() - 1);
        } else if (act.stage == 1 && !act.confirmInput.isEmpty()) {
            act.confirmInput.remove(act.confirmInput.size() - 1);
        }
        act.checkInput();
    }
}
