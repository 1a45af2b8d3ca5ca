/*
 * Holds one notification record: identity, sender system and event, user, device, distributions, a
 * list of key/value event data entries and scheduling state. Equality and hash code rest on Id
 * alone, so two records with the same Id are equal whatever their other fields hold. A scheduled
 * message is not kept in its own field. It is stored as a JSON string inside EventData under the
 * key "ScheduledMessage": setScheduledMessage writes it and getScheduledMessage parses it back,
 * both through GsonUtil.createGson.
 */
package com.garmeria.esupcommon.contracts.notifications;

import com.garmeria.esupcommon.GsonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Notification {
    private String BusinessCode;
    private Date CreationDateTime;
    private String DeviceId;
    private List<Distribution> Distributions;
    /**
     * Key/value entries; null until set directly or until setScheduledMessage creates an empty
     * list.
     */
    private List<HierarchicalData> EventData;
    private String EventId;
    private String EventTitle;
    private UUID Id;
    private String SystemId;
    private String SystemTitle;
    private UUID ProcessId;
    private String UserFullName;
    private UUID UserId;
    private String WKT;
    private long WorkItemId;
    private boolean SchedulingCompleted;

    @Override
    public int hashCode() {
        // A null Id hashes to 0, which agrees with equals treating two null Ids as equal.
        return Id == null ? 0 : Id.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        // Accepts Notification and any subclass of it; every other type is unequal.
        if (!Notification.class.isAssignableFrom(o.getClass()))
            return false;
        Notification that = (Notification) o;
        // Two null Ids compare equal, and a null Id never equals a non-null one.
        if (this.Id == null)
            return that.Id == null;
        return this.Id.equals(that.Id);
    }

    /**
     * Returns the first entry keyed "ScheduledMessage", parsed as a Message. Returns null when
     * EventData is null or no entry has that key.
     */
    public Message getScheduledMessage() {
        if (EventData != null) {
            for (HierarchicalData data : EventData)
                if (data.getKey().equals("ScheduledMessage"))
                    return GsonUtil.createGson().fromJson(data.getValue(), Message.class);
        }
        return null;
    }

    /**
     * Replaces rather than adds: each earlier "ScheduledMessage" entry is removed, then one new
     * entry holding the message as JSON is appended, so later reads see only this message.
     */
    public void setScheduledMessage(Message message) {
        if (EventData == null)
            EventData = new ArrayList<>();
        // Walking from the end keeps the indices still to be visited valid while removing. For
        // example, with matches at 1 and 2, removing 2 first leaves 1 in place.
        for (int i = EventData.size() - 1; i >= 0; i--) {
            if (EventData.get(i).getKey().equals("ScheduledMessage"))
                EventData.remove(i);
        }
        HierarchicalData hierarchicalData = new HierarchicalData();
        hierarchicalData.setKey("ScheduledMessage");
        // Gson writes a null message as the JSON text null, which getScheduledMessage reads back
        // as null.
        hierarchicalData.setValue(GsonUtil.createGson().toJson(message));
        EventData.add(hierarchicalData);
    }

    public String getBusinessCode() {
        return BusinessCode;
    }

    public void setBusinessCode(String businessCode) {
        BusinessCode = businessCode;
    }

    public Date getCreationDateTime() {
        return CreationDateTime;
    }

    public void setCreationDateTime(Date creationDateTime) {
        CreationDateTime = creationDateTime;
    }

    public String getDeviceId() {
        return DeviceId;
    }

    public void setDeviceId(String deviceId) {
        DeviceId = deviceId;
    }

    public List<Distribution> getDistributions() {
        return Distributions;
    }

    public void setDistributions(List<Distribution> distributions) {
        Distributions = distributions;
    }

    /**
     * Returns the list itself, so a caller's changes are seen by getScheduledMessage.
     */
    public List<HierarchicalData> getEventData() {
        return EventData;
    }

    /**
     * Stores the given list itself, and setScheduledMessage later changes it in place, so it must
     * be modifiable at that point.
     */
    public void setEventData(List<HierarchicalData> eventData) {
        EventData = eventData;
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

    public void setWKT(String WKT) {
        this.WKT = WKT;
    }

    public long getWorkItemId() {
        return WorkItemId;
    }

    public void setWorkItemId(long workItemId) {
        WorkItemId = workItemId;
    }

    public boolean isSchedulingCompleted() {
        return SchedulingCompleted;
    }

    public void setSchedulingCompleted(boolean schedulingCompleted) {
        SchedulingCompleted = schedulingCompleted;
    }

}
