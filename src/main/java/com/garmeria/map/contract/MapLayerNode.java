package com.garmeria.map.contract;

import java.util.List;

/**
 * One entry of the layers tree: a group (LayersChart) or a layer. It is passed between fragments
 * through new Gson(), so it holds no Android objects and no links back to its parent.
 */
public class MapLayerNode {

    public static final String LAYER_TYPE_BASE_MAP = "BaseMap";

    private LayersChart group;
    private MapService_GetLayerListResult layer;
    private boolean selected;
    private int alpha = 255;
    private List<LayerExtendFieldHeader> layerHeaders;

    public MapLayerNode(LayersChart group) {
        this.group = group;
    }

    public MapLayerNode(MapService_GetLayerListResult layer) {
        this.layer = layer;
    }

    /**
     * Null for a group.
     */
    public MapService_GetLayerListResult getLayer() {
        return layer;
    }

    public boolean isGroup() {
        return layer == null;
    }

    public int getId() {
        return layer != null ? layer.getID() : group.getNidChart();
    }

    /**
     * A group's parent is its NidParent (0 is the root). A base map belongs to the base maps group
     * (-2); another layer to the group whose id its MapName holds, or to the other layers group
     * (-1) when MapName is no number.
     */
    public int getParentId() {
        if (layer == null)
            return group.getNidParent();
        if (isBaseMap())
            return -2;
        try {
            return Integer.parseInt(layer.getMapName().trim());
        } catch (Exception e) {
            return -1;
        }
    }

    public boolean isBaseMap() {
        return layer != null && LAYER_TYPE_BASE_MAP.equals(layer.getlayerType());
    }

    public String getTitle() {
        String title = layer != null ? layer.getFarsiName() : group.getChartTitel();
        return title == null ? "" : title;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Tile alpha, 0 to 255.
     */
    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public List<LayerExtendFieldHeader> getLayerHeaders() {
        return layerHeaders;
    }

    public void setLayerHeaders(List<LayerExtendFieldHeader> layerHeaders) {
        this.layerHeaders = layerHeaders;
    }
}
