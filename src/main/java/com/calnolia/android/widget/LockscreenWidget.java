/*
 * Builds the lockscreen player layout and binds its play/pause and next buttons to PendingIntents
 * that start MixPlayerService with the toggle and next actions. The same RemoteViews is applied to
 * every widget id in the update.
 */
package com.calnolia.android.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.calnolia.android.R;
import com.calnolia.android.mixes.MixPlayerService;

public class LockscreenWidget extends AppWidgetProvider {
 
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	
        RemoteViews music_buttons = new RemoteViews( context.getPackageName(), R.layout.lockscreen_player);
        
        ComponentName service = new ComponentName(context, MixPlayerService.class);
        
        Intent intent = new Intent( MixPlayerService.ACTION_TOGGLE_PLAYBACK_NOTIFICATION );
        intent.setComponent(service);
        // Both PendingIntents use request code 0 and no flags, but their actions differ, so the
        // system keeps them as separate intents.
        music_buttons.setOnClickPendingIntent( R.id.play_pause, PendingIntent.getService(context, 0, intent, 0));
        
            
        Intent next = new Intent( MixPlayerService.MIX_NEXT );
        next.setComponent(service);
        music_buttons.setOnClickPendingIntent( R.id.next, PendingIntent.getService(context, 0, next, 0));
        
        appWidgetManager.updateAppWidget( appWidgetIds, music_buttons);
    }
    
}
