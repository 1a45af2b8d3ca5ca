package com.garmeria.Criterion;

/**
 * A saved parcel: the map code it stands for and the name the user gave it (at first the code itself).
 */
public class Feature {
    private String name;
    private String mapCode;

    public Feature(String name, String mapCode) {
        this.name = name;
        this.mapCode = mapCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMapCode() {
        return mapCode;
    }
}
