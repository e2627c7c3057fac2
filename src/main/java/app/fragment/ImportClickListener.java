/*
 * Dialog button listener that hands every click to its VideoListFragment, which launches the video
 * picker registered in onCreateView.
 */
package app.fragment;

import android.content.DialogInterface;

/**
 * Opens the video picker, whichever button was pressed.
 */
public final class ImportClickListener implements DialogInterface.OnClickListener {


    public final VideoListFragment fragment;

    public ImportClickListener(VideoListFragment fragment) {

        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // pickVideo needs pickLauncher, which onCreateView sets, so the fragment's view must
        // already exist.
        fragment.pickVideo();
    }
}
