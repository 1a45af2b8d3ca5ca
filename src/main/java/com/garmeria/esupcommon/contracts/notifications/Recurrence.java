/*
 * Recurrence kinds of a distribution; OneTime is the only one defined.
 */
package com.garmeria.esupcommon.contracts.notifications;

public enum Recurrence {
    OneTime
}
