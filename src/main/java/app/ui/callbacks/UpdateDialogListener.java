/*
 * Update dialog button that opens the download url through ACTION_VIEW and, for a required update,
 * finishes MainActivity.
 */
package app.ui.callbacks;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.rentafen.xzimu.activity.MainActivity;

public final class UpdateDialogListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public final String url;

    public final int optional;

    public UpdateDialogListener(MainActivity activity, String url, int optional) {
        this.activity = activity;
        this.url = url;
        this.optional = optional;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.url));
        this.activity.startActivity(browserIntent);
        // When optional is 0 the activity finishes after the link opens; any other value keeps it
        // open.
        if (this.optional == 0) {
            this.activity.finish();
        }
    }
}
