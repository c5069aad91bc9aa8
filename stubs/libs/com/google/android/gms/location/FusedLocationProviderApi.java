// Stand-in for Google Play services (location): the fused location API, fed by the device's LocationManager providers.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    // The newest last-known location among the enabled providers, or null when none is known.
    public Location getLastLocation(GoogleApiClient client) {
        if (!client.isConnected())
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        LocationManager manager = LocationServices.locationManager(client);
        Location newest = null;
        for (String provider : LocationServices.providers(manager, true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime()))
                newest = location;
        }
        return newest;
    }

    // Every provider's updates go to the listener on the main looper (a disabled provider starts
    // delivering once it is enabled). The current last-known location, if any, is delivered first.
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        LocationManager manager = LocationServices.locationManager(client);
        android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        for (String provider : LocationServices.providers(manager, false))
            manager.requestLocationUpdates(provider, request.getInterval(), 0f, forward, Looper.getMainLooper());

        final Location last = getLastLocation(client);
        if (last != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onLocationChanged(last);
                }
            });
        }
    }
}
