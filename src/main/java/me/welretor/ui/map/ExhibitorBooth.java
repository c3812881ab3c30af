/*
 * Represents one booth row from a booth and items query and converts its floor-plan rectangle to
 * map coordinates. The cursor constructor reads columns by the indices in ExhibitorBoothListQuery,
 * so those indices must follow PROJECTION order. Geometry stays on the 0..SCALE_FACTOR booth grid
 * with y growing downwards, and each LatLng getter delegates to the stored MapPositionProvider.
 * That provider is transient and not set by the no-argument or cursor-only constructors, so
 * getPosition and the LatLng getters need setMapPositionProvider first. As a ClusterItem the booth
 * is placed at the centre of its rectangle.
 */
package me.welretor.ui.map;

import android.database.Cursor;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.clustering.ClusterItem;

import java.io.Serializable;

public class ExhibitorBooth implements ClusterItem, Serializable {

    public interface ExhibitorBoothListQuery {
        /**
         * Each constant below is the index of its entry here, so adding or reordering columns
         * means updating both.
         */
        static final String[] PROJECTION = {
                "booth._id",
                "booth.id",
                "booth.left",
                "booth.top",
                "booth.width",
                "booth.height",
                "booth.level_id",
                "booth.booth_name",
                "items.name",
                "items.id",
        };

        static final int _ID = 0;
        static final int BOOTH_ID = 1;
        static final int LEFT = 2;
        static final int TOP = 3;
        static final int WIDTH = 4;
        static final int HEIGHT = 5;
        static final int LEVEL_ID = 6;
        static final int BOOTH_NAME = 7;
        static final int ITEM_NAME = 8;
        static final int ITEM_ID = 9;
    }

    private String boothId;
    private double top;
    private double height;
    private double left;
    private double width;
    private String boothName;
    private String levelId;
    private String itemName;
    private String itemId;
    /**
     * Not serialized, so it must be supplied again after an instance is restored.
     */
    private transient MapPositionProvider mapPositionProvider;


    public ExhibitorBooth(Cursor cursor, MapPositionProvider mapPositionProvider) {
        this(cursor);
        this.mapPositionProvider = mapPositionProvider;

    }

    /**
     * Reads by fixed index, so the cursor must come from PROJECTION and already sit on a row; the
     * _ID column is not read.
     */
    public ExhibitorBooth(Cursor cursor) {
        this.boothId = cursor.getString(ExhibitorBoothListQuery.BOOTH_ID);
        this.top = cursor.getDouble(ExhibitorBoothListQuery.TOP);
        this.height = cursor.getDouble(ExhibitorBoothListQuery.HEIGHT);
        this.left = cursor.getDouble(ExhibitorBoothListQuery.LEFT);
        this.width = cursor.getDouble(ExhibitorBoothListQuery.WIDTH);
        this.boothName = cursor.getString(ExhibitorBoothListQuery.BOOTH_NAME);
        this.levelId = cursor.getString(ExhibitorBoothListQuery.LEVEL_ID);
        this.itemName = cursor.getString(ExhibitorBoothListQuery.ITEM_NAME);
        this.itemId = cursor.getString(ExhibitorBoothListQuery.ITEM_ID);
    }

    /**
     * Leaves every field at its default and the provider null, for building through the setters.
     */
    public ExhibitorBooth() {
    }

    public double getTop() {
        return top;
    }

    public void setTop(double top) {
        this.top = top;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double bottom) {
        this.height = bottom;
    }

    public double getLeft() {
        return left;
    }

    public void setLeft(double left) {
        this.left = left;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double right) {
        this.width = right;
    }

    public String getBoothName() {
        return boothName;
    }

    public void setBoothName(String name) {
        this.boothName = name;
    }

    public String getLevelId() {
        return levelId;
    }

    public void setLevelId(String levelId) {
        this.levelId = levelId;
    }

    public String getBoothId() {
        return boothId;
    }

    public void setBoothId(String boothId) {
        this.boothId = boothId;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public MapPositionProvider getMapPositionProvider() {
        return mapPositionProvider;
    }

    public void setMapPositionProvider(MapPositionProvider mapPositionProvider) {
        this.mapPositionProvider = mapPositionProvider;
    }

    /**
     * Right edge, half a booth height above the top. Example: top 100, height 20 gives y = 90.
     */
    public LatLng getNorthEastLatLngAnchor() {
        return getMapPositionProvider().fromBoothXYToLatLang(left + width, top - (height / 2.0));
    }

    /**
     * Left edge, well below the booth: top + 2.5h + h/0.5 equals top + 4.5h, so top 100, height 20
     * gives y = 190.
     */
    public LatLng getSouthWestLatLngAnchor() {
        return getMapPositionProvider().fromBoothXYToLatLang(left, top + (height * 2.5) + (height / 0.5));
    }



    /**
     * Top-right corner; the top has the smaller y, which maps further north.
     */
    public LatLng getNorthEastLatLng() {
        return getMapPositionProvider().fromBoothXYToLatLang(left + width, top);
    }

    public LatLng getSouthWestLatLng() {
        return getMapPositionProvider().fromBoothXYToLatLang(left, top + height);
    }

    /**
     * Uses the given provider rather than the field, so it works on instances without one. Corners
     * go clockwise on screen from top-left, stroke and fill share the colour, and z-index 1001
     * draws it above shapes with a lower z-index.
     */
    public PolygonOptions createPolygonFromExhibitorBooth(int color, MapPositionProvider mapPositionProvider) {
        LatLng topLeft = mapPositionProvider.fromBoothXYToLatLang(getLeft(), getTop());
        LatLng topRight = mapPositionProvider.fromBoothXYToLatLang(getLeft() + getWidth(), getTop());
        LatLng bottomRight = mapPositionProvider.fromBoothXYToLatLang(getLeft() + getWidth(), getTop() + getHeight());
        LatLng bottomLeft = mapPositionProvider.fromBoothXYToLatLang(getLeft(), getTop() + getHeight());

        return new PolygonOptions().add(topLeft, topRight, bottomRight, bottomLeft)
                .strokeColor(color)
                .fillColor(color)
                .zIndex(1001f);
    }

    /**
     * Needs the provider set; the result is the rectangle's centre.
     */
    @Override
    public LatLng getPosition() {
        return getMapPositionProvider().fromBoothToLatLng(this);
    }
}
