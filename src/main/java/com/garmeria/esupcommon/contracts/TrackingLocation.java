/*
 * Carries one position report with its sender, time, domains and app data. It is filled either
 * field by field through the no-argument constructor and setters, or from a device fix through the
 * three-argument constructor. Both domain checks split AllowDomains on commas, trim each part and
 * drop empty ones, and a report that names no domains passes both. hasAppPermission looks up the
 * sending app's name under the tracking-apps resource through ResourceUtils. getTopicId and
 * getUserFullNameLastFirst derive display keys from Topic and the attached User.
 */
package com.garmeria.esupcommon.contracts;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.garmeria.common.AppUtil;
import com.garmeria.esupcommon.Constants;
import com.garmeria.esupcommon.ResourceUtils;
import com.garmeria.esupcommon.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * A reported position: from the tracking service and from the MQTT topic <root>Notifications/Locations/<client>.
 * User (when the service sends it) and IsLive are filled on this side.
 */
public class TrackingLocation {
    private UUID Id;
    private UUID LocationId;
    private String Topic;
    private Date CreationDateTime;
    private double Lat;
    private double Lng;
    private UUID UserId;
    private String UserName;
    private String UserFullName;
    private String DeviceId;
    private String JobLocationName;
    private String AllowDomains;
    private LocationData Data;
    private User User;
    private boolean IsLive;

    public TrackingLocation() {
    }

    /** This device's fix as the signed-in user's location (what SaveLocationTask sends); the topic is set apart. */
    public TrackingLocation(Context context, User user, Location fix) {
        // The fix time is in epoch milliseconds, so the date keeps the moment of the fix, not the
        // moment this object is made. user must not be null, since its fields are read directly.
        CreationDateTime = new Date(fix.getTime());
        Lat = fix.getLatitude();
        Lng = fix.getLongitude();
        User = user;
        UserId = user.getGUID();
        UserName = user.getUserName();
        UserFullName = user.getFullName();
        AllowDomains = user.getAllowDomains();
        DeviceId = Utils.getDeviceId(context, false);
        // The app name comes from the config key setting.app.name and the version from AppUtil;
        // hasAppPermission later matches the name against the permissions.
        Data = new LocationData();
        Data.AppName = AppUtil.getConfig(context, "setting.app.name");
        Data.AppVersion = AppUtil.getVersionName(context);
    }

    public UUID getId() {
        return Id;
    }

    public void setId(UUID id) {
        Id = id;
    }

    public UUID getLocationId() {
        return LocationId;
    }

    public void setLocationId(UUID locationId) {
        LocationId = locationId;
    }

    public String getTopic() {
        return Topic;
    }

    public void setTopic(String topic) {
        Topic = topic;
    }

    /** The topic's last level, the reporting client: one entry per client. */
    public String getTopicId() {
        // Returns the text after the last slash, so a/b/c gives c. A topic with no slash is
        // returned whole, and a null topic gives an empty string.
        return Topic == null ? "" : Topic.substring(Topic.lastIndexOf('/') + 1);
    }

    public Date getCreationDateTime() {
        return CreationDateTime;
    }

    public void setCreationDateTime(Date creationDateTime) {
        CreationDateTime = creationDateTime;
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

    public User getUser() {
        return User;
    }

    public void setUser(User user) {
        User = user;
    }

    public UUID getUserId() {
        return UserId;
    }

    public String getUserName() {
        return UserName;
    }

    public String getUserFullName() {
        return UserFullName;
    }

    /** The user's name last name first, when the user is known. */
    public String getUserFullNameLastFirst() {
        // Without an attached User this falls back to the stored full name, which puts the first
        // name first.
        return User != null ? User.getFullNameLastFirst() : UserFullName;
    }

    public String getDeviceId() {
        return DeviceId;
    }

    public String getJobLocationName() {
        return JobLocationName;
    }

    public String getAllowDomains() {
        return AllowDomains;
    }

    public List<String> getAllowDomainsList() {
        return split(AllowDomains);
    }

    /** A location that names no domain is in every selection. */
    public boolean isInDomains(List<String> domains) {
        // For example, an AllowDomains of " A, ,B " splits to [A, B]. Against [B] the result is
        // true; against a null domains list it is false.
        List<String> list = getAllowDomainsList();
        if (list.isEmpty())
            return true;
        for (String item : list)
            if (domains != null && domains.contains(item))
                return true;
        return false;
    }

    public boolean getIsLive() {
        return IsLive;
    }

    public void setIsLive(boolean isLive) {
        IsLive = isLive;
    }

    public String getPersianDateTime() {
        // Null when the report has no time.
        return CreationDateTime == null ? null : Utils.getPersianDateTime(CreationDateTime);
    }

    public LocationData getData() {
        return Data;
    }

    /** The sending app must be a tracking app (a resource under RESOURCE_ID_TRACKING_APPS) the user may see. */
    public boolean hasAppPermission(List<Permission> permissions) {
        // False when the permissions list or the app data is null; the resource id is passed as
        // its UUID string.
        return permissions != null && Data != null &&
                ResourceUtils.hasPermissionInPath(permissions, Constants.RESOURCE_ID_TRACKING_APPS.toString(), Data.getAppName());
    }

    /** A location that names domains is seen only by users allowed one of them. */
    public boolean hasDomainPermission(User user) {
        List<String> list = getAllowDomainsList();
        // Unlike isInDomains, this splits the user's own comma list the same way and checks its
        // items against the report's domains. A null user passes only when the report names no
        // domains.
        if (list.isEmpty())
            return true;
        if (user == null)
            return false;
        for (String item : split(user.getAllowDomains()))
            if (list.contains(item))
                return true;
        return false;
    }

    /**
     * Never returns null: null or empty text gives an empty list, and duplicate items are kept.
     */
    private static List<String> split(String text) {
        List<String> items = new ArrayList<>();
        if (!TextUtils.isEmpty(text))
            for (String item : text.split(","))
                if (!TextUtils.isEmpty(item.trim()))
                    items.add(item.trim());
        return items;
    }

    public static class LocationData {
        private String AppName;
        private String AppVersion;

        public String getAppName() {
            return AppName;
        }

        public String getAppVersion() {
            return AppVersion;
        }
    }
}
