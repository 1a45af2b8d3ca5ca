package com.garmeria.map.contract.routing;

import java.util.ArrayList;
import java.util.List;

/**
 * One route of the directions answer: its legs and its simplified overview polyline.
 */
public class GRoute {

    private List<GLeg> legs = new ArrayList<>();
    private GPolyline overview_polyline;

    public List<GLeg> getLegs() {
        return legs;
    }

    public GPolyline getOverview_polyline() {
        return overview_polyline;
    }
}
