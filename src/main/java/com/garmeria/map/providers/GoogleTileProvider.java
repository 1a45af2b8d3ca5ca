/*
 * Tile source for two map styles whose name, base URL and zoom range are fixed at construction
 * from the Type. The base URL comes from a configurable host. getTileURLString appends x, y and z
 * query parameters to the inherited getBaseUrl(), which picks from the single-entry array handed
 * to the super constructor.
 */
package com.garmeria.map.providers;

import android.util.Log;

import com.garmeria.esupcommon.EsupFactory;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

public class GoogleTileProvider extends OnlineTileSourceBase {

    /* Enums */
    public enum Type {
        GoogleMap,
        GoogleEarth
    }

    public GoogleTileProvider(Type type) {
        // These helpers are static because they run inside the super call, before the object
        // exists. Tiles are 256 pixels and zoom runs from 1 to 22.
        super(getName(type), getZoomMin(), getZoomMax(), 256, ".png", new String[] {
                getBaseUrl(type)
        });
    }

    protected static String getName(Type type) {
        if (type == Type.GoogleMap)
            return "GoogleMap";
        else if (type == Type.GoogleEarth)
            return "GoogleEarth";
        else
            return null;
    }

    protected static String getBaseUrl(Type type) {
        // the tile host is a setting, Google's address by default
        String root = EsupFactory.getConfigString("setting.map.google.tile", "http://mt0.google.com/vt/");
        // GoogleEarth reuses the same configured host and only appends the layer selector, so
        // changing the setting moves both types together.
        if (type == Type.GoogleMap)
            return root;
        else if (type == Type.GoogleEarth)
            return root + "lyrs=y";
        else
            return null;
    }

    protected static int getZoomMin() {
        return 1;
    }

    protected static int getZoomMax() {
        return 22;
    }

    @Override
    public String getTileURLString(MapTile pMapTile) {
        String url = getBaseUrl() + "&x=" + pMapTile.getX() + "&y=" + pMapTile.getY() + "&z=" + pMapTile.getZoomLevel();
        Log.v("GoogleTileProvider", url);
        return url;
    }

}
