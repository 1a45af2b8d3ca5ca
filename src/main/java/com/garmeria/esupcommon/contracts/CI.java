package com.garmeria.esupcommon.contracts;

/**
 * One item of a server code list (GetCI): its id and the title shown for it.
 */
public class CI {
    private int Id;
    private String Title;

    public int getId() {
        return Id;
    }

    @Override
    public String toString() {
        return Title;
    }
}
