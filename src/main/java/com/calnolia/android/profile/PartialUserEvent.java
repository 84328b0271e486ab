/*
 * Event object pairing a PartialUser with an action string, both held in public mutable fields.
 */
package com.calnolia.android.profile;

import com.calnolia.android.entities.PartialUser;

public class PartialUserEvent {
    public PartialUser user;
    public String action;
    public PartialUserEvent(PartialUser user, String action)
    {
        this.user = user;
        this.action = action;
    }
}
