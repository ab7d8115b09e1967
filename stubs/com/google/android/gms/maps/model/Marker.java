// Stand-in for Google Play services maps (com.google.android.gms.maps.model.Marker): a marker the map keeps,
// with its title, snippet and info window state.
package com.google.android.gms.maps.model;

public final class Marker {

    /**
     * The map side of a marker: GoogleMap drops removed markers.
     */
    public interface Owner {
        void onMarkerRemoved(Marker marker);
    }

    private final Owner mOwner;
    private LatLng mPosition;
    private BitmapDescriptor mIcon;
    private String mTitle;
    private String mSnippet;
    private boolean mInfoWindowShown = false;

    public Marker(Owner owner, MarkerOptions options) {
        mOwner = owner;
        mPosition = options.mPosition;
        mIcon = options.mIcon;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public String getSnippet() {
        return mSnippet;
    }

    /**
     * As on the device, a marker with neither title nor snippet shows no info window.
     */
    public void showInfoWindow() {
        mInfoWindowShown = mTitle != null || mSnippet != null;
    }

    public void hideInfoWindow() {
        mInfoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }

    public void remove() {
        mInfoWindowShown = false;
        mOwner.onMarkerRemoved(this);
    }
}
