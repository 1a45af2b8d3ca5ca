package com.garmeria.esupcommon.views;

/**
 * One grid column: the item getter's name (without "get"), the header text and the width in dp (-1: default).
 */
public class DataGridColumn {
    private String name;
    private String header;
    private int width;

    public DataGridColumn(String name, String header, int width) {
        this.name = name;
        this.header = header;
        this.width = width;
    }

    public String getName() {
        return name;
    }

    public String getHeader() {
        return header;
    }

    public int getWidth() {
        return width;
    }
}
