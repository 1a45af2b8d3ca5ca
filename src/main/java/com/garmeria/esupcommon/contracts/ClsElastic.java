package com.garmeria.esupcommon.contracts;

/**
 * A search answer (ESearch): the total and one page of hits, each with its title, point and geometry.
 */
public class ClsElastic {
    private int TotalResult;
    private ClsResult[] Result;

    public static class ClsResult {
        private String Title;
        private ClsPoint P;
        private String WKT;

        public String getTitle() {
            return Title;
        }

        public ClsPoint getP() {
            return P;
        }

        public String getWKT() {
            return WKT;
        }
    }

    public static class ClsPoint {
        private double Lat;
        private double Lon;

        public double getLat() {
            return Lat;
        }

        public double getLon() {
            return Lon;
        }
    }
}
