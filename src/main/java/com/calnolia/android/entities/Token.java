/*
 * Plain holder for an auth token string and its creation date; both stay null when the no-arg
 * constructor is used.
 */
package com.calnolia.android.entities;

/**
 * Token entity
 */
@SuppressWarnings("unused")
public class Token {

    public String auth_token;
    public String dateCreated;

    public Token() {

    }

    public Token(String token, String dateCreated) {
        this.auth_token = token;
        this.dateCreated = dateCreated;
    }
}
