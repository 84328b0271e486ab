/*
 * Keeps login tokens, Twitter credentials, onboarding flags and notification switches in one
 * private SharedPreferences file behind a single static instance. init must run with a Context
 * before get is used. Every setter writes with apply(), so the value is visible at once and
 * reaches disk asynchronously. When a key was never written, getters return a fixed default: an
 * empty string for tokens and ids, false for the drawer flag, and true for the other flags.
 */
package com.calnolia.android.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/** Helper for app SharedPreferences */
public class AppPrefs {
  /**
   * The file is named after the class's simple name, so renaming this class would open a new,
   * empty file and lose every stored value.
   */
  private static final String APP_SHARED_PREFS = AppPrefs.class.getSimpleName();

  // keys
  private static final String KEY_PREFS_TOKEN = "token";
  private static final String KEY_PREFS_ID = "id";
  private static final String KEY_PREFS_TSECRET = "tsecret";
  private static final String KEY_PREFS_TTOKEN = "ttoken";
  private static final String KEY_PREFS_TID = "tid";
  private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";


  private static AppPrefs singleton = null;
  private SharedPreferences _sharedPrefs;
  private Context context;

  /**
   * Double-checked creation: the first caller's context builds the instance, and later calls
   * return it and ignore their context.
   */
  public static AppPrefs init(Context context) {
      if (singleton == null) {
          synchronized (AppPrefs.class) {
              if (singleton == null) {
                  singleton = new AppPrefs(context);
              }
          }
      }
      return singleton;
  }

  /**
   * Throws IllegalStateException while init has not run; it never creates the instance itself.
   */
  public static AppPrefs get() {
      if (singleton == null) {
          throw new IllegalStateException("Not initialized");
      }

      synchronized (AppPrefs.class) {
          return  singleton;
      }
  }

  private AppPrefs(Context context) {
      // Only the application context is kept, so holding the singleton does not keep an Activity
      // alive.
      this.context = context.getApplicationContext();
    _sharedPrefs = context.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
  }

  public void saveToken(String token) {
    _sharedPrefs.edit().putString(KEY_PREFS_TOKEN, token).apply();
  }

  public String getToken() {
    // An empty string, not null, means no token was saved.
    return _sharedPrefs.getString(KEY_PREFS_TOKEN, "");
  }

  public void saveId(String id) {
    _sharedPrefs.edit().putString(KEY_PREFS_ID, id).apply();
  }

  public String getId() {
    return _sharedPrefs.getString(KEY_PREFS_ID, "");
  }

    public boolean userDidLearnDrawer() {
        return _sharedPrefs.getBoolean(PREF_USER_LEARNED_DRAWER, false);
    }

    public void setUserLearnedDrawer(boolean didLearn) {
        _sharedPrefs.edit().putBoolean(PREF_USER_LEARNED_DRAWER, didLearn).apply();
    }

    public void saveTwitterToken(String token) {
    _sharedPrefs.edit().putString(KEY_PREFS_TTOKEN, token).apply();
  }

  public void saveTwitterTokenSecret(String secret) {
    _sharedPrefs.edit().putString(KEY_PREFS_TSECRET, secret).apply();
  }

  public void saveTwitterUserId(String id) {
    _sharedPrefs.edit().putString(KEY_PREFS_TID, id).apply();
  }

  public String getTwitterToken() {
    return _sharedPrefs.getString(KEY_PREFS_TTOKEN, "");
  }

  public String getTwitterSecret() {
    return _sharedPrefs.getString(KEY_PREFS_TSECRET, "");
  }

  public String getTwitterId() {
    return _sharedPrefs.getString(KEY_PREFS_TID, "");
  }

  /**
   * Blanks all three Twitter values, each in its own applied edit, so isLoggedTwitter returns
   * false afterwards.
   */
  public void logoutTwitter() {
    _sharedPrefs.edit().putString(KEY_PREFS_TTOKEN, "").apply();
    _sharedPrefs.edit().putString(KEY_PREFS_TSECRET, "").apply();
    _sharedPrefs.edit().putString(KEY_PREFS_TID, "").apply();
  }

  public boolean isLoggedTwitter() {
    // True only when token, secret and user id are all non-empty; a saved token without a secret,
    // for example, counts as logged out.
    return !TextUtils.isEmpty(getTwitterToken()) && !TextUtils.isEmpty(getTwitterSecret()) && !TextUtils.isEmpty(getTwitterId());
  }

