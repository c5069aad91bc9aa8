// Stand-in for Google Play services (location): reads a geofence transition from the Intent that reports it.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    // The extras of a geofence transition Intent: the transition (int), an error code (int), and
    // the request ids of the triggering geofences (String ArrayList).
    public static final String EXTRA_TRANSITION = "geofence_transition";
    public static final String EXTRA_ERROR_CODE = "geofence_error_code";
    public static final String EXTRA_REQUEST_IDS = "geofence_request_ids";

    private final int mTransition;
    private final int mErrorCode;
    private final List<Geofence> mGeofences;

    private GeofencingEvent(int transition, int errorCode, List<Geofence> geofences) {
        mTransition = transition;
        mErrorCode = errorCode;
        mGeofences = geofences;
    }

    // Null when the Intent reports no geofence transition.
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || !(intent.hasExtra(EXTRA_TRANSITION) || intent.hasExtra(EXTRA_ERROR_CODE)))
            return null;
        List<Geofence> geofences = null;
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
        if (ids != null) {
            geofences = new ArrayList<Geofence>();
            for (String id : ids)
                geofences.add(new Geofence.Builder().setRequestId(id).build());
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1),
                intent.getIntExtra(EXTRA_ERROR_CODE, -1), geofences);
    }

    public boolean hasError() {
        return mErrorCode != -1;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public int getGeofenceTransition() {
        return mTransition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return mGeofences;
    }
}
