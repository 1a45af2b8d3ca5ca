/*
 * Text bean for one fee: its title, computed value, calculation style and comments.
 */
package com.garmeria.Criterion.model;

/**
 * One fee row (GetZabeteh's ZabetehIncome), as parser/listavarez_parser reads it.
 */
public class listavarez {
    /**
     * The fees tab shows these in declaration order under its four labels; CalcValue is kept as
     * text, so no arithmetic is done on it here.
     */
    private String DutyTitle;
    private String CalcValue;
    private String CalculationStyle;
    private String CalculationComments;

    public String getDutyTitle() {
        return DutyTitle;
    }

    public void setDutyTitle(String DutyTitle) {
        this.DutyTitle = DutyTitle;
    }

    public String getCalcValue() {
        return CalcValue;
    }

    public void setCalcValue(String CalcValue) {
        this.CalcValue = CalcValue;
    }

    public String getCalculationStyle() {
        return CalculationStyle;
    }

    public void setCalculationStyle(String CalculationStyle) {
        this.CalculationStyle = CalculationStyle;
    }

    public String getCalculationComments() {
        return CalculationComments;
    }

    public void setCalculationComments(String CalculationComments) {
        this.CalculationComments = CalculationComments;
    }
}
