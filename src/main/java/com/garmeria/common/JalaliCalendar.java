package com.garmeria.common;

import com.garmeria.datepicker2.utils.PersianCalendarUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Jalali (Persian) dates of the device's local days, converted through PersianCalendarUtils (0-based months).
 */
public class JalaliCalendar {
    private static final long JULIAN_DAY_OF_EPOCH = 2440588;
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** The Jalali date of the local day the date falls on. */
    public static YearMonthDate gregorianToJalali(Date date) {
        Calendar local = Calendar.getInstance();
        local.setTime(date);
        Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
        long packed = PersianCalendarUtils.julianToPersian(utc.getTimeInMillis() / DAY + JULIAN_DAY_OF_EPOCH);
        return new YearMonthDate((int) (packed >> 16), (int) ((packed >> 8) & 0xff), (int) (packed & 0xff));
    }

    /** Local midnight of the Jalali date written "year/month/day" (1-based month). */
    public Date getGregorianDate(String jalali) {
        String[] parts = jalali.trim().split("/");
        long julian = PersianCalendarUtils.persianToJulian(Long.parseLong(parts[0].trim()),
                Integer.parseInt(parts[1].trim()) - 1, Integer.parseInt(parts[2].trim()));
        Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis((julian - JULIAN_DAY_OF_EPOCH) * DAY);
        Calendar local = Calendar.getInstance();
        local.clear();
        local.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
        return local.getTime();
    }

    /** A Jalali date; the month is 0-based, toString writes "year/month/day" with a 1-based month. */
    public static class YearMonthDate extends JalaliCalendar {
        private final int year;
        private final int month;
        private final int date;

        public YearMonthDate(int year, int month, int date) {
            this.year = year;
            this.month = month;
            this.date = date;
        }

        public int getYear() {
            return year;
        }

        public int getMonth() {
            return month;
        }

        public int getDate() {
            return date;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "%d/%02d/%02d", year, month + 1, date);
        }
    }
}
