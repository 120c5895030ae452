package com.melritix.lanet.server.core.snmp;

import com.melritix.commons.ex.SnmpException;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;

import java.io.IOException;

import org.snmp4j.AbstractTarget;
import org.snmp4j.PDU;

/**
 * Chooses the maxRepetitions for a GetBulk request. The decrementing implementation writes the
 * chosen value into the given pdu before each call and may invoke snmpCallable several times,
 * returning the value that produced the response.
 */
public interface GetBulkMaxRepetitionsAdjustingStrategy {

    /**
     * Perform a GetBulk request appropriately adjusting max repetitions as necessary.
     *
     * @param invocationId the id of the set of oids being walked.
     * @param configuredMaxRepetitions the configured max repetitions value for the given polling session
     * @param connectionInfo the connection info of the snmp target device
     * @param snmpCallable the callable that performs the actual snmp request
     * @param pdu the pdu request generated for this specific strategy
     * @return the pdu response and the max repetitions result used for the request
     * @throws IOException if 'non-timeout' snmp errors are encountered.
     * @throws SnmpTimeoutException if the strategy was unable to make the device respond with the given
     * repetition specified even once, or with maxRepetitions = 1 (if allowed by the strategy)
     */
    PduMaxRepetitionsResult getBulkPdu(
            GetBulkInvocationId invocationId,
            int configuredMaxRepetitions,
            SnmpConnectionInfo connectionInfo,
            SnmpCallable<PDU> snmpCallable,
            AbstractTarget target,
            PDU pdu
    ) throws IOException, SnmpException;
}
