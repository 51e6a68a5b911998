/*
 * Lists meetup entries in a RecyclerView and opens a detail screen for the tapped one. setData
 * swaps in the caller's list by reference and refreshes everything; onBindViewHolder fills the row
 * fields from the item at that position. A tap copies every field of the item into intent extras
 * for StammtischDetailActivity, so the detail screen needs no further lookup, while the long-click
 * handler does nothing but still consumes the event.
 */
package de.lorrilix.androidapp.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.activities.StammtischActivity;
import de.lorrilix.androidapp.activities.StammtischDetailActivity;
import de.lorrilix.androidapp.data.Stammtisch;
import de.lorrilix.androidapp.tools.MuttiTools;

import java.util.ArrayList;

public class StammtischAdapter extends RecyclerView.Adapter<StammtischAdapter.ViewHolder> {
    private ArrayList<Stammtisch> data = new ArrayList<>();
    private StammtischActivity activity;

    public StammtischAdapter(StammtischActivity a) {
        activity = a;

    }

    public void setData(ArrayList<Stammtisch> list) {
        // The list is stored, not copied, so later changes by the caller appear only after another
        // notify call.
        data = list;
        this.notifyDataSetChanged();

    }

    @Override
    public StammtischAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.stammtisch_item, parent, false);
        StammtischAdapter.ViewHolder viewHolder = new StammtischAdapter.ViewHolder(view, new StammtischAdapter.ViewHolder.StammtischClickListener() {
            @Override
            public void onClicked(View view, final int position) {
                // Read at tap time, so the entry at the current position is used even if the list
                // was replaced after binding.
                final Stammtisch item = data.get(position);

                Intent intent = new Intent(activity, StammtischDetailActivity.class);
                intent.putExtra("id", item.id);
                intent.putExtra("founder", item.founder);
                intent.putExtra("name", item.name);
                intent.putExtra("location", item.location);
                intent.putExtra("latitude", item.latitude);
                intent.putExtra("longitude", item.longitude);
                intent.putExtra("distance", item.distance);
                intent.putExtra("frequency", item.frequency);
                intent.putExtra("weekday", item.weekday);
                intent.putExtra("time", item.time);
                intent.putExtra("nextMeeting", item.nextMeeting);
                intent.putExtra("info", item.info);

                MuttiTools.changeActivity(activity, intent);

            }
        }, new StammtischAdapter.ViewHolder.StammtischLongClickListener() {
            @Override
            public void onLongClicked(View view, int position) {

            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(StammtischAdapter.ViewHolder holder, int position) {
        Stammtisch item = data.get(position);

        holder.stammtischName.setText(item.name);
        holder.stammtischDate.setText(item.nextMeeting);
        holder.stammtischInfo.setText(item.info);
        // The German label reads "Founder: " followed by the founder's name.
        holder.stammtischFounder.setText("Gründer: " + item.founder);
        holder.stammtischLocation.setText(item.location);
        // The label reads "Distance: " followed by the value and "km".
        holder.stammtischDistance.setText("Entfernung: " + item.distance + " km");
        // A distance of -1 hides the distance row. Both branches set visibility because holders
        // are reused, and a row hidden for one item must show again for the next.
        if (item.distance == -1) {
            holder.stammtischDistance.setVisibility(View.GONE);
        } else {
            holder.stammtischDistance.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        StammtischClickListener listener;
        StammtischLongClickListener longClicklistener;

        public LinearLayout container;
        public TextView stammtischName;
        public TextView stammtischDate;
        public TextView stammtischInfo;
        public TextView stammtischFounder;
        public TextView stammtischLocation;
        public TextView stammtischDistance;

        public ViewHolder(LinearLayout container, StammtischClickListener listener, StammtischLongClickListener longListener) {
            super(container);
            this.listener = listener;
            // The whole row container receives both the tap and the long-press handlers.
            container.setOnClickListener(this);

            this.longClicklistener = longListener;
            container.setOnLongClickListener(this);

            this.container = container;
            stammtischName = container.findViewById(R.id.stammtisch_item_name);
            stammtischDate = container.findViewById(R.id.stammtisch_item_date);
            stammtischInfo = container.findViewById(R.id.stammtisch_item_info);
            stammtischFounder = container.findViewById(R.id.stammtisch_item_founder);
            stammtischLocation = container.findViewById(R.id.stammtisch_item_location);
            stammtischDistance = container.findViewById(R.id.stammtisch_item_distance);
        }

        @Override
        public void onClick(View view) {
            // A row being replaced has no position and opens nothing.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            listener.onClicked(view, getAdapterPosition());

        }

        @Override
        public boolean onLongClick(View view) {
            // Passes the current adapter position, which can be RecyclerView.NO_POSITION while a
            // row is being replaced.
            longClicklistener.onLongClicked(view, getAdapterPosition());
            return true;
        }

        public interface StammtischClickListener {
            void onClicked(View view, int position);
        }

        public interface StammtischLongClickListener {
            void onLongClicked(View view, int position);
        }
    }
}
