/*
 * Plain text bean for one front row: width, length, area, CI_UsingType, CI_UsingGroup, floor and
 * unit, each with a getter and setter.
 */
package com.garmeria.Criterion.model;

/**
 * One front-projection row of FrontActivity's grid; GridAdapter finds its columns as "get" + field name.
 */
public class FrontDataModel {
    /**
     * Values stay text exactly as they were set; nothing is parsed or converted here.
     */
    private String FrontWidth;
    private String FrontLength;
    private String FrontArea;
    private String CI_UsingType;
    private String CI_UsingGroup;
    private String FloorNo;
    private String UnitNo;

    public String getFrontWidth() {
        return FrontWidth;
    }

    public void setFrontWidth(String FrontWidth) {
        this.FrontWidth = FrontWidth;
    }

    public String getFrontLength() {
        return FrontLength;
    }

    public void setFrontLength(String FrontLength) {
        this.FrontLength = FrontLength;
    }

    public String getFrontArea() {
        return FrontArea;
    }

    public void setFrontArea(String FrontArea) {
        this.FrontArea = FrontArea;
    }

    /**
     * The CI_ prefix stays in the getter name because, as the class comment says, the grid finds
     * each column as "get" plus the field name, so renaming a getter changes which column it
     * feeds.
     */
    public String getCI_UsingType() {
        return CI_UsingType;
    }

    public void setCI_UsingType(String CI_UsingType) {
        this.CI_UsingType = CI_UsingType;
    }

    public String getCI_UsingGroup() {
        return CI_UsingGroup;
    }

    public void setCI_UsingGroup(String CI_UsingGroup) {
        this.CI_UsingGroup = CI_UsingGroup;
    }

    public String getFloorNo() {
        return FloorNo;
    }

    public void setFloorNo(String FloorNo) {
        this.FloorNo = FloorNo;
    }

    public String getUnitNo() {
        return UnitNo;
    }

    public void setUnitNo(String UnitNo) {
        this.UnitNo = UnitNo;
    }
}
