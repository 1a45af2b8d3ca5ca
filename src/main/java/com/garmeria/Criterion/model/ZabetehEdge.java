/*
 * Holds one side of the parcel as text: its code, the adjoining path's name and width, and the
 * side length now and on the map.
 */
package com.garmeria.Criterion.model;

/**
 * One side of the parcel and the path along it (GetZabeteh's ZabetehEdge), as parser/zabete_Edge reads it.
 */
public class ZabetehEdge {
    /**
     * All five stay strings as the parser set them; zavabet shows them in declaration order under
     * its edgeLabels.
     */
    private String SideCode;
    private String PathName;
    private String PathWidth;
    private String EdgeLenCurrent;
    private String EdgeLenCurrent_Map;

    public String getSideCode() {
        return SideCode;
    }

    public void setSideCode(String SideCode) {
        this.SideCode = SideCode;
    }

    public String getPathName() {
        return PathName;
    }

    public void setPathName(String PathName) {
        this.PathName = PathName;
    }

    public String getPathWidth() {
        return PathWidth;
    }

    public void setPathWidth(String PathWidth) {
        this.PathWidth = PathWidth;
    }

    public String getEdgeLenCurrent() {
        return EdgeLenCurrent;
    }

    public void setEdgeLenCurrent(String EdgeLenCurrent) {
        this.EdgeLenCurrent = EdgeLenCurrent;
    }

    public String getEdgeLenCurrent_Map() {
        return EdgeLenCurrent_Map;
    }

    public void setEdgeLenCurrent_Map(String EdgeLenCurrent_Map) {
        this.EdgeLenCurrent_Map = EdgeLenCurrent_Map;
    }
}
