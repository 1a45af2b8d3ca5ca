package com.garmeria.common.notification;

/** The channel a NotificationMessage goes out on; it decides the key of the address. */
public enum MessageType {
    PUSH,
    MAIL,
    SMS,
    TELEGRAM
}
