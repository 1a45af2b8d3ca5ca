package com.garmeria.map.contract;

/**
 * The user's map profile (GetMapProfile): the layers switched on ("3,7" or "3#7"), the zoom level
 * and the centre (CenterX longitude, CenterY latitude).
 */
public class MapUserProfile {

    private String SetLayerOn;
    private int MapScale;
    private double CenterX;
    private double CenterY;

    public String getSetLayerOn() {
        return SetLayerOn;
    }

    public int getMapScale() {
        return MapScale;
    }

    public double getCenterX() {
        return CenterX;
    }

    public double getCenterY() {
        return CenterY;
    }
}
