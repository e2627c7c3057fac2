package ui.fragment;

import androidx.fragment.app.x_2;

/**
 * Declares no members of its own; all behavior comes from the superclass.
 */
public final class ContentFragment extends x_2 {
}
