package com.garmeria.esupcommon.contracts.notifications;

import java.util.Date;
import java.util.UUID;

/**
 * The message the scheduler makes of a notification (stored as JSON in its "ScheduledMessage" event data):
 * when it was made, the topic it went to and the notification it belongs to.
 */
public class Message {
    private UUID NotificationId;
    private Date CreationDateTime;
    private String Address;

    public UUID getNotificationId() {
        return NotificationId;
    }

    public Date getCreationDateTime() {
        return CreationDateTime;
    }

    public void setCreationDateTime(Date creationDateTime) {
        CreationDateTime = creationDateTime;
    }

    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }
}
