package app.fragment.violation;

import androidx.fragment.app.Fragment;

/**
 * Reported when the user visible hint of a fragment is set.
 */
public final class UserVisibleHintViolation extends FragmentViolation {

    /**
     * The hint value being set, true or false, is recorded in the message.
     */
    public UserVisibleHintViolation(Fragment fragment, boolean isVisibleToUser) {
        super(fragment, "Attempting to set user visible hint to " + isVisibleToUser + " for fragment " + fragment);
    }
}