  private static final String KEY_PREFS_SOCIAL = "socialStart";
  public void setStartSocialLogin(boolean shown) {
    _sharedPrefs.edit().putBoolean(KEY_PREFS_SOCIAL, shown).apply();
  }

  /**
   * Returns true until false is stored with setStartSocialLogin.
   */
  public boolean showSocialLogin() {
    return _sharedPrefs.getBoolean(KEY_PREFS_SOCIAL, true);
  }

  private static final String KEY_PREFS_TUTORIAL = "firstBoot";
  public void setFirstBoot(boolean firstBootup) {
    _sharedPrefs.edit().putBoolean(KEY_PREFS_TUTORIAL, firstBootup).apply();
  }

  /**
   * True while the key is absent, as on a fresh install, until setFirstBoot(false) is stored.
   */
  public boolean isFirstBoot() {
    return _sharedPrefs.getBoolean(KEY_PREFS_TUTORIAL, true);
  }

  private static final String KEY_PREFS_FOLLOWING_UPLOADS = "followingUploadNotification";
  public void saveFollowingUploadNotification(boolean getNotified) {
    _sharedPrefs.edit().putBoolean(KEY_PREFS_FOLLOWING_UPLOADS, getNotified).apply();
  }

  private static final String KEY_PREFS_NEW_FOLLOWER = "newFollowerNotification";
  public void saveNewFollowerNotification(boolean getNotified) {
    _sharedPrefs.edit().putBoolean(KEY_PREFS_NEW_FOLLOWER, getNotified).apply();
  }

  private static final String KEY_PREFS_NEW_RERCOK = "newRerockNotifications";
  public void saveNewRerockNotification(boolean getNotified) {
    _sharedPrefs.edit().putBoolean(KEY_PREFS_NEW_RERCOK, getNotified).apply();
  }

  private static final String KEY_PREFS_NEW_LIKE = "newLikeNotifications";
  public void saveNewLikeNotification(boolean getNotified) {
    _sharedPrefs.edit().putBoolean(KEY_PREFS_NEW_LIKE, getNotified).apply();
  }

  private static final String KEY_PREFS_NEW_COMMENT = "newCommentNotifications";
  public void saveNewCommentNotification(boolean getNotified) {
    _sharedPrefs.edit().putBoolean(KEY_PREFS_NEW_COMMENT, getNotified).apply();
  }

  private static final String KEY_PREFS_NEW_MIXRERCOK = "newRerockMyMixNotifications";
  public void saveNewRerockMyMixNotification(boolean getNotified) {
    _sharedPrefs.edit().putBoolean(KEY_PREFS_NEW_MIXRERCOK, getNotified).apply();
  }

  private static final String KEY_PREFS_NEW_TRENDING = "newTrendingNotifications";
  public void saveNewTrendingNotification(boolean getNotified) {
    _sharedPrefs.edit().putBoolean(KEY_PREFS_NEW_TRENDING, getNotified).apply();
  }

  private static final String KEY_PREFS_NEW_TOP_MIX = "newTopNotifications";
  public void saveNewTopMixNotification(boolean getNotified) {
    _sharedPrefs.edit().putBoolean(KEY_PREFS_NEW_TOP_MIX, getNotified).apply();
  }

  /**
   * Returns eight flags in fixed order: following uploads, new follower, rerock, like, comment,
   * rerock of my mix, trending, top mix. Callers index by position, so this order must match
   * theirs. A switch never saved reads as true.
   */
  public boolean[] getNotificationSettings() {
    boolean[] settings = {
            _sharedPrefs.getBoolean(KEY_PREFS_FOLLOWING_UPLOADS, true),
            _sharedPrefs.getBoolean(KEY_PREFS_NEW_FOLLOWER, true),
            _sharedPrefs.getBoolean(KEY_PREFS_NEW_RERCOK, true),
            _sharedPrefs.getBoolean(KEY_PREFS_NEW_LIKE, true),
            _sharedPrefs.getBoolean(KEY_PREFS_NEW_COMMENT, true),
            _sharedPrefs.getBoolean(KEY_PREFS_NEW_MIXRERCOK, true),
            _sharedPrefs.getBoolean(KEY_PREFS_NEW_TRENDING, true),
            _sharedPrefs.getBoolean(KEY_PREFS_NEW_TOP_MIX, true)
    };

    return settings;
  }

}
