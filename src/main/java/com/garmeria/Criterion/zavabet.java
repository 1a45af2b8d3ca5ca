/*
 * Regulations tab: shows the regulation rows and the parcel's sides from one reply under two
 * titles, but only when both lists parse.
 */
package com.garmeria.Criterion;

import com.garmeria.Criterion.model.ZabetehEdge;
import com.garmeria.Criterion.model.zavaber;
import com.garmeria.Criterion.parser.zabete_Edge;
import com.garmeria.Criterion.parser.zabete_details;

import java.util.List;

/**
 * Tab "zavabet": the regulations (parser/zabete_details) and the parcel's sides (parser/zabete_Edge).
 */
public class zavabet extends ZabetehActivity {
    String[] detailLabels = {"نوع ضابطه", "مقدار", "توضیح مقدار", "توضیحات"};
    String[] edgeLabels = {"کد بر", "نام معبر", "عرض معبر", "طول بر موجود", "طول بر در نقشه"};

    @Override
    protected boolean show(String json) {
        List<zavaber> details = zabete_details.parseFeed(json);
        List<ZabetehEdge> edges = zabete_Edge.parseFeed(json);
        // If either list is missing nothing is drawn, so the page never shows regulations without
        // sides or sides without regulations.
        if (details == null || edges == null)
            return false;
        addTitle("ضوابط");
        for (zavaber z : details) {
            // The value comes before its comment here, which differs from zavaber's field order;
            // detailLabels follows this call, not the field order.
            addItem(detailLabels, z.getZabetehType(), z.getValueZabeteh(), z.getValueZabetehComments(), z.getDetailsComments());
        }
        addTitle("بر و معبر");
        for (ZabetehEdge e : edges) {
            addItem(edgeLabels, e.getSideCode(), e.getPathName(), e.getPathWidth(), e.getEdgeLenCurrent(), e.getEdgeLenCurrent_Map());
        }
        return true;
    }
}
