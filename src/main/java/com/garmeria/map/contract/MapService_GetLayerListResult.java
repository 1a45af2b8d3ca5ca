package com.garmeria.map.contract;

/**
 * A layer row of the map service (GetLayerList). MapName holds the id of the layer's group as
 * text; ServerUrl is the tile URL template with {x}, {y}, {z} and {LayerId} and already holds a
 * query string.
 */
public class MapService_GetLayerListResult {

    private int ID;
    private String MapName;
    private String layerType;
    private String FarsiName;
    private int MinTileZoom;
    private int MaxTileZoom;
    private String ServerUrl;
    private String MapServiceUrl;
    private boolean AllowEdit;
    private int GeomType;
    private int MainLayerId;

    public int getID() {
        return ID;
    }

    public String getMapName() {
        return MapName;
    }

    public String getlayerType() {
        return layerType;
    }

    public String getFarsiName() {
        return FarsiName;
    }

    public int getMinTileZoom() {
        return MinTileZoom;
    }

    public int getMaxTileZoom() {
        return MaxTileZoom;
    }

    public String getServerUrl() {
        return ServerUrl;
    }

    public String getMapServiceUrl() {
        return MapServiceUrl;
    }

    public boolean isAllowEdit() {
        return AllowEdit;
    }

    /**
     * 0 any geometry, 1 line, 2 polygon, 3 point.
     */
    public int getGeomType() {
        return GeomType;
    }

    public int getMainLayerId() {
        return MainLayerId;
    }
}
