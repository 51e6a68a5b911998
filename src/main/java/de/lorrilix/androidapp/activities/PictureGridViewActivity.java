package de.lorrilix.androidapp.activities;

import android.content.Context;
import android.os.Bundle;
import android.widget.AbsListView;
import android.widget.GridView;

import androidx.appcompat.widget.Toolbar;

import com.squareup.picasso.Picasso;

import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.adapter.ImageAdapter;

import java.util.Arrays;
import java.util.List;

/**
 * Gallery grid of the image URLs passed in the Intent. It finishes at once when the
 * "de.frag-mutti.url_all" string array is missing.
 */
public class PictureGridViewActivity extends MasterActivity {

    // Image view type
    public static final int TYPE_URL = 1;
    public static final int TYPE_FILE = 2;
    public static final int TYPE_CONTENT = 3;
    // Maximum image size
    public static final int IMAGE_MAX_SIZE = 900;
    // Picasso (caches the images)
    private Picasso picasso;
    // MuttiApplication
    private MuttiApplication app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pictureview_grid);

        app = (MuttiApplication) getApplication();
        picasso = app.getPicasso();

        // Set up Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle("Galerie");

        // Setup Navigation Drawer
        super.setupDrawer();

        // Get and parse the Intent data
        String[] extra_all_images = getIntent().getStringArrayExtra("de.frag-mutti.url_all");

        // Display the GridView if URLs present in the Intent
        if (extra_all_images != null) {
            // Fill the Array with the List of URLS
            List url_array_list = Arrays.asList(extra_all_images);
            // Get the GridView
            GridView gridView = (GridView) findViewById(R.id.grid_view);
            // Set the Adapter, pass it the List of URL Strings
            gridView.setAdapter(new ImageAdapter(this, url_array_list));
            // Pauses image loading while the grid is flung.
            gridView.setOnScrollListener(new ScrollListener(this));

            // URL String Array not present -> Close the Activity
        } else {
            finish();
        }
    }

    /**
     * Pauses Picasso requests tagged with this context during a fling and resumes them otherwise.
     * Only requests carrying this context as their tag are affected. Picasso.with returns the
     * library's default instance.
     */
    private class ScrollListener implements AbsListView.OnScrollListener {

        private final Context context;

        public ScrollListener(Context context) {
            this.context = context;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            final Picasso picasso = Picasso.with(context);

            // A touch scroll counts as resume, so only SCROLL_STATE_FLING pauses loading.
            if (scrollState == SCROLL_STATE_IDLE || scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                picasso.resumeTag(context);
            } else {
                picasso.pauseTag(context);
            }
        }

        /**
         * Only scroll state changes matter here, so this stays empty.
         */
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    }
}
