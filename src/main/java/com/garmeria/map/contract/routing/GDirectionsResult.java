/*
 * routes starts as an empty list, so getRoutes returns an empty list rather than null when no
 * routes were set.
 */
package com.garmeria.map.contract.routing;

import java.util.ArrayList;
import java.util.List;

/**
 * Google's directions answer: {"status":..,"routes":[..]}.
 */
public class GDirectionsResult {

    private String status;
    private List<GRoute> routes = new ArrayList<>();

    public String getStatus() {
        return status;
    }

    public List<GRoute> getRoutes() {
        return routes;
    }
}
