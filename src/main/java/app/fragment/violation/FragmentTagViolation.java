package app.fragment.violation;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Reported when the {@code <fragment>} tag is used to add a fragment to a container.
 */
public final class FragmentTagViolation extends FragmentViolation {

    /**
     * The message embeds both the fragment and the target container through their string forms.
     */
    public FragmentTagViolation(Fragment fragment, ViewGroup container) {
        super(fragment, "Attempting to use <fragment> tag to add fragment " + fragment + " to container " + container);
    }
}
