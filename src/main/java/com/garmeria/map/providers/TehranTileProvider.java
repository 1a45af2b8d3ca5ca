/*
 * Single-type tile source covering zooms 12 to 18. Its URL is built entirely by the inherited
 * XYTileSource logic from a fixed base URL and is only logged here before being returned.
 */
package com.garmeria.map.providers;

import android.util.Log;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

public class TehranTileProvider extends XYTileSource {

    /* Enums */
    public enum Type {
        TehranMobile
    }

    public TehranTileProvider(Type type) {
        super(getName(type), 12, 18, 256, ".png", new String[] {
                getBaseUrl(type)
        });
    }

    /**
     * Static because it runs inside the super call. Any other Type would give a null name and a
     * null base URL.
     */
    protected static String getName(Type type) {
        if (type == Type.TehranMobile)
            return "TehranMobile";
        else
            return null;
    }

    protected static String getBaseUrl(Type type) {
        if (type == Type.TehranMobile)
            return "http://map.tehran.ir/tehran-mobile/";
        else
            return null;
    }

    @Override
    public String getTileURLString(MapTile pMapTile) {
        String url = super.getTileURLString(pMapTile);
        Log.v("TehranTileProvider", url);
        return url;
    }

}
