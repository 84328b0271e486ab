/*
 * Relays connectivity changes inside the app: it checks the connection with Utilities and resends
 * the result as a local broadcast.
 */
package com.calnolia.android.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("app", "Network connectivity change");

        boolean isConnected = Utilities.hasNetworkConnection(context);
        // send broadcast

        Intent connectionIntent = new Intent("com.stradigi.calnolia.connectionchange");
        // Receivers registered with LocalBroadcastManager for this action read the boolean extra
        // "hasConnection".
        connectionIntent.putExtra("hasConnection", isConnected);
        LocalBroadcastManager.getInstance(context).
                sendBroadcast(connectionIntent);
    }
}
