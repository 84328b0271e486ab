/*
 * Comment data model that Android can pass between components as a Parcelable. writeToParcel
 * writes id, dateCreated, mixTime, content and user in a fixed order, and the Parcel constructor,
 * reached through CREATOR, reads them back in that same order. Equality and hashing go by id
 * alone.
 */
package com.calnolia.android.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Comment entity
 */
@SuppressWarnings("unused")
public class Comment implements Parcelable {

    public String id;

    public String content;
    public String dateCreated;

    public PartialUser user;

    public PartialMix mix;

    public String mixTime;

    public Comment() {

    }

    /**
     * Runs the no-arg constructor and then readFromParcel, so every parceled field comes from the
     * stream.
     */
    public Comment(Parcel p) {
        this();
        readFromParcel(p);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private void readFromParcel(Parcel p) {
        this.id = p.readString();
        this.dateCreated = p.readString();
        this.mixTime = p.readString();
        this.content = p.readString();
        // The nested user is read with PartialUser's class loader so that its CREATOR can be
        // found.
        this.user = p.readParcelable(PartialUser.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(dateCreated);
        out.writeString(mixTime);
        out.writeString(content);
        out.writeParcelable(user, flags);
    }

    public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
        public Comment createFromParcel(Parcel p) {
            return new Comment(p);
        }

        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    /**
     * Two comments are equal when their ids are equal; id must be non-null here and in hashCode,
     * because both call methods on it.
     */
    @Override
    public boolean equals(Object o) {
        boolean same = false;
        if (null != o) {
            if (o instanceof Comment) {
                same = this.id.equals(((Comment) o).id);
            }
        }
        return same;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * Builds a framed block with the user name and the content on separate lines; user must be
     * set, or the getUserName call fails.
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("*************** ");
        stringBuilder.append("\n");
        stringBuilder.append("Username: ");
        stringBuilder.append(user.getUserName());
        stringBuilder.append("\n");
        stringBuilder.append("Comment: ");
        stringBuilder.append(content);
        stringBuilder.append("\n");
        stringBuilder.append("******************");
        return stringBuilder.toString();
    }
}
