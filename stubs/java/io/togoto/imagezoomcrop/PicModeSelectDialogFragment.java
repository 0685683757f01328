/*
 * Stand-in for the ImageZoomCrop library's PicModeSelectDialogFragment (io.togoto.imagezoomcrop),
 * written from EditProfileActivity's use: asks whether the picture comes from the camera or the
 * gallery.
 */
package io.togoto.imagezoomcrop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A list dialog with the two modes "Camera" and "Gallery"; the chosen one is passed to the
 * listener (the activity that shows the dialog, when it implements the listener and none was set).
 */
public class PicModeSelectDialogFragment extends DialogFragment {

    private static final String[] MODES = {"Camera", "Gallery"};

    private IPicModeSelectListener iPicModeSelectListener;

    public interface IPicModeSelectListener {
        void onPicModeSelected(String mode);
    }

    public void setiPicModeSelectListener(IPicModeSelectListener listener) {
        iPicModeSelectListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("Select picture")
                .setItems(MODES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        IPicModeSelectListener listener = iPicModeSelectListener;
                        if (listener == null && getActivity() instanceof IPicModeSelectListener) {
                            // a dialog restored after a configuration change has lost the listener
                            listener = (IPicModeSelectListener) getActivity();
                        }
                        if (listener != null) {
                            listener.onPicModeSelected(MODES[which]);
                        }
                    }
                })
                .create();
    }
}
