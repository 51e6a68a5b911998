package de.lorrilix.androidapp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.data.Constants;

import java.io.File;

/**
 * Lets the user pick camera or gallery as the source for one photo purpose, given by the int
 * argument "choose_photo". The camera option hands that purpose back to the host activity through
 * OnCreatePhotoListener and leaves the capture to it. The gallery option opens the system image
 * picker from the activity, with a request code chosen from the purpose, so the result arrives in
 * the activity's onActivityResult. Either choice dismisses the dialog.
 */
public class PictureChooserDialogFragment extends DialogFragment {
    public interface OnCreatePhotoListener {
        void onPhotoCreated(int type);
    }

    private OnCreatePhotoListener listener;
    private SharedPreferences prefs;
    private int type;
    private File file = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement the listener; otherwise attaching throws with a
            // message naming the interface.
            listener = (OnCreatePhotoListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnCreatePhotoListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        prefs = getActivity().getSharedPreferences("fragmutti.prefs", Context.MODE_PRIVATE);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.photo_chooser, null);

        // The purpose is kept in a field so that both click handlers below can use it.
        this.type = getArguments().getInt("choose_photo");

        TextView cam_label = (TextView) v.findViewById(R.id.picture_chooser_cam_label);
        TextView gallery_label = (TextView) v.findViewById(R.id.picture_chooser_gallery_label);

        LinearLayout camOption = (LinearLayout) v.findViewById(R.id.picture_chooser_cam);
        camOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the purpose code is passed on; the host activity creates the photo itself.
                listener.onPhotoCreated(type);

                PictureChooserDialogFragment.this.dismiss();
            }
        });

        LinearLayout galleryOption = (LinearLayout) v.findViewById(R.id.picture_chooser_gallery);
        galleryOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent();
                i.setType("image/*");
                i.setAction(Intent.ACTION_GET_CONTENT);

                // Stays 0 when the purpose matches none of the three known codes, in which case
                // the picker is still started, but with request code 0.
                int return_code = 0;

                // map the chooser type to the matching gallery request code
                if (type == Constants.MAKE_PREPHOTO_CODE) {
                    return_code = Constants.FILE_CHOOSER_PRE;
                } else if (type == Constants.MAKE_POSTPHOTO_CODE) {
                    return_code = Constants.FILE_CHOOSER_POST;
                } else if (type == Constants.MAKE_COMMENT_PICTURE_CODE) {
                    return_code = Constants.FILE_CHOOSER_COMMENT;
                } else {
                    Log.e("MUTTI", "unknown photo chooser type");
                }
                // Started on the activity rather than the fragment, so the activity receives this
                // exact request code; for example MAKE_POSTPHOTO_CODE arrives there as
                // FILE_CHOOSER_POST.
                getActivity().startActivityForResult(
                        Intent.createChooser(i,
                                getResources().getText(R.string.choose_source)),
                        return_code);

                // close dialog
                PictureChooserDialogFragment.this.dismiss();
            }
        });

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The custom layout holds the two clickable options, so the dialog has no buttons of its
        // own.
        builder.setTitle("Quelle wählen");
        builder.setView(v);

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
