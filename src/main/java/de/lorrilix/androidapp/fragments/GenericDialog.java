/*
 * Shows a yes/no dialog that the user cannot dismiss by back or outside taps, and reports the
 * answer to the hosting activity, which must implement OnGenericDialogListener. onAttach stores
 * the activity as the listener. onCreateDialog reads the message from the arguments and wires both
 * buttons to call back with true or false. The same arguments bundle is handed back, so the caller
 * can pass its own context through the dialog.
 */
package de.lorrilix.androidapp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * generic dialog fragment
 */

public class GenericDialog extends DialogFragment {
    public interface OnGenericDialogListener {
        public void onGenericDialog(boolean answer, Bundle extra);
    }

    OnGenericDialogListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement the interface fails here, when the fragment attaches,
            // rather than on the first button press.
            listener = (OnGenericDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement GenericDialogListener");
        }
    }

    /**
     * generates a yes / no dialog
     * @param savedInstanceState
     * @return Dialog
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String message = null;

        Bundle b = getArguments();


        // Arguments must be set before the dialog is shown; a missing text key gives an empty
        // message.
        message = b.getString("yesno.text");
        if (message == null) message = "";

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setPositiveButton("Neue App installieren", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.onGenericDialog(true, getArguments());
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Schließen", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.onGenericDialog(false, getArguments());
                dialog.dismiss();
            }
        });

        builder.setCancelable(false);

        // Create the AlertDialog object and return it
        AlertDialog d = builder.create();


        // With the builder's setCancelable(false), this leaves the two buttons as the user's only
        // way to close the dialog.
        d.setCanceledOnTouchOutside(false);
        d.setCancelable(false);


        return d;
    }
}
