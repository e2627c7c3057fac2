/*
 * Serves two roles through one owner. As an activity-result callback, it shows a VideoListFragment
 * dialog for a picked video's URI that offers to copy it locally or play it, and
 * MoveConfirmListener handles the choice. As a LiveData observer, it replaces a
 * SecureFolderActivity's video list with each new value, refreshes the adapter and updates the
 * empty view.
 */
package ui.secure;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;

import com.rentafen.xzimu.R;
import com.rentafen.xzimu.activity.SecureFolderActivity;

import java.util.List;

import app.fragment.MoveConfirmListener;
import app.fragment.VideoListFragment;

/**
 * Handles a picked video result and updates of the secure folder's video list.
 */
public final class FolderEventListener
        implements Observer, androidx.activity.result.ActivityResultCallback<ActivityResult> {

    /**
     * Its type depends on the callback used: onActivityResult() casts it to VideoListFragment and onChanged() to
     * SecureFolderActivity, so each instance serves only one of them.
     */
    public final Object owner;

    public FolderEventListener(Object owner) {
        this.owner = owner;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        VideoListFragment owner = (VideoListFragment) this.owner;
        // A cancelled pick, a missing intent or a missing URI ends the method without showing a
        // dialog.
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent intent = result.getData();
            if (intent != null) {
                Uri uri = intent.getData();
                if (uri != null) {
                    CharSequence[] items = {
                            owner.getString(R.string.video_action_copy_local),
                            owner.getString(R.string.video_action_play)
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(owner.getContext());
                    String title = owner.getString(R.string.video_action_title);
                    builder.setTitle(title);
                    // The order of items sets the index the listener receives: 0 for copying
                    // locally, 1 for playing.
                    MoveConfirmListener listener = new MoveConfirmListener(owner, uri);
                    builder.setItems(items, listener);
                    builder.show();
                }
            }
        }
    }

    @Override
    public final void onChanged(Object value) {
        SecureFolderActivity owner = (SecureFolderActivity) this.owner;
        // The value must be a non-null List of the activity's video type; its elements are copied
        // into owner.videos, which stays the same list object.
        List list = (List) value;
        {
            owner.videos.clear();
            owner.videos.addAll(list);
            // The whole list is rebound after the replacement, then updateEmptyView lets the empty
            // state follow the new contents.
            owner.adapter.notifyDataSetChanged();
            owner.updateEmptyView();
        }
    }

}
