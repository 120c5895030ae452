/*
 * Names the fields a filter expression can test. Formatted expressions write these names as they
 * stand.
 */
package com.melritix.lanet.commons.analytics;

public enum FilterIdentifier {
    APPLICATION,
    APPLICATION_GROUP,
    DSCP,
    SOURCE_OR_DESTINATION_IP_ADDRESS,
    SOURCE_IP_ADDRESS,
    DESTINATION_IP_ADDRESS
}
