package com.garmeria.esupcommon.contracts;

/**
 * A search request (ESearch's PRequest): the text and the page (From, Size).
 */
public class ClsElasticRequest {
    private String SearchText;
    private int From;
    private int Size;

    public void setSearchText(String searchText) {
        SearchText = searchText;
    }

    public void setFrom(int from) {
        From = from;
    }

    public void setSize(int size) {
        Size = size;
    }
}
