package com.garmeria.Criterion.model;

/**
 * One using subject to fees (GetZabeteh's ZabetehIncomeDueUsing), as parser/listavarez2_parser reads it.
 */
public class listavarez2 {
    private String UsingTitle_DueUsing;

    public String getUsingTitle_DueUsing() {
        return UsingTitle_DueUsing;
    }

    public void setUsingTitle_DueUsing(String UsingTitle_DueUsing) {
        this.UsingTitle_DueUsing = UsingTitle_DueUsing;
    }
}
