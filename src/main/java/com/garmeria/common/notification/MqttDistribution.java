/*
 * Stores a distribution's fields as Java values and converts them on the way out. Date getters
 * return Utils.toMsDate text, and the getters for recurrence parameters and schedules return newly
 * built JSONArrays. The setters take plain Dates and Lists.
 */
package com.garmeria.common.notification;

import com.garmeria.esupcommon.Utils;
import com.garmeria.esupcommon.contracts.notifications.DistributionType;
import com.garmeria.esupcommon.contracts.notifications.Recurrence;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * One delivery of an MqttNotification (esupcommon's Distribution as NotificationComponent writes it): dates in the
 * services' "/Date(ms)/" form, lists as JSON arrays.
 */
public class MqttDistribution {
    private UUID Id;
    private DistributionType DeliveryType;
    private Date StartDateTime;
    private Date ExpirationDateTime;
    private Recurrence RecurrenceType;
    /**
     * The lists start empty, so the getters work even when no setter is called.
     */
    private List<String> RecurrenceParams = new ArrayList<>();
    private List<Date> Schedules = new ArrayList<>();
    private List<MqttDistributionData> DistributionData = new ArrayList<>();

    /**
     * Null dates stay null instead of reaching Utils.toMsDate; package-private so MqttLocation and
     * MqttNotification convert their dates the same way.
     */
    static String msDate(Date date) {
        return date == null ? null : Utils.toMsDate(date);
    }

    public UUID getId() {
        return Id;
    }

    public void setId(UUID id) {
        Id = id;
    }

    public DistributionType getDeliveryType() {
        return DeliveryType;
    }

    public void setDeliveryType(DistributionType deliveryType) {
        DeliveryType = deliveryType;
    }

    public String getStartDateTime() {
        return msDate(StartDateTime);
    }

    public void setStartDateTime(Date startDateTime) {
        StartDateTime = startDateTime;
    }

    public String getExpirationDateTime() {
        return msDate(ExpirationDateTime);
    }

    public void setExpirationDateTime(Date expirationDateTime) {
        ExpirationDateTime = expirationDateTime;
    }

    public Recurrence getRecurrenceType() {
        return RecurrenceType;
    }

    public void setRecurrenceType(Recurrence recurrenceType) {
        RecurrenceType = recurrenceType;
    }

    public JSONArray getRecurrenceParams() {
        return new JSONArray(RecurrenceParams);
    }

    public void setRecurrenceParams(List<String> recurrenceParams) {
        RecurrenceParams = recurrenceParams;
    }

    /**
     * Builds a new array each call, with one text entry per Date in list order; changing it leaves
     * the stored list alone.
     */
    public JSONArray getSchedules() {
        JSONArray schedules = new JSONArray();
        for (Date date : Schedules)
            schedules.put(msDate(date));
        return schedules;
    }

    public void setSchedules(List<Date> schedules) {
        Schedules = schedules;
    }

    /**
     * Returns the stored list itself, so callers can add data entries to it directly, unlike the
     * two JSON getters.
     */
    public List<MqttDistributionData> getDistributionData() {
        return DistributionData;
    }

    public void setDistributionData(List<MqttDistributionData> distributionData) {
        DistributionData = distributionData;
    }
}
