package com.garmeria.map.contract;

/**
 * One extended field of a layer (GetLayerExtendFieldHeader). FeildName may carry an "FF" prefix
 * that the matching clsF field lacks.
 */
public class LayerExtendFieldHeader {

    private String FeildName;
    private String FeildHeader;
    private String FeildType;

    public String getFeildName() {
        return FeildName;
    }

    public String getFeildHeader() {
        return FeildHeader;
    }

    public String getFeildType() {
        return FeildType;
    }
}
