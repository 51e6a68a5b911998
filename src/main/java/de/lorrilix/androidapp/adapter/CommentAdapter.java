/*
 * Lists the user's comments in a RecyclerView, each with its tip heading, vote count and formatted
 * date. A row tap goes from the holder to a listener created in onCreateViewHolder. That listener
 * opens TipActivity for the comment's articles_id, with loadAsync set to true. The list grows
 * through addCommentItem and addCommentItems and empties through clearItems.
 */
package de.lorrilix.androidapp.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.activities.MuttiApplication;
import de.lorrilix.androidapp.activities.TipActivity;
import de.lorrilix.androidapp.data.CommentItem;
import de.lorrilix.androidapp.tools.MuttiTools;

import java.util.ArrayList;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ViewHolder> {
    /**
     * Starts empty. addCommentItems copies elements into this list rather than keeping the
     * caller's list.
     */
    private ArrayList<CommentItem> data = new ArrayList<>();
    private Activity thisActivity;
    private MuttiApplication app;
    private Picasso picasso;

    public CommentAdapter(Activity thisActivity) {
        this.thisActivity = thisActivity;
        app = (MuttiApplication) thisActivity.getApplication();
        picasso = app.getPicasso();
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mycommentlist_item, parent, false);

        return new ViewHolder(view, new ViewHolder.CommentClickListener() {
            @Override
            public void onCommentClicked(View caller, int position) {
                // The position is the one already checked against NO_POSITION in onClick, so it
                // indexes an existing item.
                CommentItem item = (CommentItem) getItem(position);
                // The tip to open is the article the comment belongs to, not the comment itself.
                int tip_id = item.articles_id;

                Intent intent = new Intent(thisActivity, TipActivity.class);
                intent.putExtra("loadAsync", true);
                intent.putExtra("tip_id", tip_id);
                MuttiTools.changeActivity(thisActivity, intent);
            }
        });
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        CommentItem item = (CommentItem) getItem(position);
        holder.commentView.setText(item.comment);
        holder.tipTitleView.setText(item.heading);
        // Appending "" turns the int into text. setText with a bare int would be read as a string
        // resource id.
        holder.votesView.setText(item.votes + "");
        holder.dateView.setText(MuttiTools.formateUnixTimestamp(item.date_added, 100));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    private Object getItem(int position) {
        return data.get(position);
    }

    public void clearItems() {
        data.clear();
    }

    public void addCommentItem(CommentItem item) {
        data.add(item);
    }

    /**
     * Appends to the existing items. Only clearItems drops them.
     */
    public void addCommentItems(ArrayList<CommentItem> data) {
        this.data.addAll(data);
    }

    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView commentView;
        public TextView tipTitleView;
        public TextView votesView;
        public TextView dateView;
        public ImageView thumbView;
        public CommentClickListener listener;

        public interface CommentClickListener {
            void onCommentClicked(View caller, int position);
        }

        public ViewHolder(final View itemView, CommentClickListener listener) {
            super(itemView);
            this.listener = listener;
            itemView.setOnClickListener(this);

            commentView = (TextView) itemView.findViewById(R.id.mycomment_text);
            tipTitleView = (TextView) itemView.findViewById(R.id.mycomment_tip);
            votesView = (TextView) itemView.findViewById(R.id.mycomment_votes);
            dateView = (TextView) itemView.findViewById(R.id.mycomment_date);
            thumbView = (ImageView) itemView.findViewById(R.id.mycomment_thumb);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row is being
            // removed or rebound; such a tap opens nothing.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            listener.onCommentClicked(view, getAdapterPosition());
        }
    }
}
