/*
 * One node of the layer-group tree. MapLayerNode uses NidChart as a group's id and NidParent as
 * its parent, and a layer points at its group by holding that group's NidChart in MapName.
 */
package com.garmeria.map.contract;

/**
 * A layer group of the map service (GetLayerCharts). NidParent 0 is the root.
 */
public class LayersChart {

    private int NidChart;
    private int NidParent;
    private String ChartTitel;

    public int getNidChart() {
        return NidChart;
    }

    public void setNidChart(int nidChart) {
        NidChart = nidChart;
    }

    public int getNidParent() {
        return NidParent;
    }

    public void setNidParent(int nidParent) {
        NidParent = nidParent;
    }

    public String getChartTitel() {
        return ChartTitel;
    }

    public void setChartTitel(String chartTitel) {
        ChartTitel = chartTitel;
    }
}
