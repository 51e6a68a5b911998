package de.lorrilix.androidapp.views;

import android.content.Context;

/**
 * The list divider between RecyclerView rows, drawn with the theme's android:listDivider.
 */
public class DividerItemDecoration extends androidx.recyclerview.widget.DividerItemDecoration {

    /**
     * @param orientation LinearLayoutManager.VERTICAL or HORIZONTAL
     */
    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
