// Stand-in for the londatiga Android Twitter sign-in library: checks the access token and answers the stand-in account's user.
package net.londatiga.android.twitter;

import android.os.Handler;
import android.os.Looper;

import net.londatiga.android.twitter.oauth.OauthAccessToken;
import net.londatiga.android.twitter.oauth.OauthConsumer;

public class TwitterRequest {

    public interface VerifyCredentialListener {
        void onSuccess(TwitterUser user);

        void onError(String errorMessage);
    }

    private final OauthAccessToken mAccessToken;

    public TwitterRequest(OauthConsumer consumer, OauthAccessToken accessToken) {
        mAccessToken = accessToken;
    }

    // A token the stand-in issued starts with its account's id.
    public void verifyCredentials(final VerifyCredentialListener listener) {
        final boolean valid = mAccessToken != null && mAccessToken.getToken() != null
                && mAccessToken.getToken().startsWith(Twitter.USER_ID + "-");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (valid) {
                    TwitterUser user = new TwitterUser();
                    user.name = Twitter.USER_NAME;
                    listener.onSuccess(user);
                } else {
                    listener.onError("Invalid or expired token");
                }
            }
        });
    }
}
