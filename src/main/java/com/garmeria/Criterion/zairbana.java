/*
 * Floor-area tab: one six-line item for each row zirbana_parser reads from the reply, with no
 * titles.
 */
package com.garmeria.Criterion;

import com.garmeria.Criterion.model.zirbana;
import com.garmeria.Criterion.parser.zirbana_parser;

import java.util.List;

/**
 * Tab "zairbana": the floor areas by building, floor and use (parser/zirbana_parser).
 */
public class zairbana extends ZabetehActivity {
    String[] labels = {"شماره ساختمان", "طبقه", "تعداد واحد", "مساحت", "گروه کاربری", "نوع استفاده"};

    @Override
    protected boolean show(String json) {
        List<zirbana> list = zirbana_parser.parseFeed(json);
        // A null list makes show return false, so the base class shows its no-data message.
        if (list == null)
            return false;
        for (zirbana z : list) {
            addItem(labels, z.getBuildingN(), z.getFloorNo(), z.getUnitCount(), z.getUsingArea(), z.getUsingGroup(), z.getUsingType());
        }
        return true;
    }
}
