/*
 * Dialog button listener that closes the dialog it belongs to when clicked.
 */
package app.ui.callbacks;

import android.content.DialogInterface;

// 这是一个自定义的对话框监听器类，实现了 DialogInterface.OnClickListener 接口
public final class DismissDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public DismissDialogListener(int mode) {
        super();
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        // The mode 0 branch and the default branch both dismiss, so every mode value behaves the
        // same and which is ignored.
        switch (this.mode){
            case 0: {
                dialog.dismiss();
                break;
            }
            default: {
                dialog.dismiss();
            }
        }
    }
}
