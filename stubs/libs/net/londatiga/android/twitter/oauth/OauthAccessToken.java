// Stand-in for the londatiga Android Twitter sign-in library: the signed-in user's access token and secret.
package net.londatiga.android.twitter.oauth;

public class OauthAccessToken {
    private final String mToken;
    private final String mSecret;

    public OauthAccessToken(String token, String secret) {
        mToken = token;
        mSecret = secret;
    }

    public String getToken() {
        return mToken;
    }

    public String getSecret() {
        return mSecret;
    }
}
