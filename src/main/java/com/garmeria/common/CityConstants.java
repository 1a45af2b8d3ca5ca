/*
 * Holds fixed four-number boxes for a set of cities, a City enum, and a helper that reduces a box
 * to its midpoint. Going by getCenter, elements 0 and 2 of each array form one axis and elements 1
 * and 3 the other. Nothing in this class maps a City value to an array, and some arrays, such as
 * ORUMIYEH and AMOL, have no matching enum value.
 */
package com.garmeria.common;

public class CityConstants {

    public static final double[] MASHHAD = {36.530000, 59.340000, 36.100000, 59.800000};
    public static final double[] TEHRAN = {35.830000, 51.060000, 35.520000, 51.640000};
    public static final double[] QAZVIN = {36.330000, 49.970000, 36.240000, 50.040000};
    public static final double[] ESFAHAN = {32.814739, 51.593569, 32.494865, 51.747096};
    public static final double[] Ramsar = {36.960000, 50.600000, 36.880000, 50.700000};
    public static final double[] YAZD = {31.944739, 54.303569, 31.834865, 54.407096};
    public static final double[] Qom = {34.754739, 50.823569, 34.584865, 51.847096};
    public static final double[] Shahrood = {36.437786, 54.930758, 36.396301, 55.0199009};
    public static final double[] Khoramabad = {33.560000, 48.200000, 33.400000, 48.500000};
    public static final double[] Yasouj = {30.697711, 51.5255355, 30.636435, 51.648273};
    public static final double[] Kashan = {34.022786, 51.379215, 33.929402, 51.514554};
    public static final double[] ORUMIYEH = {37.589865, 44.478696, 37.509839, 45.778669};
    public static final double[] AMOL = {36.494856, 52.316122, 36.436045, 52.400236};
    public static final double[] Tabriz = {38.190000, 46.100000, 38.000000, 46.450000};
    public static final double[] Dogonbadan = {30.390000, 50.700000, 30.310000, 50.880000};

    public enum City {
        Unknown,
        Mashhad,
        Tehran,
        Ramsar,
        Qazvin,
        Yasouj,
        Esfahan,
        Shahrood,
        Khoramabad,
        Yazd,
        Qom,
        Kashan,
        Tabriz,
        Dogonbadan
    }

    /**
     * Averages elements 0 and 2, then 1 and 3; MASHHAD gives {36.315, 59.57}. An array shorter
     * than four elements throws ArrayIndexOutOfBoundsException.
     */
    public static double[] getCenter(double[] cityCenter) {
        return new double[]{
                (cityCenter[0] + cityCenter[2]) / 2,
                (cityCenter[1] + cityCenter[3]) / 2};
    }
}
