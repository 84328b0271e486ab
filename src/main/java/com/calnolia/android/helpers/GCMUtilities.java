package com.calnolia.android.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Play Services check and storage of the GCM registration id. The id is kept in its own
 * preferences file, apart from AppPrefs.
 */
public class GCMUtilities {
    private static final String TAG = "GCM";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private static final String GCM_PREFS = "GCMPrefs";
    private static final String KEY_REG_ID = "registration_id";
    /**
     * App version the id was saved with, or -1 when it is not tied to a version.
     */
    private static final String KEY_APP_VERSION = "appVersion";

    private GCMUtilities() {
    }

    /**
     * True when Play Services are available. When they are not but the user can fix it, the
     * standard Play Services dialog is shown; otherwise the device is reported as unsupported.
     */
    public static boolean checkPlayServices(Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * The stored registration id, or "" when there is none. An id saved with the app version is
     * dropped ("" is returned) once the app has been updated, because it may no longer work.
     */
    public static String getRegistrationKey(Context context) {
        SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString(KEY_REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }
        int registeredVersion = prefs.getInt(KEY_APP_VERSION, -1);
        if (registeredVersion != -1 && registeredVersion != getAppVersion(context)) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Saves the registration id. With withAppVersion the id is tied to the current app version,
     * so getRegistrationKey asks for a new one after an update. Safe to call off the main thread.
     */
    public static void saveGcmKey(Context context, String regId, boolean withAppVersion) {
        int appVersion = withAppVersion ? getAppVersion(context) : -1;
        getGcmPreferences(context).edit()
                .putString(KEY_REG_ID, regId)
                .putInt(KEY_APP_VERSION, appVersion)
                .commit();
    }

    private static SharedPreferences getGcmPreferences(Context context) {
        return context.getSharedPreferences(GCM_PREFS, Context.MODE_PRIVATE);
    }

    private static int getAppVersion(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen: the app's own package always exists
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
