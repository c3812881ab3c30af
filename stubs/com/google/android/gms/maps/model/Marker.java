/*
 * Stand-in for com.google.android.gms.maps.model.Marker (Google Play services maps, not served for the support
 * library). It keeps what the marker was added with; remove() takes it off its GoogleMap. Nothing is drawn.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    /**
     * What a shape on the map does when it is removed (the GoogleMap stand-in forgets it).
     */
    public interface Remover {
        void remove(Object shape);
    }

    private final Remover mRemover;
    private LatLng mPosition;
    private String mTitle;
    private BitmapDescriptor mIcon;
    private boolean mVisible;
    private boolean mRemoved;

    public Marker(MarkerOptions options, Remover remover) {
        mRemover = remover;
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mIcon = options.getIcon();
        mVisible = options.isVisible();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isVisible() {
        return mVisible && !mRemoved;
    }

    public void remove() {
        if (!mRemoved) {
            mRemoved = true;
            mRemover.remove(this);
        }
    }
}
