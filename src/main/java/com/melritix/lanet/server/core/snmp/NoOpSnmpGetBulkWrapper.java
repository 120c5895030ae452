/*
 * Runs the supplied callable once and returns its PDU as is. The invocation id, repetitions value,
 * target, PDU and connection info are all ignored, so no max repetitions adjustment takes place.
 */
package com.melritix.lanet.server.core.snmp;

import com.melritix.commons.ex.SnmpException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;

import java.io.IOException;

import org.snmp4j.AbstractTarget;
import org.snmp4j.PDU;

/**
 * Simply returns the result of the given {@link SnmpCallable}.
 */
public class NoOpSnmpGetBulkWrapper implements SnmpGetBulkWrapper {
    @Override
    public PDU getBulkPdu(GetBulkInvocationId invocationId, int defaultMaxRepetitions, SnmpCallable<PDU> snmpCallable, AbstractTarget target, PDU pdu, SnmpConnectionInfo connectionInfo) throws IOException, SnmpException {
        // Only the callable is checked, because it is the only argument this wrapper uses.
        ValidationUtils.checkNull(snmpCallable);

        return snmpCallable.call();
    }
}
