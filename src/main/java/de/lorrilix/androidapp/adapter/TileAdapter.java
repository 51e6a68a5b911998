package de.lorrilix.androidapp.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.activities.MuttiApplication;
import de.lorrilix.androidapp.activities.TipActivity;
import de.lorrilix.androidapp.data.TileItem;
import de.lorrilix.androidapp.tools.MuttiTools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * RecyclerView adapter for the tip tiles. data holds the tiles in display order and dataIds their
 * tip_ids. The add and remove methods keep both in step so each tip_id appears at most once. None
 * of them notify the adapter, so callers must.
 */
public class TileAdapter extends RecyclerView.Adapter<TileAdapter.ViewHolder> {

    public ArrayList<TileItem> data = new ArrayList<>();
    /**
     * Mirror of the tip_ids in data. Changing data directly without updating this set breaks the
     * duplicate check.
     */
    public Set<Integer> dataIds = new HashSet<>();

    // the application instance (for Picasso)
    private MuttiApplication app;

    // the activity hosting the tiles
    private Activity thisActivity;

    private Picasso picasso;

    /**
     * Initializes some private fields to be used by the
     * cards.
     */
    public TileAdapter(Activity thisActivity) {

        this.thisActivity = thisActivity;

        // Requires the application class to be MuttiApplication, which supplies the Picasso
        // instance.
        app = (MuttiApplication) this.thisActivity.getApplication();
        picasso = app.getPicasso();
    }

