/*
 * Handles the two-choice dialog about moving a picked video. Each choice starts a new background
 * thread for the given uri and the owning VideoListFragment.
 */
package app.fragment;

import android.content.DialogInterface;
import android.net.Uri;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.tasks.DispatchRunnable;
import app.tasks.TaskRunnable;
import app.ui.ProgressDialogFragment;

public final class MoveConfirmListener implements DialogInterface.OnClickListener {


    public final VideoListFragment fragment;
    public final Uri uri;

    public MoveConfirmListener(VideoListFragment fragment, Uri uri) {

        this.fragment = fragment;
        this.uri = uri;
    }


    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Choice 0 starts DispatchRunnable with mode 3 and shows nothing. Any which value other
        // than 0 or 1 does nothing.
        if (which == 0) {
            Thread thread = new Thread(new DispatchRunnable(fragment, 3, uri));
            thread.start();
        } else if (which == 1) {
            ProgressDialogFragment progressFragment = new ProgressDialogFragment();
            // The dialog is stored on the fragment before it is shown, because
            // DismissProgressRunnable finds it there and clears it. It cannot be cancelled, so it
            // stays up until that dismissal.
            fragment.progressDialog = progressFragment;

            progressFragment.setCancelable(false);

            DialogFragment progressDialog = fragment.progressDialog;

            FragmentManager manager = fragment.getParentFragmentManager();

            progressDialog.show(manager, "progressDialog");

            // The task is started only after show(), so the dialog is already queued when the work
            // begins.
            Thread thread = new Thread(new TaskRunnable(fragment, 4, uri));
            thread.start();
        }
    }

}
