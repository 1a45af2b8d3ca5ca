package com.garmeria.map.contract;

/**
 * One row of a layer's extended properties (GetExtendedProp). Each field name equals its
 * getter's suffix, because the features grid matches header names to declared fields and reads
 * them through "get" + name.
 */
public class clsF {

    private String Wkt;
    private int TotalRow;

    public String getWkt() {
        return Wkt;
    }

    public int getTotalRow() {
        return TotalRow;
    }
}
