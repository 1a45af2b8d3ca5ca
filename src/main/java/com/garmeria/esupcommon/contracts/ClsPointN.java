/*
 * A point whose X holds longitude and Y latitude, set once.
 */
package com.garmeria.esupcommon.contracts;

public class ClsPointN {
    private double X;
    private double Y;

    /** Longitude first, then latitude. */
    public ClsPointN(double lon, double lat) {
        X = lon;
        Y = lat;
    }
}
