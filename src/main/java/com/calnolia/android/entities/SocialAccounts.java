/*
 * Social account model that holds a type and an id as strings and is Parcelable, so it can be
 * carried inside a parcel. writeToParcel writes both strings, and the Parcel constructor, called
 * from CREATOR, reads them back through readFromParcel.
 */
package com.calnolia.android.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Model for social accounts
 */
public class SocialAccounts implements Parcelable {

    private String socialAccountType;
    private String socialAccountId;

    public SocialAccounts(){

    }

    /**
     * Runs the no-arg constructor first, then fills both fields from the parcel.
     */
    public SocialAccounts(Parcel p){
        this();
        readFromParcel(p);
    }

    public String getSocialAccountType() {
        return socialAccountType;
    }

    public void setSocialAccountType(String socialAccountType) {
        this.socialAccountType = socialAccountType;
    }

    public String getSocialAccountId() {
        return socialAccountId;
    }

    public void setSocialAccountId(String socialAccountId) {
        this.socialAccountId = socialAccountId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The type is written first and then the id; readFromParcel must read them in that same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.socialAccountType);
        dest.writeString(this.socialAccountId);
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances and arrays when unparceling.
     */
    public static final Parcelable.Creator<SocialAccounts> CREATOR = new Parcelable.Creator<SocialAccounts>() {
        public SocialAccounts createFromParcel(Parcel p) {
            return new SocialAccounts(p);
        }

        public SocialAccounts[] newArray(int size) {
            return new SocialAccounts[size];
        }
    };

    /**
     * readString returns null wherever null was written, so unset fields come back as null after
     * the round trip.
     */
    private void readFromParcel(Parcel p) {
        this.socialAccountType = p.readString();
        this.socialAccountId = p.readString();
    }

}
