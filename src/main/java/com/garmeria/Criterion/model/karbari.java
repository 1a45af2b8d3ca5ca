/*
 * String bean for one land-use record: plan type, density percent and busy area in a _Mosavab and
 * a _Mojaz variant, PlanUsingType_Mosavab, and four areas (DocArea, MapArea, MapAreaInPath,
 * MapAreaAfterEdit). Values stay text exactly as parsed.
 */
package com.garmeria.Criterion.model;

/**
 * The parcel's land use, density and areas (GetZabeteh's ZabetehInfo), as parser/jsonparser reads them.
 */
public class karbari {
    /**
     * plan_type_mosavab is the only lower-case field, and its accessors keep that spelling
     * (getplan_type_mosavab, setplan_type_mosavab), so callers must use it as written.
     */
    private String plan_type_mosavab;
    private String DensityPercent_Mosavab;
    private String PlanUsingType_Mosavab;
    private String BusyArea_Mosavab;
    /**
     * The _Mojaz side has three fields against four on the _Mosavab side; with the four areas that
     * makes the eleven values the land-use tab shows.
     */
    private String PlanType_Mojaz;
    private String DensityPercent_Mojaz;
    private String BusyArea_Mojaz;
    /**
     * The four areas are shown last on the tab, in the order declared here.
     */
    private String DocArea;
    private String MapArea;
    private String MapAreaInPath;
    private String MapAreaAfterEdit;

    public String getplan_type_mosavab() {
        return plan_type_mosavab;
    }

    public void setplan_type_mosavab(String plan_type_mosavab) {
        this.plan_type_mosavab = plan_type_mosavab;
    }

    public String getDensityPercent_Mosavab() {
        return DensityPercent_Mosavab;
    }

    public void setDensityPercent_Mosavab(String DensityPercent_Mosavab) {
        this.DensityPercent_Mosavab = DensityPercent_Mosavab;
    }

    public String getPlanUsingType_Mosavab() {
        return PlanUsingType_Mosavab;
    }

    public void setPlanUsingType_Mosavab(String PlanUsingType_Mosavab) {
        this.PlanUsingType_Mosavab = PlanUsingType_Mosavab;
    }

    public String getBusyArea_Mosavab() {
        return BusyArea_Mosavab;
    }

    public void setBusyArea_Mosavab(String BusyArea_Mosavab) {
        this.BusyArea_Mosavab = BusyArea_Mosavab;
    }

    public String getPlanType_Mojaz() {
        return PlanType_Mojaz;
    }

    public void setPlanType_Mojaz(String PlanType_Mojaz) {
        this.PlanType_Mojaz = PlanType_Mojaz;
    }

    public String getDensityPercent_Mojaz() {
        return DensityPercent_Mojaz;
    }

    public void setDensityPercent_Mojaz(String DensityPercent_Mojaz) {
        this.DensityPercent_Mojaz = DensityPercent_Mojaz;
    }

    public String getBusyArea_Mojaz() {
        return BusyArea_Mojaz;
    }

    public void setBusyArea_Mojaz(String BusyArea_Mojaz) {
        this.BusyArea_Mojaz = BusyArea_Mojaz;
    }

    public String getDocArea() {
        return DocArea;
    }

    public void setDocArea(String DocArea) {
        this.DocArea = DocArea;
    }

    public String getMapArea() {
        return MapArea;
    }

    public void setMapArea(String MapArea) {
        this.MapArea = MapArea;
    }

    public String getMapAreaInPath() {
        return MapAreaInPath;
    }

    public void setMapAreaInPath(String MapAreaInPath) {
        this.MapAreaInPath = MapAreaInPath;
    }

    public String getMapAreaAfterEdit() {
        return MapAreaAfterEdit;
    }

    public void setMapAreaAfterEdit(String MapAreaAfterEdit) {
        this.MapAreaAfterEdit = MapAreaAfterEdit;
    }
}
