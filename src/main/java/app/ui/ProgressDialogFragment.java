/*
 * Dialog fragment whose whole content is the dialog_progress layout, inflated with attachToRoot
 * false because the fragment framework attaches the returned view itself.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rentafen.xzimu.R;

public class ProgressDialogFragment extends androidx.fragment.app.DialogFragment {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_progress, container, false);
    }
}
