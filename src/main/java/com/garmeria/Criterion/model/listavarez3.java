package com.garmeria.Criterion.model;

/**
 * One using free of fees (GetZabeteh's ZabetehIncomeNotDueUsing), as parser/listavarez3_parser reads it.
 */
public class listavarez3 {
    private String UsingTitle_NotDueUsing;

    public String getUsingTitle_NotDueUsing() {
        return UsingTitle_NotDueUsing;
    }

    public void setUsingTitle_NotDueUsing(String UsingTitle_NotDueUsing) {
        this.UsingTitle_NotDueUsing = UsingTitle_NotDueUsing;
    }
}
