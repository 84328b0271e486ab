package com.calnolia.android.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Short user model (id, name, avatar and follow state) filled from JSON by Gson field names. It
 * travels inside mixes, comments, notifications and follow lists, and as a Parcelable in bundles.
 */
public class PartialUser implements Parcelable {

    private String id;
    private String userName;
    private String avatarUri;
    /**
     * An int flag like Mix.isRerocked: getFollowed treats only the value 1 as true.
     */
    private int followed;

    public PartialUser(){

    }

    public PartialUser(Parcel p){
        this();
        readFromParcel(p);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAvatarUri() {
        return avatarUri;
    }

    public void setAvatarUri(String avatarUri) {
        this.avatarUri = avatarUri;
    }

    /**
     * True only when the logged user follows this user (followed == 1).
     */
    public boolean getFollowed() {
        return followed == 1;
    }

    public void setFollowed(int followed) {
        this.followed = followed;
    }

    /**
     * Identity is the id alone, as in Mix and Comment. id must be set before comparing.
     */
    @Override
    public boolean equals(Object o) {
        boolean same = false;
        if (null != o) {
            if (o instanceof PartialUser) {
                same = this.id.equals(((PartialUser) o).id);
            }
        }
        return same;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * Must mirror writeToParcel field for field and in the same order.
     */
    private void readFromParcel(Parcel p) {
        this.id = p.readString();
        this.userName = p.readString();
        this.avatarUri = p.readString();
        this.followed = p.readInt();
    }

    /**
     * Subclasses write their own fields after these ones.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(userName);
        out.writeString(avatarUri);
        out.writeInt(followed);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PartialUser> CREATOR = new Parcelable.Creator<PartialUser>() {
        public PartialUser createFromParcel(Parcel p) {
            return new PartialUser(p);
        }

        public PartialUser[] newArray(int size) {
            return new PartialUser[size];
        }
    };
}
