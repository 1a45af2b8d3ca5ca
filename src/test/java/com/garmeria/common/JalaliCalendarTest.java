/*
 * Checks the Jalali conversions. PersianCalendarUtils must round-trip every Julian day over five
 * decades and step from month to month with the right month lengths. JalaliCalendar and JDF must
 * name the same day that PersianCalendarUtils gives. Days are compared in the packed form year<<16
 * | month<<8 | day, with 0-based months.
 */
package com.garmeria.common;

import com.garmeria.common.jdate.JDF;
import com.garmeria.datepicker2.utils.PersianCalendarUtils;

import org.junit.Test;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import static org.junit.Assert.assertEquals;

/** The Jalali conversions: PersianCalendarUtils (0-based months, packed y<<16|m<<8|d) and the classes built on it. */
public class JalaliCalendarTest {
    private static long jdn(String isoDate) {
        // 2440588 is the Julian day number of epoch day 0, so epoch day n maps to JDN n + 2440588.
        return LocalDate.parse(isoDate).toEpochDay() + 2440588;
    }

    @Test
    public void persianCalendarUtilsCountsEveryDayOnce() {
        // Year 1400, month 0, day 1 packs to 1400*65536 + 1 = 91750401.
        assertEquals(1400L << 16 | 1, PersianCalendarUtils.julianToPersian(jdn("2021-03-21")));
        assertEquals(jdn("2021-03-20"), PersianCalendarUtils.persianToJulian(1399, 11, 30));
        long previous = PersianCalendarUtils.julianToPersian(jdn("1990-01-01") - 1);
        for (long day = jdn("1990-01-01"); day <= jdn("2040-12-31"); day++) {
            long p = PersianCalendarUtils.julianToPersian(day);
            // The month sits in bits 8 to 15 and the day in bits 0 to 7, so each is masked with
            // 0xff.
            int y = (int) (p >> 16), m = (int) (p >> 8 & 0xff), d = (int) (p & 0xff);
            assertEquals(day, PersianCalendarUtils.persianToJulian(y, m, d));
            // On a month's first day, the previous day is the last day of the month before. Months
            // 0 to 5 have 31 days, 6 to 10 have 30, and month 11 has 30 in a leap year and 29
            // otherwise. The year goes up only when the new month is 0.
            if (d == 1) {
                int py = (int) (previous >> 16), pm = (int) (previous >> 8 & 0xff), pd = (int) (previous & 0xff);
                int length = pm < 6 ? 31 : pm < 11 ? 30 : PersianCalendarUtils.isPersianLeapYear(py) ? 30 : 29;
                assertEquals(length, pd);
                assertEquals(m == 0 ? py + 1 : py, y);
                assertEquals((pm + 1) % 12, m);
            } else {
                // Inside a month, only the day bits change, so the packed value rises by exactly
                // one.
                assertEquals(previous + 1, p);
            }
            previous = p;
        }
    }

    /** JalaliCalendar (0-based months, "y/MM/dd" text) and JDF (1-based, today) name the same day PersianCalendarUtils does. */
    @Test
    public void jalaliCalendarAndJdfAgreeWithTheConverter() {
        JalaliCalendar.YearMonthDate today = JalaliCalendar.gregorianToJalali(new Date());
        JDF jdf = new JDF();
        assertEquals(today.getYear(), jdf.getIranianYear());
        // JDF counts months from 1, and JalaliCalendar counts them from 0.
        assertEquals(today.getMonth() + 1, jdf.getIranianMonth());
        assertEquals(today.getDate(), jdf.getIranianDay());
        for (LocalDate day = LocalDate.parse("2020-01-01"); day.getYear() < 2030; day = day.plusDays(1)) {
            // Noon keeps the instant inside the same local day, whatever the system zone's
            // daylight-saving shifts.
            Date noon = Date.from(day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant());
            JalaliCalendar.YearMonthDate j = JalaliCalendar.gregorianToJalali(noon);
            long p = PersianCalendarUtils.julianToPersian(day.toEpochDay() + 2440588);
            assertEquals(p, (long) j.getYear() << 16 | j.getMonth() << 8 | j.getDate());
            // getGregorianDate parses j's "y/MM/dd" text and must give back local midnight of the
            // same day.
            assertEquals(Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant()),
                    new JalaliCalendar().getGregorianDate(j.toString()));
        }
    }
}
