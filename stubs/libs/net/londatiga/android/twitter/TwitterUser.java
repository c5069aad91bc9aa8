// Stand-in for the londatiga Android Twitter sign-in library: a Twitter user.
package net.londatiga.android.twitter;

public class TwitterUser {
    public String name;
}
