/*
 * Tile source for one or more numbered layers. Its name is built from the app package and the
 * layer ids, and each tile URL appends the coordinates, the comma-joined ids as Key, and an
 * MD5-based r parameter. The constructors chain down to the full one, defaulting to no base URL,
 * zoom 11 to 22 and 256-pixel tiles. An empty base URL leaves the inherited URL array empty.
 */
package com.garmeria.map.providers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.garmeria.common.CryptoUtil;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

public class SafaTileProvider2 extends OnlineTileSourceBase {

    /* Fields */
    protected int[] layerIds;

    /* Constructors */
    public SafaTileProvider2(Context context, int[] layerIds, String baseUrl, int minZoom, int maxZoom, int pixelSizeX) {
        super(getName(context, layerIds), minZoom, maxZoom, pixelSizeX, "", TextUtils.isEmpty(baseUrl) ? new String[]{} : new String[]{
                baseUrl
        });
        this.layerIds = layerIds;
    }

    public SafaTileProvider2(Context context, int[] layerIds) {
        this(context, layerIds, null, 11, 22, 256);
    }

    public SafaTileProvider2(Context context, int layerId) {
        this(context, new int[]{
                layerId
        });
    }

    public SafaTileProvider2(Context context, String layerIds) {
        this(context, getLayerIds(layerIds));
    }

    @NonNull
    protected static String getName(Context context, int[] layerIds) {
        // For package com.example.app and ids {3,7}, the name is com_example_app_3_7.
        return context.getPackageName().replace('.', '_') + "_" + getLayerIds(layerIds).replace(',', '_');
    }

    @NonNull
    protected static String getLayerIds(int[] layerIds) {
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

    protected static int[] getLayerIds(String layerIds) {
        // Only the whole string is trimmed, so "3,7" parses but "3, 7" fails on " 7" with
        // NumberFormatException. An empty string also fails, on its single empty element.
        String[] layerIdStrArr = layerIds.trim().split(",");
        int[] layerIdIntArr = new int[layerIdStrArr.length];
        for(int i = 0; i < layerIdStrArr.length; i++)
            layerIdIntArr[i] = Integer.parseInt(layerIdStrArr[i]);
        return layerIdIntArr;
    }

    /* Overrides */
    @Override
    public String getTileURLString(MapTile pMapTile) {
        // Zoom, x and y are added numerically before the string suffix is concatenated, so r
        // depends only on their sum.
        String url = getBaseUrl() + "?x=" + pMapTile.getX() + "&y=" + pMapTile.getY() + "&z=" + pMapTile.getZoomLevel() + "&Key=" + getLayerIds(layerIds) + "&r=" + CryptoUtil.md5(pMapTile.getZoomLevel() + pMapTile.getX() + pMapTile.getY() + "0123456789abcdef");
        Log.v("SafaTileProvider2", url);
        return url;
    }

}
