package com.garmeria.common;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CityConstantsTest {
    /** Each box is {top lat, left lng, bottom lat, right lng}; its center lies in it and in no other box. */
    @Test
    public void eachCityCenterFallsInItsOwnBoxOnly() throws Exception {
        double[][] boxes = {CityConstants.MASHHAD, CityConstants.TEHRAN, CityConstants.QAZVIN, CityConstants.ESFAHAN,
                CityConstants.Ramsar, CityConstants.YAZD, CityConstants.Qom, CityConstants.Shahrood,
                CityConstants.Khoramabad, CityConstants.Yasouj, CityConstants.Kashan, CityConstants.ORUMIYEH,
                CityConstants.AMOL, CityConstants.Tabriz, CityConstants.Dogonbadan};
        for (double[] box : boxes) {
            double[] c = CityConstants.getCenter(box);
            int inside = 0;
            for (double[] other : boxes) {
                if (c[0] <= other[0] && c[1] >= other[1] && c[0] >= other[2] && c[1] <= other[3]) {
                    inside++;
                }
            }
            assertEquals(1, inside);
        }
        assertEquals(35.675, CityConstants.getCenter(CityConstants.TEHRAN)[0], 1e-9);
        assertEquals(51.35, CityConstants.getCenter(CityConstants.TEHRAN)[1], 1e-9);
    }
}
