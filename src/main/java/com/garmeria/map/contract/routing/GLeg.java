package com.garmeria.map.contract.routing;

/**
 * One leg of a route, with its distance and duration ({"text":"1.5 km","value":1500}).
 */
public class GLeg {

    private GTextValue distance;
    private GTextValue duration;

    public GTextValue getDistance() {
        return distance;
    }

    public GTextValue getDuration() {
        return duration;
    }

    public static class GTextValue {
        private String text;
        private long value;

        public String getText() {
            return text;
        }

        public long getValue() {
            return value;
        }
    }
}