    /**
     * Inflates the tile layout.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tile_item, parent, false);

        return new ViewHolder(view, new ViewHolder.TileClickListener() {

            /**
             * Handles the tile click and opens the clicked tip in the TipActivity.
             */
            @Override
            public void onTileClicked(View clickedView, int position) {
                // find clicked tile
                TileItem clickedTile = (TileItem)getItem(position);
                if(clickedTile == null)
                    return;

                // TipActivity reads these keys. image and video are passed as booleans, true only
                // when the stored value is 1.
                Intent intent = new Intent(clickedView.getContext(), TipActivity.class);

                intent.putExtra("fragment_title", clickedView.getContext().getResources().getString(R.string.cat_tip));

                intent.putExtra("tip_id", clickedTile.tip_id);

                intent.putExtra("heading", clickedTile.heading);
                intent.putExtra("article", clickedTile.article);
                intent.putExtra("articleHTML", clickedTile.articleHTML);
                intent.putExtra("author", clickedTile.author);
                intent.putExtra("mark", clickedTile.mark);
                intent.putExtra("votes", clickedTile.votes);
                intent.putExtra("comments", clickedTile.comments);
                intent.putExtra("already_voted", clickedTile.already_voted);
                intent.putExtra("is_favorite", clickedTile.is_favorite);

                intent.putExtra("image_count", clickedTile.image_count);
                intent.putExtra("image", clickedTile.image==1);
                intent.putExtra("link", clickedTile.link);
                intent.putExtra("video", clickedTile.video==1);

                intent.putExtra("videos", clickedTile.videos);

                intent.putExtra("category_color", clickedTile.category_color);
                intent.putExtra("categories_id", clickedTile.categories_id);
                intent.putExtra("image_filename", clickedTile.image_filename);

                MuttiTools.changeActivity(thisActivity, intent);
            }

        });
    }

    /**
     * Gathers the data of the given tile and displays it in the
     * card at the position <i>position</i>.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Get the displayed Tile
        TileItem item = (TileItem) getItem(position);
        if(item == null)
            return;

        // Generation der Preview
        String videoPreviewUrl = null;

        boolean pictureExists = false;

        // An uploaded image takes precedence over a video preview. Example: tip_id 42 with
        // image_filename "a.jpg" loads .../brick/42/a.jpg.
        if (item.image_count > 0) {
            pictureExists = true;

            videoPreviewUrl = "https://cdn.images-host.example/images/uploads/de/brick/" + item.tip_id + "/" + item.image_filename;
        }
        else {
            if (item.videos != null && item.videos.length() > 0) {
                JSONArray arr = null;
                try {
                    // videos holds a JSON array, and only the first entry's "preview" is used.
                    // Malformed JSON or a missing key leaves the tile without a picture.
                    arr = new JSONArray(item.videos);
                    videoPreviewUrl = arr.getJSONObject(0).getString("preview");
                    pictureExists = true;
                } catch (JSONException e) {

                }
            }
        }
        if(pictureExists)
        {
            // Wenn es ein Bild gibt, anzeigen
            holder.tilePicture.setVisibility(View.VISIBLE); //Bild nur anzeigen, wenn eins vorhanden ist

            try
            {
                // Picasso can reject a path with IllegalArgumentException, in which case the
                // placeholder is set by hand.
                picasso.load(videoPreviewUrl).fit().centerInside().placeholder(R.drawable.ic_placeholder_tiles).error(R.drawable.ic_placeholder_tiles).into(holder.tilePicture);
            }
            catch (IllegalArgumentException e)
            {
                holder.tilePicture.setImageResource(R.drawable.ic_placeholder_tiles);
            }
        }
        else
        {
            holder.tilePicture.setVisibility(View.GONE);
        }

        //Setze Text der Karten
        holder.tileText.setText(item.heading);

        // Two passes: the first turns escaped markup into tags, the second strips them. Example:
        // "&lt;b&gt;Tipp&lt;/b&gt;" becomes "<b>Tipp</b>", then "Tipp". The cut to 250 characters
        // happens before parsing, so a tag may be cut off.
        String articleText = Html.fromHtml(
                Html.fromHtml(item.article.substring(0, Math.min(item.article.length(), 250))).toString()
        ).toString();
        // Entfernen eines Zeilenumbruchs am Anfang
        holder.tileArticle.setText(articleText.startsWith("\n") ? articleText.substring(1) : articleText);

        holder.tileRatingBar.setRating((float) item.mark);

        // Appending "" selects the CharSequence overload. setText(int) would look up a string
        // resource id.
        holder.tileComments.setText(item.comments + "");

        //Datum formatieren
        holder.tileDate.setText(MuttiTools.formateUnixTimestamp(item.date_added, 101) + ",");

        holder.tileAuthor.setText("von " + item.author);

        holder.tileCategory.setText(item.sub_categories_name);

        // Only items added through addTileItem with animateInsert true slide in, once.
        if(item.animateInsert) {
            setAnimation(holder.tileContainer);
            item.animateInsert = false;
        }
    }

    /**
     * Returns the size of the data source
     */
    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Returns the item at the given position
     */
    private Object getItem(int position) {
        return data.get(position);
    }

    /**
     * Returns the stable ID of the item at the given position.
     */
    @Override
    public long getItemId(int position) {
        // tip_id serves as the item id, and dataIds keeps it unique within data.
        return ((TileItem)getItem(position)).tip_id;
    }

    public void clearItems() {
        data.clear();
        dataIds.clear();
    }

    public void addTileItem(TileItem item) {
        addTileItem(item, false);
    }

    public void addTileItem(TileItem item, boolean animateInsert) {
        addTileItem(data.size(), item, animateInsert);
    }

    /**
     * A duplicate tip_id is ignored without error and keeps its old position and animateInsert
     * flag. position must lie between 0 and data.size().
     */
    public void addTileItem(int position, TileItem item, boolean animateInsert) {
        // add only if not already in data set
        if(!dataIds.contains(item.tip_id)) {
            dataIds.add(item.tip_id);
            item.animateInsert = animateInsert;
            data.add(position, item);
        }
    }

    /**
     * Duplicates are dropped both against data and within items itself, because dataIds.add
     * returns false for a tip_id already seen. Kept items are appended in order with their
     * animateInsert flag unchanged.
     */
    public void addTileItems(ArrayList<TileItem> items) {
        ArrayList<TileItem> checked = new ArrayList<>();
        for(TileItem item : items) {
            if(dataIds.add(item.tip_id))
                checked.add(item);
        }
        data.addAll(checked);
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside data.
     */
    public TileItem removeTileItem(int position) {
        TileItem item = data.remove(position);
        dataIds.remove(item.tip_id);
        return item;
    }

    private void setAnimation(View subViewToAnimate) {
        Animation animation = AnimationUtils.loadAnimation(thisActivity, R.anim.slide_in_right);
        subViewToAnimate.startAnimation(animation);
    }

    /**
     * This ViewHolder is holding a reference to the base layout as well
     * as a reference to the views inside this layout, specifically:
     *
     * The ImageView with the specified information, the name of the Tile
     * and the description related to that Tile
     */
    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TileClickListener listener;

        public LinearLayout tileContainer;
        public ImageView tilePicture;
        public TextView tileText;
        public TextView tileArticle;
        public RatingBar tileRatingBar;
        public TextView tileComments;
        public TextView tileDate;
        public TextView tileAuthor;
        public TextView tileCategory;

        public ViewHolder(View v, TileClickListener listener) {
            super(v);
            this.listener = listener;
            v.setOnClickListener(this);

            tileContainer = (LinearLayout) v.findViewById(R.id.card_container);
            tilePicture = (ImageView) v.findViewById(R.id.tile_picture);
            tileText = (TextView) v.findViewById(R.id.tile_text);
            tileArticle = (TextView) v.findViewById(R.id.tile_article);
            tileRatingBar=(RatingBar) v.findViewById(R.id.tile_ratingbar);
            // A RatingBar's progress drawable layers are background, secondary progress and
            // progress. The cast and the indices 0 to 2 depend on that layout.
            LayerDrawable stars = (LayerDrawable) tileRatingBar.getProgressDrawable();
            stars.getDrawable(0).setColorFilter(v.getContext().getResources().getColor(R.color.main_color_light), PorterDuff.Mode.SRC_ATOP); //Dot in background
            stars.getDrawable(1).setColorFilter(v.getContext().getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(2).setColorFilter(v.getContext().getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_ATOP); //Overlayed dots
            tileComments=(TextView) v.findViewById(R.id.tile_comment_count);
            tileDate=(TextView) v.findViewById(R.id.tile_date);
            tileAuthor=(TextView) v.findViewById(R.id.tile_author);
            tileCategory=(TextView) v.findViewById(R.id.tile_category_bar);
        }

        @Override
        public void onClick(View v) {
            // Uses the adapter position at click time, which can differ from the position bound
            // earlier after inserts or removals. A tile being removed has none and opens nothing.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            listener.onTileClicked(v, getAdapterPosition());
        }

        /**
         * Callback interface to handle tile hits.
         */
        public static interface TileClickListener {
            /**
             * Called when the Tile in a card has been clicked by the user.
             * @param v the clicked view
             * @param position the position of the clicked tile
             */
            public void onTileClicked(View v, int position);
        }

    }
}
