/*
 * A point in degrees; GPolyline.decode builds each one by dividing the accumulated 1e-5 degree
 * units by 1e5.
 */
package com.garmeria.map.contract.routing;

/**
 * A point of Google's directions answer ({"lat":..,"lng":..}).
 */
public class GLatLng {

    private double lat;
    private double lng;

    public GLatLng(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
