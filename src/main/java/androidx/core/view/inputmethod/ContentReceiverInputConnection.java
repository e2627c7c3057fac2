/*
 * Wraps an input method connection so that content the keyboard commits, such as an image, is
 * first offered to the view's content receivers through ViewCompat. The committed item becomes a
 * ClipData with its description and content Uri, plus its link Uri and extras, tagged as coming
 * from the input method. The wrapped connection gets the original call only when read permission
 * can't be obtained or the view leaves some content unconsumed.
 */
package androidx.core.view.inputmethod;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;

public final class ContentReceiverInputConnection extends InputConnectionWrapper {

    public final View view;

    public ContentReceiverInputConnection(InputConnection inputConnection,
               View view) {
        // Passing false makes the wrapped target fixed, so setTarget can't swap it later.
        super(inputConnection, false);
        this.view = view;
    }

    @Override
    public final boolean commitContent(InputContentInfo inputContentInfo,
                                       int flags,
                                       Bundle opts) {
        InputContentInfoCompat inputContentInfoCompat =
                (inputContentInfo == null) ? null
                        : InputContentInfoCompat.wrap(
                                inputContentInfo);
        Bundle bundle;
        // Flag bit 1 asks for read permission on the content before it is passed on.
        if ((flags & InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                inputContentInfoCompat.requestPermission();
            } catch (Exception e) {
                Log.w(
                        "InputConnectionCompat",
                        "Can't insert content from IME; requestPermission() failed",
                        e);
                // Without the permission the content is not offered to the view; the unchanged
                // call goes to the wrapped connection instead.
                return super.commitContent(inputContentInfo, flags, opts);
            }
            // Copying opts leaves the caller's bundle untouched while the framework
            // InputContentInfo is added under the extras key for receivers to reach.
            bundle =
                    (opts == null)
                            ? new Bundle()
                            : new Bundle(opts);
            bundle.putParcelable(
                    "androidx.core.view.extra.INPUT_CONTENT_INFO",
                    (InputContentInfo)
                            inputContentInfoCompat.unwrap());
        } else {
            bundle = opts;
        }
        // The clip holds a single item, the content Uri, under the description the input method
        // supplied.
        ClipData clip =
                new ClipData(
                        inputContentInfoCompat
                                .getDescription()
                                ,
                        new ClipData.Item(
                                inputContentInfoCompat
                                        .getContentUri()));
        ContentInfoCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder = new ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_INPUT_METHOD);
        } else {
            builder = new ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_INPUT_METHOD);
        }
        builder.setLinkUri(
                inputContentInfoCompat
                        .getLinkUri());
        builder.setExtras(bundle);
        // performReceiveContent returns the part the view did not consume; null means everything
        // was taken, so the commit counts as handled and the wrapped connection is skipped.
        if (ViewCompat.performReceiveContent(view, builder.build()) == null) {
            return true;
        }
        return super.commitContent(inputContentInfo, flags, opts);
    }
}
