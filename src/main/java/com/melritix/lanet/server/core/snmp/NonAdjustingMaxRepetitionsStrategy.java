/*
 * Runs a GetBulk with the caller's configured max repetitions and puts that same value in both
 * repetitions slots of the result, with no cache or adjustment involved.
 */
package com.melritix.lanet.server.core.snmp;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.ex.SnmpException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;

import java.io.IOException;

import org.snmp4j.AbstractTarget;
import org.snmp4j.PDU;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/**
 * {@link GetBulkMaxRepetitionsAdjustingStrategy} that does not adjust the max repetitions value.
 */
public class NonAdjustingMaxRepetitionsStrategy implements GetBulkMaxRepetitionsAdjustingStrategy {
    @Override
    public PduMaxRepetitionsResult getBulkPdu(GetBulkInvocationId invocationId, int configuredMaxRepetitions, SnmpConnectionInfo connectionInfo, SnmpCallable<PDU> snmpCallable, AbstractTarget target, PDU pdu) throws IOException, SnmpException {
        ValidationUtils.checkNull(snmpCallable);

        // Overwrites any max repetitions value the PDU already carried.
        pdu.setMaxRepetitions(configuredMaxRepetitions);

        // Collected from the request PDU before the call, so the reported oids are the ones
        // requested, not the ones in the response.
        @SuppressWarnings("unchecked")
        ImmutableList<OID> polledOids = pdu.getVariableBindings().stream().map(VariableBinding::getOid).collect(ImmutableCollectors.toImmutableList());
        return new PduMaxRepetitionsResult(snmpCallable.call(), configuredMaxRepetitions, configuredMaxRepetitions, polledOids, false);
    }
}
