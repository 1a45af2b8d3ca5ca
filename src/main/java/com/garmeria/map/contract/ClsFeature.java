/*
 * Holds a feature to be saved: its layer ids and name, the owning user, the geometry as WKT, and a
 * map of extended field values. AddFeatureFragment parses it from a JSON argument with Gson and
 * fills Fields from its inputs before SaveFeatureTask sends it.
 */
package com.garmeria.map.contract;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A new feature sent to SaveFeature; Fields holds the extended field values by field name.
 */
public class ClsFeature {

    /**
     * Gson matches these capitalised field names against JSON keys, so renaming a field changes
     * which key it reads.
     */
    private UUID GUID;
    private String LayerName;
    private int LayerID;
    private int SubLayerID;
    private String NidUser;
    private String UserName;
    private String NidUserGroupPerimeision;
    private String GeogWKT;
    /**
     * LinkedHashMap keeps entries in insertion order, which is the layer-header order when
     * AddFeatureFragment fills it.
     */
    private Map<String, String> Fields = new LinkedHashMap<>();

    public UUID getGUID() {
        return GUID;
    }

    public void setGUID(UUID GUID) {
        this.GUID = GUID;
    }

    public String getLayerName() {
        return LayerName;
    }

    public void setLayerName(String layerName) {
        LayerName = layerName;
    }

    public int getLayerID() {
        return LayerID;
    }

    public void setLayerID(int layerID) {
        LayerID = layerID;
    }

    public int getSubLayerID() {
        return SubLayerID;
    }

    public void setSubLayerID(int subLayerID) {
        SubLayerID = subLayerID;
    }

    public String getNidUser() {
        return NidUser;
    }

    public void setNidUser(String nidUser) {
        NidUser = nidUser;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public String getNidUserGroupPerimeision() {
        return NidUserGroupPerimeision;
    }

    public void setNidUserGroupPerimeision(String nidUserGroupPerimeision) {
        NidUserGroupPerimeision = nidUserGroupPerimeision;
    }

    public String getGeogWKT() {
        return GeogWKT;
    }

    public void setGeogWKT(String geogWKT) {
        GeogWKT = geogWKT;
    }

    /**
     * Returns the map itself, not a copy; callers add their values through it.
     */
    public Map<String, String> getFields() {
        return Fields;
    }
}
