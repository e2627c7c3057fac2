/*
 * Handles the actions for one video row in a VideoListFragment, chosen by mode. Mode 0 answers the
 * long-press menu: item 0 moves the file into a private folder, and item 1 opens a confirmation
 * dialog. That dialog's positive button is a second instance of this class with mode 1, which
 * falls into the default branch and deletes the file. Each branch edits the fragment's shared
 * videos list only after the file operation succeeds, then refreshes the adapter and the empty
 * view.
 */
package app.fragment;

import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.rentafen.xzimu.R;

import java.io.File;

import app.model.VideoItem;

public final class VideoActionListener implements DialogInterface.OnClickListener
{
    public final int mode;


    public final VideoListFragment fragment;
    /**
     * This is the position in fragment.videos, taken when the menu was opened and reused by the
     * mode 1 instance created for confirmation.
     */
    public final int index;

    public VideoActionListener(VideoListFragment fragment, int index, int mode)
    {
        this.mode = mode;
        this.fragment= fragment;
        this.index = index;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        switch (mode)
        {
            case 0:
                if (which == 0)
                {
                    VideoItem item = (VideoItem) fragment.videos.get(index);
                    Uri videoUri = item.uri;
                    // The File is built from the uri's path component, so this treats the uri as
                    // pointing at a file path.
                    File sourceFile = new File(videoUri.getPath());

                    // The destination is "secure_videos" under the app's internal files directory.
                    // It is created on first use and the file keeps its name there.
                    File secureFolder = new File(fragment.getContext().getFilesDir(), "secure_videos");
                    if (!secureFolder.exists()) {
                        secureFolder.mkdirs();
                    }

                    File secureFile = new File(secureFolder, sourceFile.getName());

                    // File.renameTo moves the file without copying it and returns false on
                    // failure, for example when source and destination are on different
                    // filesystems. In that case the list is left unchanged and the failure is only
                    // logged.
                    if (sourceFile.renameTo(secureFile))
                    {
                        // The row is removed only after a successful move, then the adapter and
                        // empty view are refreshed in that order, as the videos field requires.
                        fragment.videos.remove(index);
                        fragment.adapter.notifyDataSetChanged();

                        fragment.updateEmptyView();

                        Log.e("XTAG", "File moved to secure folder: " + secureFile.getPath());
                    }
                    else
                    {
                        Log.e("XTAG", "Failed to move file: " + sourceFile.getPath());
                    }
                }
                else if (which == 1)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
                    String delete_title = fragment.getString(R.string.delete_title);
                    builder.setTitle(delete_title);
                    String delete_confirm = fragment.getString(R.string.delete_confirm);
                    builder.setMessage(delete_confirm);
                    String delete_yes = fragment.getString(R.string.delete_yes);
                    // The confirmation reuses this class with mode 1 and the same index, so
                    // confirming runs the delete branch below. The negative button has no
                    // listener, so the builder's default of just closing the dialog applies.
                    VideoActionListener listener = new VideoActionListener(fragment, index, 1);
                    builder.setPositiveButton(delete_yes, listener);
                    String delete_no = fragment.getString(R.string.delete_no);
                    builder.setNegativeButton(delete_no, null);
                    builder.show();
                }
                break;

            // Reached for mode 1 and for any other mode that is not 0. When File.delete returns
            // false, the row stays in the list and the failure is logged.
            default:
                VideoItem item = (VideoItem) fragment.videos.get(index);
                Uri videoUri = item.uri;
                File file = new File(videoUri.getPath());
                if (file.delete())
                {
                    fragment.videos.remove(index);
                    fragment.adapter.notifyDataSetChanged();
                    fragment.updateEmptyView();
                }
                else
                {
                    Log.e("XTAG", "Failed to delete file: " + videoUri.getPath());
                }
                break;
        }
    }
}
