package de.lorrilix.androidapp.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.activities.MainActivity;
import de.lorrilix.androidapp.data.Constants;

/**
 * Home-screen widget whose search button opens MainActivity's search. MasterActivity enables this
 * component only for a bought app.
 */
public class MuttiWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // MainActivity answers the action WIDGET_SEARCH with its search.
        Intent intent = new Intent(context, MainActivity.class).setAction(Constants.WIDGET_SEARCH);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_mutti);
            views.setOnClickPendingIntent(R.id.widget_search, pendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
