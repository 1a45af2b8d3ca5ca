/*
 * Land-use tab: turns each record jsonparser reads from the reply into one eleven-line item.
 */
package com.garmeria.Criterion;

import com.garmeria.Criterion.parser.jsonparser;

import java.util.List;

/**
 * Tab "karbari": the parcel's land use, density and areas (parser/jsonparser).
 */
public class karbari extends ZabetehActivity {
    /**
     * Eleven labels in the same order as the eleven getters passed to addItem; a field added to
     * one side but not the other misaligns the lines, or reads past the values array if only the
     * label is added.
     */
    String[] labels = {"نوع طرح مصوب", "درصد تراکم مصوب", "کاربری طرح مصوب", "سطح اشغال مصوب", "نوع طرح مجاز",
            "درصد تراکم مجاز", "سطح اشغال مجاز", "مساحت سند", "مساحت نقشه", "مساحت در مسیر", "مساحت پس از اصلاح"};

    @Override
    protected boolean show(String json) {
        List<com.garmeria.Criterion.model.karbari> list = jsonparser.parseFeed(json);
        // null makes the base class show its no-data message; an empty list returns true and
        // leaves the page empty.
        if (list == null)
            return false;
        for (com.garmeria.Criterion.model.karbari k : list) {
            addItem(labels, k.getplan_type_mosavab(), k.getDensityPercent_Mosavab(), k.getPlanUsingType_Mosavab(),
                    k.getBusyArea_Mosavab(), k.getPlanType_Mojaz(), k.getDensityPercent_Mojaz(), k.getBusyArea_Mojaz(),
                    k.getDocArea(), k.getMapArea(), k.getMapAreaInPath(), k.getMapAreaAfterEdit());
        }
        return true;
    }
}
