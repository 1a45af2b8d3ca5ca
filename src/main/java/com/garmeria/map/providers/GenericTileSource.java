/*
 * Builds osmdroid tile URLs by filling a URL template with tile coordinates and a fixed layer id,
 * then appending an MD5-based r parameter. The base-URL array passed to the super constructor is
 * empty, so all URL building happens in getTileURLString.
 */
package com.garmeria.map.providers;

import android.util.Log;

import com.garmeria.common.CryptoUtil;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

public class GenericTileSource extends OnlineTileSourceBase {

    protected String urlFormat;
    protected int layerId;

    public GenericTileSource(String name, int minZoom, int maxZoom, String urlFormat, int layerId) {
        super(name, minZoom, maxZoom, 256, ".png", new String[0]);
        this.urlFormat = urlFormat;
        this.layerId = layerId;
    }

    @Override
    public String getBaseUrl() {
        return null;
    }

    @Override
    public String getTileURLString(MapTile pMapTile) {
        // The three ints are added together before they meet the string, so zoom 3, x 5, y 2
        // hashes "10" plus the fixed suffix, and tiles with equal sums get the same r value.
        String url = urlFormat.replace("{x}", String.valueOf(pMapTile.getX()))
                .replace("{y}", String.valueOf(pMapTile.getY()))
                .replace("{z}", String.valueOf(pMapTile.getZoomLevel()))
                .replace("{LayerId}", String.valueOf(layerId))
                + "&r=" + CryptoUtil.md5(pMapTile.getZoomLevel() + pMapTile.getX() + pMapTile.getY() + "0123456789abcdef");
        Log.v("GenericTileSource", url);
        return url;
    }

}
