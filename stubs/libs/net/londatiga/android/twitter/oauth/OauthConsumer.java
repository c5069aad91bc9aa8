// Stand-in for the londatiga Android Twitter sign-in library: the app's consumer key and secret.
package net.londatiga.android.twitter.oauth;

public class OauthConsumer {
    private final String mConsumerKey;
    private final String mConsumerSecret;

    public OauthConsumer(String consumerKey, String consumerSecret) {
        mConsumerKey = consumerKey;
        mConsumerSecret = consumerSecret;
    }

    public String getConsumerKey() {
        return mConsumerKey;
    }

    public String getConsumerSecret() {
        return mConsumerSecret;
    }
}
