/*
 * Shows one zoomable picture named by the fragment arguments, loaded through the application's
 * shared Picasso instance with a placeholder until the image arrives.
 */
package de.lorrilix.androidapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.activities.MuttiApplication;
import de.lorrilix.androidapp.activities.PictureViewActivity;
import de.lorrilix.androidapp.tools.TouchImageView;

/**
 * This is a FragmentView for showing a single picture.
 */

public class PictureSlideFragment extends Fragment {

    private Picasso picasso;
    private MuttiApplication app;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.pictureview, container, false);

        app = (MuttiApplication) getActivity().getApplication();
        picasso = app.getPicasso();

        String url = getArguments().getString("de.frag-mutti.url");

        // Without a url the inflated layout is returned with no image loaded.
        if (url != null) {
            // Every "thumbnails" in the value becomes "big", so ".../thumbnails/a.jpg" loads
            // ".../big/a.jpg".
            String url_big = url.replace("thumbnails", "big");

            // With no type argument the value is treated as a web URL.
            int type = getArguments().getInt("de.frag-mutti.type", PictureViewActivity.TYPE_URL);

            if (type == PictureViewActivity.TYPE_FILE) {
                url_big = "file://" + url_big; // local file path
            }

            TouchImageView iv = (TouchImageView) rootView.findViewById(R.id.the_picture);
            picasso.load(url_big).placeholder(R.drawable.ic_placeholder).into(iv);
        }


        return rootView;
    }
}
