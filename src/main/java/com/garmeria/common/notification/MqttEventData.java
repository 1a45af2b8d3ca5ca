package com.garmeria.common.notification;

/** A key/value pair of a notification's event data: the same shape as a distribution's data. */
public class MqttEventData extends MqttDistributionData {
}
