/*
 * Twitter API client bound to a session that exposes the FriendsIdsService endpoint for fetching a
 * user's friend ids.
 */
package com.calnolia.android.helpers;

import com.twitter.sdk.android.core.Session;
import com.twitter.sdk.android.core.TwitterApiClient;

public class FindTwitterFriendsService extends TwitterApiClient {

    public FindTwitterFriendsService(Session session) {
        super(session);
    }

    public FriendsIdsService getFriendsIdService() {
        return getService(FriendsIdsService.class);
    }
}
