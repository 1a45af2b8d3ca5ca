package com.garmeria.map.contract;

/**
 * A feature found by MapFind.
 */
public class MapService_SrvFindResult {

    private int LayerId;
    private String Wkt;
    private int TotalRow;
}
