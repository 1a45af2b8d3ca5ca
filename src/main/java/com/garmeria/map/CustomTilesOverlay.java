package com.garmeria.map;

import android.content.Context;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * A tiles overlay that can be put among the other overlays (each with its own tile provider) and
 * that hands out its provider, so its cache can be cleared and the provider detached.
 */
public class CustomTilesOverlay extends TilesOverlay {

    public CustomTilesOverlay(MapTileProviderBase tileProvider, Context context) {
        super(tileProvider, context);
    }

    public MapTileProviderBase getTileProvider() {
        return mTileProvider;
    }
}
