/*
 * Reports SNMP PDU errors using the message, cause and error-code forms of its superclass.
 */
package com.melritix.lanet.commons.core.snmp;

import com.melritix.commons.ex.SnmpException;

public class SnmpPduException extends SnmpException {

    public SnmpPduException(String msg) {
        super(msg);
    }

    public SnmpPduException(String msg, Throwable t) {
        super(msg, t);
    }

    /**
     * The error code is passed through to SnmpException unchanged.
     */
    public SnmpPduException(String msg, int errorCode) {
        super(msg, errorCode);
    }
}
