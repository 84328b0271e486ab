/*
 * Mix data model that Gson fills from JSON and Android passes between components as a Parcelable.
 * SerializedName annotations map four JSON keys onto differently named fields. writeToParcel and
 * readFromParcel must list the fields in the same order and with the same types. Several flags are
 * kept as ints, and their getters turn them into booleans. Equality and hashing use only id.
 */
package com.calnolia.android.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Mix implements Parcelable {

    private String id;
    private String title;
    /**
     * Gson reads and writes this field under the JSON key description.
     */
    @SerializedName("description")
    private String desc;
    /**
     * Kept as a string; getDuration parses it to an int each time it is called.
     */
    private String duration;
    private boolean isPublic;
    private boolean isFeatured;
    private int commentsCount;
    /**
     * Gson maps the JSON key favorited onto this field.
     */
    @SerializedName("favorited")
    private boolean isFavorite;
    private int favoritersCount;
    private int rerocksCount;
    /**
     * The JSON keys fileUri, coverUri and waveformUri map onto the three URL fields below.
     */
    @SerializedName("fileUri")
    private String streamUrl;
    @SerializedName("coverUri")
    private String coverUrl;
    @SerializedName("waveformUri")
    private String waveFormUrl;
    private boolean isAvailable;
    private int listensCount;
    private String name;
    private String tags;
    private PartialUser user;
    private List<Comment> commentsList;
    private String dateCreated;
    /**
     * Int flag; getIsRerocked treats only the value 1 as true.
     */
    private int isRerocked;
    private int rerocked; // if the current fetching user has rerocked this track
    private PartialUser rerockedUser; // show the username of the rerocked track
    private String[] tagsArray;

    public Mix(){

    }

    public Mix(Parcel p){
        this();
        readFromParcel(p);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * Parses the stored string each call, so "245" returns 245; a null or non-numeric duration
     * throws NumberFormatException.
     */
    public int getDuration() {
        return Integer.parseInt(this.duration);
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    public int getFavoritersCount() {
        return favoritersCount;
    }

    public void setFavoritersCount(int favoritersCount) {
        this.favoritersCount = favoritersCount;
    }

    public int getRerocksCount() {
        return rerocksCount;
    }

    public void setRerocksCount(int rerocksCount) {
        this.rerocksCount = rerocksCount;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getWaveFormUrl() {
        return waveFormUrl;
    }

    public void setWaveFormUrl(String waveFormUrl) {
        this.waveFormUrl = waveFormUrl;
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    public void setAvailable(boolean isAvailable) {
        this.isAvailable = isAvailable;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public int getListensCount() {
        return listensCount;
    }

    public void setListensCount(int listensCount) {
        this.listensCount = listensCount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public PartialUser getUser() {
        return user;
    }

    public void setUser(PartialUser user) {
        this.user = user;
    }

    public List<Comment> getCommentsList() {
        return commentsList;
    }

    public void setCommentsList(List<Comment> commentsList) {
        this.commentsList = commentsList;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    /**
     * Only 1 maps to true; 0, the default, and any other value give false.
     */
    public boolean getIsRerocked() {
        return isRerocked == 1;
    }

    public void setIsRerocked(int isRerocked) {
        this.isRerocked = isRerocked;
    }

    /**
     * Reads the rerocked flag in the same way: true only when it equals 1.
     */
    public boolean iRerocked(){
        return this.rerocked == 1;
    }

    public void setIRerocked(int rerocked){
        this.rerocked = rerocked;
    }

    public PartialUser getRerockedUser() {
        return rerockedUser;
    }

    public void setRerockedUser(PartialUser rerockedUser) {
        this.rerockedUser = rerockedUser;
    }

    public String[] getTagsArray() {
        return tagsArray;
    }

    public void setTagsArray(String[] tagsArray) {
        this.tagsArray = tagsArray;
    }

    public boolean isFeatured() {
        return isFeatured;
    }

    public void setIsFeatured(boolean isFeatured) {
        this.isFeatured = isFeatured;
    }

    /**
     * Mixes are equal when their ids are equal; id must be non-null here and in hashCode, because
     * both call methods on it.
     */
    @Override
    public boolean equals(Object o) {
        boolean same = false;
        if (null != o) {
            if (o instanceof Mix) {
                same = this.id.equals(((Mix) o).id);
            }
        }
        return same;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * Reads the values in exactly the order writeToParcel wrote them; a change in order or type on
     * either side shifts every later read.
     */
    private void readFromParcel(Parcel p) {
        this.id = p.readString();
        this.desc = p.readString();
        this.duration = p.readString();
        // Booleans travel as ints, so any positive value reads back as true.
        this.isPublic = p.readInt() > 0;
        this.isFeatured = p.readInt() > 0;
        this.commentsCount = p.readInt();
        this.favoritersCount = p.readInt();
        this.rerocksCount = p.readInt();
        this.streamUrl = p.readString();
        this.coverUrl = p.readString();
        this.waveFormUrl = p.readString();
        this.isAvailable = p.readInt() > 0;
        this.isFavorite = p.readInt() > 0;
        this.listensCount = p.readInt();
        this.name = p.readString();
        this.tags = p.readString();
        this.title = p.readString();
        // Each nested PartialUser needs its class loader so that its CREATOR can be found.
        this.user = p.readParcelable(PartialUser.class.getClassLoader());
        // readArrayList returns a new list, or null when a null list was written.
        this.commentsList = p.readArrayList(Comment.class.getClassLoader());
        this.dateCreated = p.readString();
        this.rerockedUser = p.readParcelable(PartialUser.class.getClassLoader());
        // The two rerock flags are read back as raw ints, which keeps values other than 0 and 1
        // unchanged.
        this.isRerocked = p.readInt();
        this.rerocked = p.readInt();
        // createStringArray returns null if a null array was written, so an unset tagsArray stays
        // null after the round trip.
        this.tagsArray = p.createStringArray();

    }

    /**
     * Adding a field means appending the matching write here and the matching read in
     * readFromParcel at the same position.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(desc);
        out.writeString(duration);
        // Each boolean is written as 1 or 0 to match the greater-than-zero check on the read side.
        out.writeInt(isPublic ? 1 : 0);
        out.writeInt(isFeatured ? 1 : 0);
        out.writeInt(commentsCount);
        out.writeInt(favoritersCount);
        out.writeInt(rerocksCount);
        out.writeString(streamUrl);
        out.writeString(coverUrl);
        out.writeString(waveFormUrl);
        out.writeInt(isAvailable ? 1 : 0);
        out.writeInt(isFavorite ? 1 : 0);
        out.writeInt(listensCount);
        out.writeString(name);
        out.writeString(tags);
        out.writeString(title);
        out.writeParcelable(user, flags);
        // writeList writes each Comment as a Parcelable value; readArrayList rebuilds them with
        // Comment's class loader.
        out.writeList(commentsList);
        out.writeString(dateCreated);
        out.writeParcelable(rerockedUser, flags);
        out.writeInt(isRerocked);
        out.writeInt(rerocked);
        out.writeStringArray(tagsArray);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static CREATOR to rebuild single Mix objects and arrays of them from a
     * parcel.
     */
    public static final Parcelable.Creator<Mix> CREATOR = new Parcelable.Creator<Mix>() {
        public Mix createFromParcel(Parcel p) {
            return new Mix(p);
        }

        public Mix[] newArray(int size) {
            return new Mix[size];
        }
    };
}
