// Stand-in for the londatiga Android Twitter sign-in library: sign-in succeeds for a stand-in account with a new stand-in token, kept in SharedPreferences.
package net.londatiga.android.twitter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import net.londatiga.android.twitter.oauth.OauthAccessToken;
import net.londatiga.android.twitter.oauth.OauthConsumer;

import java.util.UUID;

public class Twitter {

    public interface SigninListener {
        void onSuccess(OauthAccessToken accessToken, String userId, String userName);

        void onError(String errorMessage);
    }

    // The stand-in account.
    static final String USER_ID = "1000001";
    static final String USER_NAME = "Stand-in User";

    private static final String PREFS = "twitter_stand_in";

    private final SharedPreferences mPrefs;
    private final OauthConsumer mConsumer;

    public Twitter(Context context, String consumerKey, String consumerSecret, String callbackUrl) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        mConsumer = new OauthConsumer(consumerKey, consumerSecret);
    }

    public boolean sessionActive() {
        return getAccessToken() != null;
    }

    // Completes on the main looper, as after the real sign-in page.
    public void signin(final SigninListener listener) {
        mPrefs.edit()
                .putString("token", USER_ID + "-" + UUID.randomUUID().toString().replace("-", ""))
                .putString("secret", UUID.randomUUID().toString().replace("-", ""))
                .commit();
        final OauthAccessToken token = getAccessToken();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(token, USER_ID, USER_NAME);
            }
        });
    }

    public OauthConsumer getConsumer() {
        return mConsumer;
    }

    // Null until signed in.
    public OauthAccessToken getAccessToken() {
        String token = mPrefs.getString("token", null);
        return token == null ? null : new OauthAccessToken(token, mPrefs.getString("secret", null));
    }
}
