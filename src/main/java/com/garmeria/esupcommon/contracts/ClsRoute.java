package com.garmeria.esupcommon.contracts;

/**
 * A routing request (SolveRoute's PRoutParam) and its answer, the route as WKT.
 */
public class ClsRoute {
    private ClsPointN StartPoint;
    private ClsPointN EndPoint;
    private String RouteWKT;

    public void setStartPoint(ClsPointN startPoint) {
        StartPoint = startPoint;
    }

    public void setEndPoint(ClsPointN endPoint) {
        EndPoint = endPoint;
    }

    public String getRouteWKT() {
        return RouteWKT;
    }
}
