package com.calnolia.android.entities;

/**
 * Short mix model (id, title and cover) that comments and notifications carry, filled by Gson.
 * The JSON key for the cover is "coverUri", the same key Mix maps to coverUrl.
 */
@SuppressWarnings("unused")
public class PartialMix {

    private String id;
    private String title;
    private String coverUri;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getCoverUri() {
        return coverUri;
    }
}
