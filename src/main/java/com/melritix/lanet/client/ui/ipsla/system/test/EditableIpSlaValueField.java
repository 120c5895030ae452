package com.melritix.lanet.client.ui.ipsla.system.test;

/** An enumeration of all fields that allow the value to be overwritten from the system test. */
public enum EditableIpSlaValueField {

    /** The IP SLA source port value that is editable from the system test. */
    SOURCE_PORT,

    /** The IP SLA destination port value that is editable from the system test. */
    DESTINATION_PORT
}
