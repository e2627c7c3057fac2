package app.fragment.violation;

import androidx.fragment.app.Fragment;

/**
 * An abstract {@link RuntimeException} that stores the {@link Fragment} that is in violation.
 *
 * @see ContainerViolation
 * @see FragmentTagViolation
 * @see UserVisibleHintViolation
 */
public abstract class FragmentViolation extends RuntimeException {

    /**
     * Kept so a handler can tell which fragment raised the violation.
     */
    public final Fragment fragment;

    /**
     * The message becomes the exception message.
     */
    public FragmentViolation(Fragment fragment, String message) {
        super(message);
        this.fragment = fragment;
    }
}
