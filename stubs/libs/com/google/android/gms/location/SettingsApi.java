// Stand-in for Google Play services (location): the location settings check, answered from the device's LocationManager.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

public class SettingsApi {

    SettingsApi() {
    }

    // Any enabled provider satisfies the app's (balanced power) request. With providers that are
    // all off, the user can turn one on in the system's location settings; with none at all,
    // nothing can be changed.
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        LocationManager manager = LocationServices.locationManager(client);
        List<String> enabled = LocationServices.providers(manager, true);
        Status status;
        if (!enabled.isEmpty())
            status = new Status(LocationSettingsStatusCodes.SUCCESS, null);
        else if (!LocationServices.providers(manager, false).isEmpty())
            status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        else
            status = new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE, null);

        LocationSettingsStates states = new LocationSettingsStates(
                enabled.contains(LocationManager.GPS_PROVIDER), enabled.contains(LocationManager.NETWORK_PROVIDER));
        return new PendingResult<LocationSettingsResult>(new LocationSettingsResult(status, states));
    }
}
