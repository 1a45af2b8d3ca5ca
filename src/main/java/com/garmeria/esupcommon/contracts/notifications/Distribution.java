/*
 * Groups one notification's delivery settings in fields set one by one. Only DistributionData can
 * be read back. StartDateTime has no accessor here.
 */
package com.garmeria.esupcommon.contracts.notifications;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * How and when a notification is delivered: the channel, its schedule and the channel's data (e.g. the topic).
 */
public class Distribution {
    private UUID Id;
    private DistributionType DeliveryType;
    private Date StartDateTime;
    private Date ExpirationDateTime;
    private Recurrence RecurrenceType;
    private List<String> RecurrenceParams;
    private List<Date> Schedules;
    private List<HierarchicalData> DistributionData;

    public void setId(UUID id) {
        Id = id;
    }

    public void setDeliveryType(DistributionType deliveryType) {
        DeliveryType = deliveryType;
    }

    public void setExpirationDateTime(Date expirationDateTime) {
        ExpirationDateTime = expirationDateTime;
    }

    public void setRecurrenceType(Recurrence recurrenceType) {
        RecurrenceType = recurrenceType;
    }

    public void setRecurrenceParams(List<String> recurrenceParams) {
        RecurrenceParams = recurrenceParams;
    }

    public void setSchedules(List<Date> schedules) {
        Schedules = schedules;
    }

    public List<HierarchicalData> getDistributionData() {
        return DistributionData;
    }

    /**
     * The list is stored as given, so later changes the caller makes to it show up here.
     */
    public void setDistributionData(List<HierarchicalData> distributionData) {
        DistributionData = distributionData;
    }
}
