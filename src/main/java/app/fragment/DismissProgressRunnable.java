/*
 * Runs on a VideoListFragment to close the progress dialog stored on it, so it can be posted back
 * from background work.
 */
package app.fragment;

import androidx.fragment.app.DialogFragment;

public final class DismissProgressRunnable implements Runnable {

    public final int mode;




    public final VideoListFragment fragment;

    public DismissProgressRunnable(VideoListFragment fragment, int mode) {

        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // Both cases dismiss the stored dialog and clear the field. The null check makes a second
        // run, or a run before any dialog was shown, do nothing.
        switch (mode)
        {
            case 0:
                DialogFragment cancelProgress = fragment.progressDialog;
                if (cancelProgress != null) {
                    cancelProgress.dismiss();
                    fragment.progressDialog = null;
                }
                break;

            default:
                DialogFragment progress = fragment.progressDialog;
                if (progress != null) {
                    progress.dismiss();
                    fragment.progressDialog = null;
                }
                break;
        }
    }
}
