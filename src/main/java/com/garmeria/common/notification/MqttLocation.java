/*
 * Holds one position report as plain fields with getters and setters. Only the creation time is
 * converted on the way out, through MqttDistribution.msDate, and the app's name and version ride
 * in a nested LocationData.
 */
package com.garmeria.common.notification;

import java.util.Date;

/**
 * A position as LocationComponent sends it to the tracking service (esupcommon's TrackingLocation on the wire):
 * the creation time in the services' "/Date(ms)/" form, the sending app in Data.
 */
public class MqttLocation {
    /**
     * Set as a Date but read back as "/Date(ms)/" text; unset stays null.
     */
    private Date CreationDateTime;
    /**
     * A String here, though MqttNotification keeps its user id as a UUID.
     */
    private String UserId;
    private String DeviceId;
    private String UserName;
    /**
     * Latitude and longitude are primitives, so an unset position reads as 0.0, 0.0 rather than
     * null.
     */
    private double Lat;
    private double Lng;
    private String Topic;
    private LocationData Data;

    public String getCreationDateTime() {
        return MqttDistribution.msDate(CreationDateTime);
    }

    public void setCreationDateTime(Date creationDateTime) {
        CreationDateTime = creationDateTime;
    }

    public String getUserId() {
        return UserId;
    }

    public void setUserId(String userId) {
        UserId = userId;
    }

    public String getDeviceId() {
        return DeviceId;
    }

    public void setDeviceId(String deviceId) {
        DeviceId = deviceId;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public double getLat() {
        return Lat;
    }

    public void setLat(double lat) {
        Lat = lat;
    }

    public double getLng() {
        return Lng;
    }

    public void setLng(double lng) {
        Lng = lng;
    }

    public String getTopic() {
        return Topic;
    }

    public void setTopic(String topic) {
        Topic = topic;
    }

    public LocationData getData() {
        return Data;
    }

    public void setData(LocationData data) {
        Data = data;
    }

    /**
     * Name and version are set only by the constructor; there are no setters.
     */
    public static class LocationData {
        private String AppName;
        private String AppVersion;

        public LocationData(String appName, String appVersion) {
            AppName = appName;
            AppVersion = appVersion;
        }

        public String getAppName() {
            return AppName;
        }

        public String getAppVersion() {
            return AppVersion;
        }
    }
}
