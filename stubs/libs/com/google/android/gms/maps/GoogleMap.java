// Stand-in for Google Play services (maps): keeps the overlays and camera the app sets; draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private final List<GroundOverlayOptions> mGroundOverlays = new ArrayList<GroundOverlayOptions>();
    private LatLng mCameraTarget = new LatLng(0, 0);
    private float mCameraZoom = 2;

    GoogleMap() {
    }

    public void clear() {
        mGroundOverlays.clear();
    }

    public void addGroundOverlay(GroundOverlayOptions options) {
        mGroundOverlays.add(options);
    }

    public void moveCamera(CameraUpdate update) {
        mCameraTarget = update.mTarget;
        mCameraZoom = update.mZoom;
    }

    // What the map holds, for whoever inspects it.
    public List<GroundOverlayOptions> getGroundOverlays() {
        return new ArrayList<GroundOverlayOptions>(mGroundOverlays);
    }

    public LatLng getCameraTarget() {
        return mCameraTarget;
    }

    public float getCameraZoom() {
        return mCameraZoom;
    }
}
