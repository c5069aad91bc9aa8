// Stand-in for Google Play services (maps): an image laid on the map at a point, with a width in metres.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
    private BitmapDescriptor mImage;
    private LatLng mLocation;
    private float mWidth;

    public GroundOverlayOptions image(BitmapDescriptor image) {
        mImage = image;
        return this;
    }

    public GroundOverlayOptions position(LatLng location, float width) {
        mLocation = location;
        mWidth = width;
        return this;
    }

    public BitmapDescriptor getImage() {
        return mImage;
    }

    public LatLng getLocation() {
        return mLocation;
    }

    public float getWidth() {
        return mWidth;
    }
}
