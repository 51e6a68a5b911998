/*
 * Supplies square image views for a gallery of picture URLs taken from a caller's list, which is
 * held by reference, so removePicture changes the caller's list too. Each view loads the "detail"
 * variant of its URL through the application's shared Picasso instance, tagged with the activity,
 * and a tap opens PictureViewActivity with the tapped position and every URL in the list.
 */
package de.lorrilix.androidapp.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.activities.MuttiApplication;
import de.lorrilix.androidapp.activities.PictureViewActivity;
import de.lorrilix.androidapp.tools.MuttiTools;
import de.lorrilix.androidapp.views.SquareImageView;

import java.util.List;

public class ImageAdapter extends BaseAdapter {

    private String url = null;
    private List<String> pictures;
    private Activity activity;
    private MuttiApplication app;
    private Picasso picasso;
    int mGalleryItemBackground;

    public ImageAdapter(Activity a, List<String> urls) {
        activity = a;
        pictures = urls;
        app = (MuttiApplication) a.getApplication();
        picasso = app.getPicasso();
    }

    public void removePicture(int position) {
        pictures.remove(position);

        notifyDataSetChanged();
    }


    public int getCount() {
        return pictures.size();

    }

    public Object getItem(int position) {
        return pictures.get(position);
    }

    public long getItemId(int position) {
        // Positions double as ids, so ids shift after removePicture.
        return position;
    }

    /**
     * Return a SquareImageView which loads an image with its supplied URL
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new view is built on every call and convertView is not reused.
        final SquareImageView imageView = new SquareImageView(activity);

        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        url = (String) getItem(position);
        // Every occurrence of "thumbnails" in the URL is replaced, so the grid shows the detail
        // image while allUrl below still carries the unmodified URLs.
        url = url.replace("thumbnails", "detail");

        picasso.load(url).placeholder(R.drawable.ic_placeholder).tag(activity).into(imageView);
        // Copied when the view is built, so a later removal is not reflected in an existing view's
        // click handler until the view is rebuilt.
        final String[] allUrl = pictures.toArray(new String[pictures.size()]);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, PictureViewActivity.class);
                intent.putExtra("de.frag-mutti.type", 1);
                intent.putExtra("de.frag-mutti.position", position);
                intent.putExtra("de.frag-mutti.url_all", allUrl);

                MuttiTools.changeActivity(activity, intent);
            }
        });

        return imageView;
    }
}
