/*
 * Lists the fields an MSSyslogEntry can store, each with a label string. toPrettyPrint prints the
 * label, and isValidField matches against it.
 */
package com.melritix.lanet.server.core.tech.syslog.parser.microsoft;

public enum MSFields {
    WORK_STATION_NAME("Workstation Name"),
    SOURCE_NETWORK_ADDRESS("Source Network Address"),
    SOURCE_WORKSTATION("Source Workstation"),
    SOURCE_PORT("Source Port"),
    ACCOUNT_NAME("Account Name"),
    USER_NAME("User Name"),
	UNCLASSIFIED_MESSAGE("Message"),
    LOGOFF("logoff"),
    LOGON("logon"),
    ENTRY_TIME("time"),
    DOMAIN("Domain");

    private String fieldName;

    MSFields(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    /**
     * Matches labels rather than constant names, case-sensitively, so "USER_NAME" is false and
     * "User Name" is true; null throws IllegalArgumentException instead of returning false.
     */
    public static boolean isValidField(String checkField) {
        if (checkField == null)
            throw new IllegalArgumentException("No field was specified to check for.");
        for (MSFields field : MSFields.values()) {
            if (checkField.equals(field.getFieldName())) {
                return true;
            }
        }
        return false;
    }
}
