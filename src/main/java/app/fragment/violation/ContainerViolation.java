package app.fragment.violation;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Reported when a fragment is added to a container that is not a FragmentContainerView,
 * or when a fragment is reused with a previous ID.
 */
public final class ContainerViolation extends FragmentViolation {

    /**
     * The message names both the fragment and the container it was being added to.
     */
    public ContainerViolation(Fragment fragment, ViewGroup container) {
        super(fragment, "Attempting to add fragment " + fragment + " to container " + container + " which is not a FragmentContainerView");
    }

    /**
     * Used for the reuse case; the previous ID appears verbatim in the message.
     */
    public ContainerViolation(Fragment fragment, String previousFragmentId) {
        super(fragment, "Attempting to reuse fragment " + fragment + " with previous ID " + previousFragmentId);
    }
}
