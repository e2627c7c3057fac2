/*
 * Click handler for the file dialogs of the secure folder and the system album, with mode choosing
 * the action. Mode 0 is an item options menu on SecureFolderActivity: choice 0 renames the item's
 * file into files/videos, and choice 1 opens a confirmation dialog whose yes button is a new
 * listener in mode 1. Mode 1 deletes the file, and any other mode hands the item to
 * SystemAlbumActivity's MoveFileTask. In modes 0 and 1 a successful rename or delete also removes
 * the item at position from videos and refreshes the adapter and empty view.
 */
package app.ui.callbacks;

import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import app.model.VideoItem;

import com.rentafen.xzimu.R;
import com.rentafen.xzimu.activity.SecureFolderActivity;
import com.rentafen.xzimu.activity.SystemAlbumActivity;

import java.io.File;

// 定义文件操作对话框的回调接口
public final class FileActionDialogListener implements DialogInterface.OnClickListener {

    /**
     * Selects the branch in onClick and also fixes which activity type target must be: modes 0 and
     * 1 cast it to SecureFolderActivity and all other modes to SystemAlbumActivity, so a mismatch
     * throws ClassCastException.
     */
    public final int mode;
    public final androidx.appcompat.app.AppCompatActivity target;
    /**
     * Index into the activity's videos list, captured when the listener is built and used
     * unchanged at click time.
     */
    public final int position;

    /**
     * 构造函数
     */
    public FileActionDialogListener(androidx.appcompat.app.AppCompatActivity activity, int position, int mode) {
        this.mode = mode;
        this.target = activity;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        switch (this.mode) {
            case 0: {
                SecureFolderActivity activity = (SecureFolderActivity) target;
                int position = this.position;
                // which = 0
                // 表示将文件移动到 videos 文件夹
                if (which == 0) {
                    // 获取要处理的 VideoItem 对象
                    VideoItem videoItem = (VideoItem) activity.videos.get(position);
                    // 获取文件的 URI
                    Uri fileUri = videoItem.uri;
                    // 根据 URI 创建一个 File 对象
                    File sourceFile = new File(fileUri.getPath());
                    // 获取应用私有目录下的 videos 文件夹
                    File videosDir = new File(activity.getFilesDir(), "videos");

                    // 检查 videos 文件夹是否存在，如果不存在则创建
                    if (!videosDir.exists()) {
                        // The result of mkdirs is not checked; if the folder cannot be made, the
                        // rename below returns false and the failure branch logs it.
                        videosDir.mkdirs();
                    }

                    // 创建目标文件对象，位于 videos 文件夹中，文件名与原文件相同
                    File targetFile = new File(videosDir, sourceFile.getName());

                    // 尝试移动文件到目标位置
                    boolean success = sourceFile.renameTo(targetFile);
                    // renameTo reports failure only by returning false, so the list and adapter
                    // change only after the file really moved; on failure the item stays listed.
                    if (success) {
                        // 如果移动成功，从视频列表中移除该 VideoItem 对象
                        activity.videos.remove(position);
                        // 通知适配器数据发生变化，刷新列表
                        activity.adapter.notifyDataSetChanged();
                        // 更新空视图的显示状态
                        activity.updateEmptyView();
                        // 输出移动成功的日志信息
                        Log.e("XTAG", "File moved to secure folder: " + targetFile.getPath());
                    } else {
                        // 如果移动失败，输出错误日志信息
                        Log.e("XTAG", "Failed to move file: " + sourceFile.getPath());
                    }
                }  // which = 1
                // 表示 “删除” 操作，先弹出确认对话框
                else if (which == 1) {
                    // Nothing is deleted here. The confirmation dialog is built from string
                    // resources, and only its yes button, a mode 1 listener for the same target
                    // and position, performs the delete; the no button has a null listener and
                    // just closes the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                    String title = activity.getString(R.string.delete_title);
                    builder.setTitle(title);

                    String message = activity.getString(R.string.delete_confirm);
                    builder.setMessage(message);

                    String positiveButtonText = activity.getString(R.string.delete_yes);
                    FileActionDialogListener listener = new FileActionDialogListener(target, position, 1);
                    builder.setPositiveButton(positiveButtonText, listener);

                    String negativeButtonText = activity.getString(R.string.delete_no);
                    builder.setNegativeButton(negativeButtonText, null);

                    builder.show();
                }
                // Any which value other than 0 or 1 reaches this point and does nothing.
                return;
            }
            case 1: {

                SecureFolderActivity activity = (SecureFolderActivity) target;
                int position = this.position;
                VideoItem videoItem = (VideoItem) activity.videos.get(position);
                Uri fileUri = videoItem.uri;

                // getPath keeps only the path part of the item's URI, and that path is the file
                // that gets deleted.
                File file = new File(fileUri.getPath());
                boolean deleted = file.delete();
                // As with the move, the item leaves the list only when delete returned true; a
                // failed delete logs the path and leaves the list unchanged.
                if (deleted) {
                    activity.videos.remove(position);
                    activity.adapter.notifyDataSetChanged();
                    activity.updateEmptyView();
                } else {
                    Log.e("XTAG", "Failed to delete file: " + fileUri.getPath());
                }
                return;
            }
            default: {
                // Imports by copying through MoveFileTask into files/videos; this listener does
                // not remove the item from the album list.
                SystemAlbumActivity activity = (SystemAlbumActivity) target;
                int position = this.position;
                VideoItem videoItem = activity.videos.get(position);
                Uri videoUri = videoItem.uri;
                // The destination folder is created first if it is missing, so MoveFileTask is
                // given the path of a folder that has been made.
                File videosDir = new File(activity.getFilesDir(), "videos");
                if (!videosDir.exists()) {
                    videosDir.mkdirs();
                }
                // MoveFileTask is an inner class of SystemAlbumActivity, so it is created through
                // the activity instance and given the source URI and the destination folder path.
                SystemAlbumActivity.MoveFileTask task = activity.new MoveFileTask(videoUri, videosDir.getPath());
                task.execute(new Void[0]);
                return;
            }
        }
    }
}
