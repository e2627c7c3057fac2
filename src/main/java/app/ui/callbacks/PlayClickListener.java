package app.ui.callbacks;

import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.TextView;

import com.rentafen.xzimu.R;
import com.rentafen.xzimu.activity.PlayActivity;
import app.model.DeferredRunnable;
import app.widget.PasswordFieldHolder;

/**
 * One click listener shared by several views. kind selects the action and fixes the type target
 * must have; a mismatch fails with ClassCastException.
 */
public final class PlayClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public PlayClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                PlayActivity act = (PlayActivity) target;
                long pos = act.getPosition();
                // Rewinds 15 seconds, clamped at 0. From 9000 ms the player goes to 0, not -6000.
                long newPos = Math.max(pos - 15000, 0);
                act.mediaPlayer.setTime(newPos, false);
                break;
            }

            case 1: {
                DeferredRunnable r = (DeferredRunnable) target;
                r.task.run();
                break;
            }

            case 2: {
                com.google.android.material.datepicker.q_2 picker = (com.google.android.material.datepicker.q_2) target;
                picker.H0.setEnabled(picker.V().f());
                picker.F0.toggle();
                // y0 alternates between 1 and 0; any value other than 1 becomes 1.
                int nextMode = picker.y0 != 1 ? 1 : 0;
                picker.y0 = nextMode;
                Context ctx = picker.F0.getContext();
                // The content description is chosen from the new mode value.
                String contentDescription = ctx.getString(nextMode == 1 ? R.string.mtrl_picker_toggle_to_calendar_input_mode : R.string.mtrl_picker_toggle_to_text_input_mode);
                picker.F0.setContentDescription(contentDescription);
                picker.Z();
                break;
            }

            default: {
                PasswordFieldHolder passwordHiddenFieldHolder = (PasswordFieldHolder) target;
                TextView textView = passwordHiddenFieldHolder.editText;
                if (textView != null) {
                    // The cursor end is saved before the transformation is swapped and put back
                    // afterwards. A negative value means there is no cursor and is skipped.
                    int selection = textView.getSelectionEnd();
                    TextView delegate = passwordHiddenFieldHolder.editText;
                    // Text that currently shows password dots becomes plain; otherwise it is
                    // masked again.
                    boolean isTransformed = delegate != null && delegate.getTransformationMethod() instanceof PasswordTransformationMethod;
                    if (isTransformed) {
                        passwordHiddenFieldHolder.editText.setTransformationMethod(null);
                    } else {
                        passwordHiddenFieldHolder.editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    if (selection >= 0) {
                        passwordHiddenFieldHolder.editText.setSelection(selection);
                    }
                    passwordHiddenFieldHolder.refreshEndIcon();
                }
                break;
            }
        }

    }
}
