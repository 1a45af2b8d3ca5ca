/*
 * Fees tab: parses the same reply three times, once for the fee rows and once each for the two use
 * lists, and draws each part under its own title.
 */
package com.garmeria.Criterion;

import com.garmeria.Criterion.model.listavarez;
import com.garmeria.Criterion.model.listavarez2;
import com.garmeria.Criterion.model.listavarez3;
import com.garmeria.Criterion.parser.listavarez2_parser;
import com.garmeria.Criterion.parser.listavarez3_parser;
import com.garmeria.Criterion.parser.listavarez_parser;

import java.util.List;

/**
 * Tab "avarez": the fees (parser/listavarez_parser) and the uses subject to them or not (listavarez2_parser,
 * listavarez3_parser).
 */
public class avarez extends ZabetehActivity {
    /**
     * Same order as the four values passed to addItem below: title, amount, calculation style,
     * comments.
     */
    String[] labels = {"عنوان عوارض", "مبلغ", "نحوه محاسبه", "توضیحات"};

    @Override
    protected boolean show(String json) {
        List<listavarez> fees = listavarez_parser.parseFeed(json);
        List<listavarez2> due = listavarez2_parser.parseFeed(json);
        List<listavarez3> notDue = listavarez3_parser.parseFeed(json);
        // All three lists must parse before anything is added, so a partial reply never leaves
        // half the page drawn.
        if (fees == null || due == null || notDue == null)
            return false;
        addTitle("عوارض");
        for (listavarez l : fees) {
            addItem(labels, l.getDutyTitle(), l.getCalcValue(), l.getCalculationStyle(), l.getCalculationComments());
        }
        addTitle("کاربری های مشمول عوارض");
        for (listavarez2 l : due) {
            addMessage(l.getUsingTitle_DueUsing());
        }
        addTitle("کاربری های غیر مشمول عوارض");
        for (listavarez3 l : notDue) {
            addMessage(l.getUsingTitle_NotDueUsing());
        }
        return true;
    }
}
