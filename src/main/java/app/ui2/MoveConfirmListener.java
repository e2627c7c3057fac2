package app.ui2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;

import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.fragment.violation.DispatchRunnable;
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
        // Choice 0 starts the work at once with no progress UI. Choice 1 shows a progress dialog
        // first. Other values do nothing.
        if (which == 0) {
            Thread thread = new Thread(new DispatchRunnable(fragment, 3, uri));
            thread.start();
        } else if (which == 1) {
            ProgressDialogFragment progressFragment = new ProgressDialogFragment();
            // Kept on the fragment so DismissProgressRunnable can close it later.
            fragment.progressDialog = progressFragment;

            progressFragment.b0 = false;
            Dialog dialog2 = progressFragment.g0;
            if (dialog2 != null) {
                // Not cancelable, so the user cannot close it while the task runs.
                dialog2.setCancelable(false);
            }

            DialogFragment cancelProgress = fragment.progressDialog;

            FragmentManager manager = fragment.m();
            cancelProgress.i0 = false;
            cancelProgress.j0_3 = true;

            BackStackRecord transaction = new BackStackRecord(manager);
            transaction.o = true;

            // The dialog is committed under the tag "progressDialog" before the worker thread
            // starts.
            transaction.doAddOp(0, cancelProgress, "progressDialog", 1);
            transaction.d(false);

            Thread thread = new Thread(new TaskRunnable(fragment, 4, uri));
            thread.start();
        }
    }

}
