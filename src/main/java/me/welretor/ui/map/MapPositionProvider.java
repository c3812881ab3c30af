/*
 * Converts floor-plan coordinates to LatLng by scaling them onto the shared 256-pixel tile, then
 * applying a linear longitude and an inverse Mercator latitude.
 */
package me.welretor.ui.map;

import com.google.android.gms.maps.model.LatLng;

public class MapPositionProvider {

    private double mNumberOfTiles;
    private double mOriginXY;

    public MapPositionProvider(double numberOfTiles, double originXY) {
        mNumberOfTiles = numberOfTiles;
        mOriginXY = originXY;
    }

    /**
     * Example: Math.PI gives 180.
     */
    public static double radiansToDegrees(double rad) {
        return  rad / (Math.PI/180.0);
    }

    /**
     * Example: left 100, width 40, top 200, height 20 gives grid point (120, 210).
     */
    public LatLng fromBoothToLatLng(ExhibitorBooth point) {
        double x = (point.getLeft() + (point.getWidth() / 2)); // use Center to represent the point
        double y = (point.getTop() + (point.getHeight() / 2));
        return fromBoothXYToLatLang(x, y);
    }

    public LatLng fromBoothXYToLatLang(double x, double y) {
        // Grid 0..1000 becomes tile pixels 0..256; x 500 maps to 128, the tile centre.
        return fromXYToLatLang(x * BaseMapFragment.TILE_HEIGHT_WIDTH / BaseMapFragment.SCALE_FACTOR,
                y * BaseMapFragment.TILE_HEIGHT_WIDTH / BaseMapFragment.SCALE_FACTOR);
    }


    public LatLng fromXYToLatLang(double x, double y) {
        // Dividing by the tile count and then subtracting the origin puts the offset in the units
        // the two divisors expect.
        x = x / mNumberOfTiles;
        y = y / mNumberOfTiles;

        double lng = (x - mOriginXY) / BaseMapFragment.PIXEL_PER_LONG_DEGREE;
        double latRadians = (y - mOriginXY) / -BaseMapFragment.PIXEL_PER_LONG_RADIAN;
        // 2 * atan(e^r) - pi/2 is the inverse Mercator projection, turning the radian value into
        // latitude; r = 0 gives latitude 0.
        double lat = radiansToDegrees(2 * Math.atan(Math.exp(latRadians)) - Math.PI / 2);
        return new LatLng(lat, lng);
    }
}
