/*
 * Shows a full-screen gallery of pictures that the user can swipe through. onCreate reads the
 * picture strings, a shared type and a start position from the launching intent, and closes the
 * activity at once when the string array is missing. The inner adapter builds one slide fragment
 * per list entry on demand. Each fragment gets the activity-wide type and its own string as
 * arguments, so every page in one gallery uses the same type.
 */
package de.lorrilix.androidapp.activities;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;

import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.fragments.PictureSlideFragment;

import java.util.Arrays;
import java.util.List;

public class PictureViewActivity extends MasterActivity {
    /** The bounding box length we resize images to */
    public static final int IMAGE_MAX_SIZE = 900;

    /**
     * Values expected in the type extra and forwarded unchanged to every slide fragment. When the
     * extra is absent, TYPE_URL is used.
     */
    public static final int TYPE_URL = 1;
    public static final int TYPE_FILE = 2;
    public static final int TYPE_CONTENT = 3;

    private ViewPager pager;

    /** The pager adapter for the view pager... displays pictures */
    private PagerAdapter pagerAdapter;

    private Picasso picasso;
    private MuttiApplication app;

    private List<String> pictures;
    private int type;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The no-title and fullscreen settings come before super.onCreate and setContentView
        // because Android requires window features to be requested before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.pictureview_pager);

        super.setupDrawer();

        app = (MuttiApplication) getApplication();
        picasso = app.getPicasso();

        String[] imgUrls = getIntent().getStringArrayExtra(
            "de.frag-mutti.url_all");

        // Without the array there is nothing to page through, so the activity finishes instead of
        // showing an empty pager.
        if (imgUrls != null) {
            pictures = Arrays.asList(imgUrls);

            // We either have URLs of already uploaded pictures, or we have local files
            type = getIntent().getIntExtra("de.frag-mutti.type", TYPE_URL);

            // Index into the pictures list of the page shown first. It defaults to 0, the first
            // picture, when the caller passes no position.
            int currentPosition = getIntent().getIntExtra("de.frag-mutti.position", 0);

            this.pager = (ViewPager) findViewById(R.id.pager);

            pagerAdapter = new PictureViewPagerAdapter(
                getSupportFragmentManager());

            // The adapter must be attached before setCurrentItem so that the pager knows how many
            // pages exist when it jumps to the start position.
            pager.setAdapter(pagerAdapter);

            pager.setCurrentItem(currentPosition);

        } else {
            this.finish();
        }
    }

    /**
     * Pager adapter that creates one picture slide fragment per picture.
     */
    private class PictureViewPagerAdapter extends FragmentStatePagerAdapter {

        public PictureViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Called by the pager whenever it needs a page. The position indexes straight into
         * pictures, so positions 0 to getCount() - 1 map to the entries in intent order.
         */
        @Override
        public Fragment getItem(int position) {
            String url = pictures.get(position);

            Bundle args = new Bundle();

            args.putInt("de.frag-mutti.type", type);
            args.putString("de.frag-mutti.url", url);

            Fragment fragment = new PictureSlideFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // The page count follows the list built from the intent array, which keeps the same
            // length for the life of the activity.
            return pictures.size();
        }
    }

}
