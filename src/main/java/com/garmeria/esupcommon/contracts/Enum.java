package com.garmeria.esupcommon.contracts;

/**
 * One value of a server enum (GetEum): its numeric id and the title shown for it.
 */
public class Enum {
    private byte Id;
    private String Title;

    public byte getId() {
        return Id;
    }

    @Override
    public String toString() {
        return Title;
    }
}
