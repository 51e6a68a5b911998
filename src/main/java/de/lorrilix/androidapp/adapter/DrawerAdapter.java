/*
 * Shows an array of strings as rows, each inflated from drawer_list_item with the string placed in
 * its menu_item text view.
 */
package de.lorrilix.androidapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.lorrilix.androidapp.R;

public class DrawerAdapter extends ArrayAdapter<String> {
    private Context context;

    public DrawerAdapter(Context context, int resourceID, String[] items) {
        super(context, resourceID, items);
        this.context = context;
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        String item = getItem(position);

        View rowView = inflater.inflate(R.layout.drawer_list_item, parent, false); // inflate this row from the template layout
        TextView menuItem = (TextView) rowView.findViewById(R.id.menu_item);
        menuItem.setText(item);

        return rowView;
    }
}
