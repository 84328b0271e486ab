/*
 * A ProfileUser that also carries a Token, built empty or copied from an existing profile.
 */
package com.calnolia.android.entities;

public class LoggedUser extends ProfileUser {

    private Token token;

    public LoggedUser(){

    }

    /**
     * Copies each profile value through the getter and setter pairs; the token is not copied and
     * stays unset until setToken is called.
     */
    public LoggedUser(ProfileUser pUser){

        this.setAvatarUri(pUser.getAvatarUri());
        this.setId(pUser.getId());
        this.setUserName(pUser.getUserName());
        this.setBiography(pUser.getBiography());
        this.setStatus(pUser.getStatus());
        this.setDateCreated(pUser.getDateCreated());
        this.setEmail(pUser.getEmail());
        this.setFollowersCount(pUser.getFollowersCount());
        this.setFollowingCount(pUser.getFollowingCount());
        this.setMixCount(pUser.getMixCount());
        this.setLocation(pUser.getLocation());
        this.setWebsite(pUser.getWebsite());
        this.setSocialAccounts(pUser.getSocialAccounts());

    }

    /**
     * Never returns null: when no token is stored it returns a new Token with both fields empty,
     * and that Token is not kept.
     */
    public Token getToken() {
        return token == null ? new Token("","") : token;
    }

    public void setToken(Token token) {
        this.token = token;
    }

}
