// Stand-in for Twitter Kit 1.x com.twitter.sdk.android.core.identity.TwitterAuthClient: Twitter sign-in.
// It shows no login screen: it signs in at once as the account named by the host app's string resource
// "twitter_user_id" and reports it on the main thread.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    public void authorize(Activity activity, final Callback<TwitterSession> callback) {
        TwitterApiClient.readSettings(activity);
        String userId = activity.getString(activity.getResources().getIdentifier("twitter_user_id", "string", activity.getPackageName()));
        final TwitterSession session = new TwitterSession(Long.parseLong(userId));
        Twitter.getSessionManager().setActiveSession(session);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.success(new Result<TwitterSession>(session, null));
            }
        });
    }

    /**
     * No login screen is ever shown, so there is no result to take.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
