// Stand-in for Google Play services (location): the location requests whose settings are checked.
package com.google.android.gms.location;

// Any enabled provider serves the app's requests, so the check needs nothing from them.
public class LocationSettingsRequest {

    public static class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
