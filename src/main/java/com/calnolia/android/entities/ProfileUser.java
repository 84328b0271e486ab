package com.calnolia.android.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Full profile of a user, built by Gson from the profile JSON merged with its counts. The id,
 * name, avatar and follow state come from PartialUser.
 */
public class ProfileUser extends PartialUser {

    private String biography;
    private String status;
    private String website;
    private String location;
    private String email;
    private String dateCreated;
    private int followersCount;
    private int followingCount;
    private int mixCount;
    private List<SocialAccounts> socialAccounts;

    public ProfileUser(){

    }

    public ProfileUser(Parcel p){
        super(p);
        readFromParcel(p);
    }

    public String getBiography() {
        return biography;
    }

    public void setBiography(String biography) {
        this.biography = biography;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public int getFollowersCount() {
        return followersCount;
    }

    public void setFollowersCount(int followersCount) {
        this.followersCount = followersCount;
    }

    public int getFollowingCount() {
        return followingCount;
    }

    public void setFollowingCount(int followingCount) {
        this.followingCount = followingCount;
    }

    public int getMixCount() {
        return mixCount;
    }

    public void setMixCount(int mixCount) {
        this.mixCount = mixCount;
    }

    public List<SocialAccounts> getSocialAccounts() {
        return socialAccounts;
    }

    public void setSocialAccounts(List<SocialAccounts> socialAccounts) {
        this.socialAccounts = socialAccounts;
    }

    /**
     * True when one of the linked social accounts has this id. A user without a list (for
     * example one rebuilt from only an id and a token) has none.
     */
    public boolean hasAccountWithId(String socialId) {
        if (socialAccounts != null) {
            for (SocialAccounts account : socialAccounts) {
                if (socialId.equals(account.getSocialAccountId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the profile fields, which follow the PartialUser ones in the parcel. Must mirror
     * writeToParcel in the same order.
     */
    private void readFromParcel(Parcel p) {
        this.biography = p.readString();
        this.status = p.readString();
        this.website = p.readString();
        this.location = p.readString();
        this.email = p.readString();
        this.dateCreated = p.readString();
        this.followersCount = p.readInt();
        this.followingCount = p.readInt();
        this.mixCount = p.readInt();
        // A null list is written as null and comes back as null.
        this.socialAccounts = p.createTypedArrayList(SocialAccounts.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(biography);
        out.writeString(status);
        out.writeString(website);
        out.writeString(location);
        out.writeString(email);
        out.writeString(dateCreated);
        out.writeInt(followersCount);
        out.writeInt(followingCount);
        out.writeInt(mixCount);
        out.writeTypedList(socialAccounts);
    }

    public static final Parcelable.Creator<ProfileUser> CREATOR = new Parcelable.Creator<ProfileUser>() {
        public ProfileUser createFromParcel(Parcel p) {
            return new ProfileUser(p);
        }

        public ProfileUser[] newArray(int size) {
            return new ProfileUser[size];
        }
    };
}
