package com.garmeria.common.notification;

import com.garmeria.esupcommon.contracts.notifications.HierarchicalData;

/**
 * A key/value pair of a distribution (the address or the message of a NotificationMessage). The value is kept as
 * its text, which is what NotificationComponent writes.
 */
public class MqttDistributionData extends HierarchicalData {
    public void setValue(Object value) {
        setValue(value == null ? null : value.toString());
    }
}
