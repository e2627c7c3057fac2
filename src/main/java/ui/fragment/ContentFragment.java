/*
 * An empty FragmentManager subclass that adds no behaviour.
 */
package ui.fragment;

import androidx.fragment.app.FragmentManager;

public final class ContentFragment extends FragmentManager {
}
