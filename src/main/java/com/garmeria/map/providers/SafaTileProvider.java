/*
 * Tile source whose name and request URL are derived from a Type plus optional layer ids, raster
 * name or cache mode. getName runs statically inside the super call, so each configuration gets
 * its own name. getTileURLString joins getBaseUrl() with the tile coordinates, a mapType selector
 * from getMapType, and fixed key and request-id parameters. The base-URL array is empty;
 * getBaseUrl() instead routes through the overridable getBaseUrl(Type), which returns null here.
 */
package com.garmeria.map.providers;

import android.support.annotation.NonNull;
import android.util.Log;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

public class SafaTileProvider extends OnlineTileSourceBase {

    protected String REQUEST_KEY = "0";
    protected String REQUEST_ID = "00000000-0000-0000-0000-000000000000";

    /* Enums */
    public enum Type {
        GoogleMap,
        SqlLayer,
        RasterLayer,
        GoogleSatellite,
        LiveMode
    }

    /* Fields */
    protected int[] mLayerIds;
    protected String mRasterName;
    protected String CacheMode;
    protected Type mType;

    /* Constructors */
    protected SafaTileProvider(Type type, int[] layerIds, String rasterName,String cacheMode) {
        // Protected full constructor; the public ones fix the type and pass null for unused
        // values. For example, SafaTileProvider(new int[]{3,7}) is an SqlLayer named
        // SafaSqlLayer_3_7.
        super(getName(type, layerIds, rasterName,cacheMode), getZoomMin(), getZoomMax(), 256, ".png", new String[]{});
        this.mType = type;
        this.mLayerIds = layerIds;
        this.mRasterName = rasterName;
        this.CacheMode = cacheMode;
    }

    protected SafaTileProvider(Type type, int[] layerIds, String rasterName, String cacheMode, int pixelSizeX, String imageFilenameEnding) {
        // Same as the constructor above, but lets the caller pick the tile pixel size and file
        // ending instead of 256 and .png.
        super(getName(type, layerIds, rasterName,cacheMode), getZoomMin(), getZoomMax(), pixelSizeX, imageFilenameEnding, new String[]{});
        this.mType = type;
        this.mLayerIds = layerIds;
        this.mRasterName = rasterName;
        this.CacheMode = cacheMode;
    }

    public SafaTileProvider(int[] layerIds) {
        this(Type.SqlLayer, layerIds, null, null);
    }

    public SafaTileProvider(int[] layerIds, String cacheMode) {
        this(Type.SqlLayer, layerIds, null, cacheMode);
    }

    public SafaTileProvider(String rasterName) {
        this(Type.RasterLayer, null, rasterName, null);
    }

    public SafaTileProvider(Type type) {
        this(type, null, null, null);
    }


    /* Protected Methods */
    protected static String getName(Type type, int[] layerIds, String rasterName, String cacheMode) {
        // Names differ per layer set or raster, so two sources of the same type stay distinct.
        // LiveMode appends cacheMode, giving "cacheModenull" when none was passed, and RasterLayer
        // likewise appends "null" for a null name.
        if (type == Type.GoogleMap)
            return "SafaGoogleMap";
        else if (type == Type.GoogleSatellite)
            return "GoogleSatellite";
        else if (type == Type.SqlLayer)
            return "SafaSqlLayer_" + getLayerIds(layerIds).replace(',', '_');
        else if (type == Type.RasterLayer)
            return "SafaRasterLayer_" + rasterName;
        else if (type == Type.LiveMode)
            return "cacheMode"+ cacheMode;
        else
            return null;
    }

    protected String getBaseUrl(Type type) {
        return null;
    }

    protected String getMapType(Type type, int[] layerIds, String rasterName) {
        // SqlLayer sends its ids comma-joined and adds its own LayerIds parameter, e.g. {3,7}
        // gives SqlLayer&LayerIds=3,7. Any type without a branch here, such as LiveMode, yields
        // null.
        if (type == Type.SqlLayer)
            return "SqlLayer&LayerIds="+getLayerIds(layerIds);
        else if (type == Type.GoogleMap)
            return "GoogleMap";
        else if (type == Type.GoogleSatellite)
            return "GoogleSatellite";
        else if (type == Type.RasterLayer)
            return "Raster_" + rasterName;
        else
            return null;
    }

    @NonNull
    protected static String getLayerIds(int[] layerIds) {
        // Joins the ids with commas and then drops the trailing one, so {3,7} becomes "3,7". A
        // null or empty array gives "" because the trim only runs when something was appended.
        StringBuilder sb = new StringBuilder();
        if(layerIds != null) {
            for (int layerId : layerIds) {
                sb.append(layerId);
                sb.append(",");
            }

            if (layerIds.length > 0) {
                sb = new StringBuilder(sb.substring(0, sb.length() - 1));
            }
        }
        return sb.toString();
    }

    protected static int getZoomMin() {
        return 11;
    }

    protected static int getZoomMax() {
        return 22;
    }

    /* Overrides */
    @Override
    public String getBaseUrl() {
        return getBaseUrl(mType);
    }

    @Override
    public String getTileURLString(MapTile pMapTile) {
        String url = getBaseUrl() + "?x=" + pMapTile.getX() + "&y=" + pMapTile.getY() + "&z=" + pMapTile.getZoomLevel() + "&mapType=" + getMapType(mType, mLayerIds, mRasterName) + "&k=" + REQUEST_KEY + "&requestId=" + REQUEST_ID;
        Log.v("SafaTileProvider", url);
        return url;
    }

}
