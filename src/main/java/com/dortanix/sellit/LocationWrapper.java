package com.dortanix.sellit;

/**
 * Location of a user as the server sends it (User.userLocation). No field of it is read.
 */
public class LocationWrapper {
}
