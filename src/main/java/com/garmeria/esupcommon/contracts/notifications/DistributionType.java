/*
 * Delivery channels of a distribution; Push is the only one defined.
 */
package com.garmeria.esupcommon.contracts.notifications;

public enum DistributionType {
    Push
}
