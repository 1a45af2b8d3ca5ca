package com.garmeria.map.contract;

/**
 * One row of a layer's extended properties (GetExtendedProp). Each field name equals its
 * getter's suffix, because the features grid matches header names to declared fields and reads
 * them through "get" + name; the grid finds each column's cell by its setter. Name, Address,
 * EumUsingType (an enum id) and CI_UsingGroup (a CI id) are the extended fields of the layers' headers.
 */
public class clsF {

    private String Wkt;
    private int TotalRow;
    private String Name;
    private String Address;
    private int EumUsingType;
    private int CI_UsingGroup;

    public String getWkt() {
        return Wkt;
    }

    public int getTotalRow() {
        return TotalRow;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public int getEumUsingType() {
        return EumUsingType;
    }

    public void setEumUsingType(int eumUsingType) {
        EumUsingType = eumUsingType;
    }

    public int getCI_UsingGroup() {
        return CI_UsingGroup;
    }

    public void setCI_UsingGroup(int CI_UsingGroup) {
        this.CI_UsingGroup = CI_UsingGroup;
    }
}
