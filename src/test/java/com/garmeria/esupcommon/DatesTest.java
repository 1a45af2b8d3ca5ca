/*
 * Checks the two date forms. Utils.getPersianDateTime formats a local Gregorian date as Persian
 * "yyyy/MM/dd HH:mm:ss". The Gson from GsonUtil reads WCF "/Date(ms+hhmm)/" text and writes it
 * back as "/Date(ms)/".
 */
package com.garmeria.esupcommon;

import com.garmeria.esupcommon.contracts.notifications.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The date forms the services and the screens use: WCF "/Date(ms+hhmm)/" through GsonUtil, Persian date and time. */
@RunWith(RobolectricTestRunner.class)
public class DatesTest {
    @Test
    public void persianDateTimeOfAGregorianDate() {
        // GregorianCalendar months are 0-based, so 2 is the third month.
        Date nowruz = new GregorianCalendar(2020, 2, 20, 14, 5, 9).getTime();
        assertEquals("1399/01/01 14:05:09", Utils.getPersianDateTime(nowruz));
    }

    @Test
    public void gsonReadsAndWritesWcfDates() {
        // The +0330 suffix does not shift the millisecond count, and the written form leaves the
        // suffix out.
        Notification n = GsonUtil.createGson().fromJson("{\"CreationDateTime\":\"\\/Date(1500000000000+0330)\\/\"}", Notification.class);
        assertEquals(1500000000000L, n.getCreationDateTime().getTime());
        assertTrue(GsonUtil.createGson().toJson(n).contains("\"CreationDateTime\":\"/Date(1500000000000)/\""));
    }
}
