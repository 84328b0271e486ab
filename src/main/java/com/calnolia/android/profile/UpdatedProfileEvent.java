/*
 * Event carrying a refreshed ProfileUser, which both profile fragments redraw from.
 */
package com.calnolia.android.profile;

import com.calnolia.android.entities.ProfileUser;

public class UpdatedProfileEvent {
    public ProfileUser updatedUser;
    public UpdatedProfileEvent(ProfileUser user)
    {
        updatedUser = user;
    }
}
