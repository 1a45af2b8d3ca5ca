/*
 * Text bean for one floor-area row: building, floor, unit count, area, use group and use type.
 */
package com.garmeria.Criterion.model;

/**
 * One floor-area row (GetZabeteh's ZabetehCidemanUsing), as parser/zirbana_parser reads it.
 */
public class zirbana {
    /**
     * All six stay text; the floor-area tab shows them in declaration order under its six labels.
     */
    private String BuildingN;
    private String FloorNo;
    private String UnitCount;
    private String UsingArea;
    private String UsingGroup;
    private String UsingType;

    public String getBuildingN() {
        return BuildingN;
    }

    public void setBuildingN(String BuildingN) {
        this.BuildingN = BuildingN;
    }

    public String getFloorNo() {
        return FloorNo;
    }

    public void setFloorNo(String FloorNo) {
        this.FloorNo = FloorNo;
    }

    public String getUnitCount() {
        return UnitCount;
    }

    public void setUnitCount(String UnitCount) {
        this.UnitCount = UnitCount;
    }

    public String getUsingArea() {
        return UsingArea;
    }

    public void setUsingArea(String UsingArea) {
        this.UsingArea = UsingArea;
    }

    public String getUsingGroup() {
        return UsingGroup;
    }

    public void setUsingGroup(String UsingGroup) {
        this.UsingGroup = UsingGroup;
    }

    public String getUsingType() {
        return UsingType;
    }

    public void setUsingType(String UsingType) {
        this.UsingType = UsingType;
    }
}
