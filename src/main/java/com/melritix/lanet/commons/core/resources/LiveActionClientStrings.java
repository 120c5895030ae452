/*
 * Collects fixed client-side text: a label for remaining color mappings, a note about LAN polling,
 * and a label for undefined IDs.
 */
package com.melritix.lanet.commons.core.resources;

public class LiveActionClientStrings {

    public static final String COLOR_MAPPING_REMAINING = "(Remaining)";
    public static final String LAN_POLLING_ANNOTATION = "* LAN polling occurs every 15 minutes";
    public static final String UNDEFINED_ID = "Undefined ID";

    private LiveActionClientStrings() {
    }
}
