/*
 * Notification data model with plain getters and setters for an event date, a user, a mix and a
 * type string. The new-flag is kept as an int and exposed as a boolean.
 */
package com.calnolia.android.entities;

@SuppressWarnings("unused")
public class Notification {
    private String eventDate;
    private int isNew;
    private PartialUser user;
    private String notificationType;
    private PartialMix mix;

    public String getEventDate() {
        return eventDate;
    }

    public void setEventDate(String eventDate) {
        this.eventDate = eventDate;
    }

    /**
     * Only the value 1 counts as new; 0, the default, and any other value read as false.
     */
    public boolean getIsNew() {
        return isNew == 1;
    }

    public void setIsNew(int isNew) {
        this.isNew = isNew;
    }

    public PartialUser getUser() {
        return user;
    }

    public void setUser(PartialUser user) {
        this.user = user;
    }


    public PartialMix getMix() {
        return mix;
    }

    public void setMix(PartialMix mix) {
        this.mix = mix;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(String notificationType) {
        this.notificationType = notificationType;
    }
}
