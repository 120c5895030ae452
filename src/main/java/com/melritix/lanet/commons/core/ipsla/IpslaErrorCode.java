/*
 * Enum mapping numeric IP SLA result codes to readable descriptions, with linear lookups by code
 * or by description that fall back to None when nothing matches.
 */
package com.melritix.lanet.commons.core.ipsla;

public enum IpslaErrorCode {

    /**
     * None, with code -1, is what both lookups return when nothing matches.
     */
    None(-1, ""),
    Other(0, "Other"),
    Ok(1, "Success"),
    Disconnected(2, "Disconnected"),
    OverThreshold(3, "Over Threshold"),
    Timeout(4, "Timeout"),
    Busy(5, "Busy"),
    NotConnected(6, "Not Connected"),
    Dropped(7, "Dropped"),
    SequenceError(8, "Sequence Error"),
    VerifyError(9, "Verify Error"),
    ApplicationSpecific(10, "Application Specific"),
    DnsServerTimeout(11, "Dns Server Timeout"),
    TcpConnectTimeout(12, "Tcp Connect Timeout"),
    HttpTransactionTimeout(13, "Http Transaction Timeout"),
    DnsQueryError(14, "Dns Query Error"),
    HttpError(15, "Http Error"),
    Error(16, "Error");

    private final int errorCode;
    private final String description;

    private IpslaErrorCode(int errorCode, String description) {
        this.errorCode = errorCode;
        this.description = description;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getDescription() {
        return description;
    }

    /**
     * toString gives the description rather than the constant name, so Ok prints as "Success".
     */
    @Override
    public String toString() {
        return getDescription();
    }

    /**
     * Scans in declaration order; for example, 3 gives OverThreshold and 99 gives None.
     */
    public static IpslaErrorCode getTypeByErrorCode(int value) {
        for (IpslaErrorCode i : IpslaErrorCode.values()) {
            if (i.errorCode == value) {
                return i;
            }
        }
        return None;
    }

    /**
     * Matching ignores case, so "timeout" finds Timeout; a null description matches nothing,
     * because equalsIgnoreCase(null) is false, and None is returned.
     */
    public static IpslaErrorCode getTypeByDescription(String description) {

        for (IpslaErrorCode i : IpslaErrorCode.values()) {
            if (i.description.equalsIgnoreCase(description)) {
                return i;
            }
        }
        return None;
    }
}
