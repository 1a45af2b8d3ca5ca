package com.garmeria.pano;

/**
 * The panorama nearest a point: the panorama server (ending with "/") and the panorama feature,
 * whose Cd is the image id that PanoSphereProvider.ashx takes.
 */
public class PanoData {

    private String PanoProvider;
    private Feature Feature;

    public String getPanoProvider() {
        return PanoProvider;
    }

    public Feature getFeature() {
        return Feature;
    }

    public static class Feature {
        private String Cd;
        private double Lat;
        private double Lng;

        public String getCd() {
            return Cd;
        }

        public double getLat() {
            return Lat;
        }

        public double getLng() {
            return Lng;
        }
    }
}
