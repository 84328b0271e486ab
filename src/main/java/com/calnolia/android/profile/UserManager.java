/*
 * Process-wide holder for the logged-in user, reached through with(context). The first call
 * creates the single instance and keeps only the application context. getUser returns the user
 * given to setUser, or else builds a new one from the id and token stored in AppPrefs without
 * keeping it.
 */
package com.calnolia.android.profile;

import android.content.Context;

import com.calnolia.android.entities.LoggedUser;
import com.calnolia.android.entities.Token;
import com.calnolia.android.helpers.AppPrefs;

public class UserManager {


    static UserManager singleton = null;

    public static UserManager with(Context context) {
        if (singleton == null ) {
            synchronized (UserManager.class) {
                if (singleton == null) {
                    singleton = new UserManager(context);
                }
            }
        }
        return singleton;
    }

    final Context context;

    private UserManager(Context context) {
        this.context = context.getApplicationContext();
    }

    private LoggedUser user;
    public LoggedUser getUser()
    {
        return user == null? reCreateUser() : user;
    }

    public void setUser(LoggedUser user) {
        this.user = user;
    }

    public boolean isUserMe(String id)
    {
        // Compares the ids ignoring case; a null id throws.
        return id.equalsIgnoreCase(getUser().getId());
    }

    private LoggedUser reCreateUser()
    {
        LoggedUser loggedUser = new LoggedUser();
        loggedUser.setId(AppPrefs.get().getId());
        loggedUser.setToken(new Token(AppPrefs.get().getToken(), ""));
        return loggedUser;
    }

}
