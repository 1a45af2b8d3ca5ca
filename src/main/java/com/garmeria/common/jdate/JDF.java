package com.garmeria.common.jdate;

import com.garmeria.datepicker2.utils.PersianCalendarUtils;

import java.util.Calendar;

/**
 * Today's date on the device clock in the Persian calendar, converted through PersianCalendarUtils (whose months
 * are 0-based; the month here is 1-based).
 */
public class JDF {
    private int iranianYear;
    private int iranianMonth;
    private int iranianDay;

    public JDF() {
        Calendar today = Calendar.getInstance();
        // Julian day number of the local date: days since 1970-01-01 plus the JDN of that day (2440588).
        long epochDay = (today.getTimeInMillis() + today.get(Calendar.ZONE_OFFSET) + today.get(Calendar.DST_OFFSET))
                / 86400000L;
        long packed = PersianCalendarUtils.julianToPersian(epochDay + 2440588);
        iranianYear = (int) (packed >> 16);
        iranianMonth = (int) ((packed >> 8) & 0xff) + 1;
        iranianDay = (int) (packed & 0xff);
    }

    public int getIranianYear() {
        return iranianYear;
    }

    public int getIranianMonth() {
        return iranianMonth;
    }

    public int getIranianDay() {
        return iranianDay;
    }
}
