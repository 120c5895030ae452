package com.melritix.lanet.client.ui.ipsla.configure.group;

/**
 *
 * Ipsla group schedule form field enumeration
 *
 */
public enum IpslaGroupScheduleFormFields {

    /**
     * Keys of the form's error map.
     */
    ID,
    SCHEDULE_PERIOD
}
