/*
 * Holds a Persian date as three ints with no range checks.
 */
package com.garmeria.common.jdate;

/**
 * A Persian (Jalali) date; the month is 1-based (1 = Farvardin).
 */
public class JPersianDate {
    private int year;
    private int month;
    private int day;

    public JPersianDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int GetYear() {
        return year;
    }

    public int GetMonth() {
        return month;
    }

    public int GetDay() {
        return day;
    }

    /**
     * Only the year can change after construction; month and day stay as given.
     */
    public void SetYear(int year) {
        this.year = year;
    }
}
