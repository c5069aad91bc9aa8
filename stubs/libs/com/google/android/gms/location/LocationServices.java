// Stand-in for Google Play services (location): the entry points; the location comes from android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public class LocationServices {
    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {
    }

    static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    // The device's location providers (all, or only the enabled ones), without the passive one,
    // which only repeats the others.
    static List<String> providers(LocationManager manager, boolean enabledOnly) {
        List<String> providers = new ArrayList<String>(
                enabledOnly ? manager.getProviders(true) : manager.getAllProviders());
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        return providers;
    }
}
