/*
 * Holds one notification as plain fields. The three dates are stored as Dates and read back
 * through MqttDistribution.msDate as "/Date(ms)/" text, or null when unset. Ids, strings and the
 * work item number pass through unchanged, while the distributions and event data are live lists
 * that start empty and can be filled in place or replaced.
 */
package com.garmeria.common.notification;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * A notification as NotificationComponent sends it: esupcommon's Notification with an extension date, its
 * distributions and event data as this package's types, and dates in the services' "/Date(ms)/" form.
 */
public class MqttNotification {
    private Date CreationDateTime;
    private String BusinessCode;
    private String DeviceId;
    private String EventId;
    private String EventTitle;
    /**
     * Converted like the creation date; left unset it reads as null.
     */
    private Date ExtensionDate;
    /**
     * Id, ProcessId and UserId are kept and returned as UUID objects, not text.
     */
    private UUID Id;
    private UUID ProcessId;
    private String SystemId;
    private String SystemTitle;
    private String UserFullName;
    private UUID UserId;
    private String WKT;
    /**
     * A primitive long, so an unset work item reads as 0.
     */
    private long WorkItemId;
    /**
     * Both lists start empty, so the getters never return null unless a setter is handed null; the
     * getters return these lists themselves, so additions land in the notification.
     */
    private List<MqttDistribution> Distributions = new ArrayList<>();
    private List<MqttEventData> EventData = new ArrayList<>();

    public String getCreationDateTime() {
        return MqttDistribution.msDate(CreationDateTime);
    }

    public void setCreationDateTime(Date creationDateTime) {
        CreationDateTime = creationDateTime;
    }

    public String getBusinessCode() {
        return BusinessCode;
    }

    public void setBusinessCode(String businessCode) {
        BusinessCode = businessCode;
    }

    public String getDeviceId() {
        return DeviceId;
    }

    public void setDeviceId(String deviceId) {
        DeviceId = deviceId;
    }

    public String getEventId() {
        return EventId;
    }

    public void setEventId(String eventId) {
        EventId = eventId;
    }

    public String getEventTitle() {
        return EventTitle;
    }

    public void setEventTitle(String eventTitle) {
        EventTitle = eventTitle;
    }

    public String getExtensionDate() {
        return MqttDistribution.msDate(ExtensionDate);
    }

    public void setExtensionDate(Date extensionDate) {
        ExtensionDate = extensionDate;
    }

    public UUID getId() {
        return Id;
    }

    public void setId(UUID id) {
        Id = id;
    }

    public UUID getProcessId() {
        return ProcessId;
    }

    public void setProcessId(UUID processId) {
        ProcessId = processId;
    }

    public String getSystemId() {
        return SystemId;
    }

    public void setSystemId(String systemId) {
        SystemId = systemId;
    }

    public String getSystemTitle() {
        return SystemTitle;
    }

    public void setSystemTitle(String systemTitle) {
        SystemTitle = systemTitle;
    }

    public String getUserFullName() {
        return UserFullName;
    }

    public void setUserFullName(String userFullName) {
        UserFullName = userFullName;
    }

    public UUID getUserId() {
        return UserId;
    }

    public void setUserId(UUID userId) {
        UserId = userId;
    }

    public String getWKT() {
        return WKT;
    }

    /**
     * The parameter shadows the field, hence the this qualifier.
     */
    public void setWKT(String WKT) {
        this.WKT = WKT;
    }

    public long getWorkItemId() {
        return WorkItemId;
    }

    public void setWorkItemId(long workItemId) {
        WorkItemId = workItemId;
    }

    public List<MqttDistribution> getDistributions() {
        return Distributions;
    }

    /**
     * Replaces the list wholesale; the given list is held, not copied, so later changes to it show
     * here.
     */
    public void setDistributions(List<MqttDistribution> distributions) {
        Distributions = distributions;
    }

    public List<MqttEventData> getEventData() {
        return EventData;
    }

    public void setEventData(List<MqttEventData> eventData) {
        EventData = eventData;
    }
}
