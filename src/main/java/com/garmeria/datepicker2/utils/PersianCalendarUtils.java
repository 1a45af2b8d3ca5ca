/*
 * Converts year, zero-based month and day triples to day numbers and back, using floored
 * arithmetic on years reduced modulo 2820. persianToJulian is the base: isPersianLeapYear reuses
 * its year reduction, and julianToPersian calls it to locate the year and month before packing the
 * result.
 */
package com.garmeria.datepicker2.utils;

public class PersianCalendarUtils
{
    // Floored modulo: x - y * floor(x / y)
    public static long floorMod(double x, double y)
    {
        // Unlike %, the result takes the sign of y: floorMod(-1, 2820) = -1 - 2820 * (-1) = 2819.
        return (long) (x - y * Math.floor(x / y));
    }

    public static long persianToJulian(long persianYear, int persianMonth, int persianDate)
    {
        double epbase;
        long epyear;

        epbase = persianYear - 474;
        epyear = 474 + floorMod(epbase, 2820);

        // Month m adds 31*m while m < 7 and 30*m + 6 from then on, so month 6 adds 186 and month 7
        // adds 216.
        return 1948320 + (1029983 * ((long) Math.floor(epbase / 2820.0))) + (365 * (epyear - 1)) + ((long) Math.floor(((682 * epyear) - 110) / 2816.0))
                + ((persianMonth < 7) ? 31 * persianMonth : 30 * persianMonth + 6) + persianDate;
    }

    public static boolean isPersianLeapYear(int persianYear)
    {

        long epbase, epyear;

        epbase = persianYear - 474;
        epyear = 474 + floorMod(epbase, 2820);

        return floorMod((epyear + 38) * 682, 2816) < 682;
    }

    public static long julianToPersian(long julianDate)
    {

        long i, ycycle, persianYear, dayCounter;
        int month, date;
        double epbase;

        epbase = julianDate - persianToJulian(475, 0, 1);

        i = floorMod(epbase, 1029983);

        ycycle = (i != 1029982) ? (long) Math.floor((2816.0 * i + 1031337) / 1028522) : 2820;

        persianYear = 474 + 2820 * ((long) Math.floor(epbase / 1029983)) + ycycle;

        dayCounter = julianDate - persianToJulian(persianYear, 0, 1) + 1;

        // A dayCounter of 186 gives ceil(186/31) - 1 = 5, and 187 gives ceil(181/30) - 1 = 6.
        month = (int) (Math.ceil((dayCounter > 186) ? (dayCounter - 6) / 30.0 : dayCounter / 31.0) - 1);

        date = (int) (julianDate - (persianToJulian(persianYear, month, 1) - 1));

        // Packed as year << 16 | zero-based month << 8 | day
        return persianYear << 16 | month << 8 | date;
    }
}
