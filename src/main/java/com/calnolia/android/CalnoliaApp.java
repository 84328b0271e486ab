package com.calnolia.android;

import android.app.Application;
import android.content.SharedPreferences;

import com.calnolia.android.helpers.AppPrefs;
import com.calnolia.android.helpers.RequestManager;
import com.squareup.otto.Bus;

import java.util.UUID;

/**
 * Application class: sets up the preferences, the request queue and the API base URL, and holds
 * the one event bus of the app.
 */
public class CalnoliaApp extends Application {

    private static final String DEVICE_PREFS = "DevicePrefs";
    private static final String KEY_UUID = "uuid";

    private static CalnoliaApp instance;

    /**
     * The device id sent on login and registration. It is made once per install and kept in its
     * own preferences file, so it stays the same across launches.
     */
    public static String uuidString;

    private final Bus eventBus = new Bus();

    public static CalnoliaApp getInstance() {
        return instance;
    }

    public Bus getEventBus() {
        return eventBus;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        AppPrefs.init(this);
        RequestManager.init(this);
        Const.API.setBaseUrl(getString(R.string.api_base_url));

        SharedPreferences prefs = getSharedPreferences(DEVICE_PREFS, MODE_PRIVATE);
        uuidString = prefs.getString(KEY_UUID, null);
        if (uuidString == null) {
            uuidString = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_UUID, uuidString).apply();
        }
    }
}
