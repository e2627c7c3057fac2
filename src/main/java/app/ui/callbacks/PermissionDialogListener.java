/*
 * Dialog button handler on SystemAlbumActivity that leads the user to grant storage access. Mode 0
 * asks for the permissions inside the app, and any other mode opens the system settings screen.
 */
package app.ui.callbacks;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.rentafen.xzimu.activity.SystemAlbumActivity;

// 定义权限对话框的点击监听器
public final class PermissionDialogListener implements DialogInterface.OnClickListener {

    public final int mode;

    public final SystemAlbumActivity activity;

    /**
     * 构造函数
     */
    public PermissionDialogListener(SystemAlbumActivity activity, int mode) {
        this.mode = mode;

        this.activity = activity;
    }

    /**
     * 当用户点击对话框的按钮时，会调用此方法
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Mode 0 passes the storage read/write pair and code 123456 to requestPermissions; any other mode
        // opens the all-files-access settings screen. which is ignored.
        switch (this.mode){
            case 0: {
                SystemAlbumActivity activity = this.activity;
                String[] permissions = {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                // The result reaches the activity's onRequestPermissionsResult with request code
                // 123456, so that handler has to check for the same code.
                androidx.core.app.ActivityCompat.requestPermissions(activity, permissions, 123456);
                break;
            }
            default: {
                Context context = this.activity;
                // This settings action exists from Android 11 (API 30). The intent carries no
                // package data, so it opens the general list rather than this app's own entry.
                Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                context.startActivity(intent);
            }
        }

    }
}
