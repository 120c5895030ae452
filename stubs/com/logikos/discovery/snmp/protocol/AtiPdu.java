// Stand-in for the proprietary NetFerret discovery library (com.logikos.discovery), which no Maven
// repository serves. It discovers devices over SNMP with the served snmp4j 2.8.1.
// A request a table processor fills in (GET or GETNEXT of some OIDs), or a response it reads.
package com.logikos.discovery.snmp.protocol;

import java.util.ArrayList;
import java.util.List;

import org.snmp4j.PDU;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class AtiPdu {

    private int type = PDU.GETNEXT;
    private final List<VariableBinding> bindings = new ArrayList<>();

    public AtiPdu() {
    }

    /** Wraps a response. */
    public AtiPdu(PDU response) {
        type = response.getType();
        bindings.addAll(response.getVariableBindings());
    }

    public void addVar(int[] oid) {
        bindings.add(new VariableBinding(new OID(oid)));
    }

    public void setMsgTypeGet() {
        type = PDU.GET;
    }

    public void setMsgTypeGetNext() {
        type = PDU.GETNEXT;
    }

    /** PDU.GET or PDU.GETNEXT for a request. */
    public int getMsgType() {
        return type;
    }

    public List<VariableBinding> getVariableBindings() {
        return bindings;
    }

    /** The value of the first binding at or under the OID; null when none is, or it is an exception. */
    public AtiAsnObject getValue(int[] oid) {
        VariableBinding binding = find(oid);
        return binding == null ? null : AtiAsnObject.of(binding.getVariable());
    }

    /** The OID of the first binding at or under the given OID; null when none is. */
    public AtiAsnObjectId getOid(int[] oid) {
        VariableBinding binding = find(oid);
        return binding == null ? null : new AtiAsnObjectId(binding.getOid().getValue());
    }

    /** The OID of the binding at this position; null past the end. */
    public AtiAsnObjectId getOid(int index) {
        return index < bindings.size() ? new AtiAsnObjectId(bindings.get(index).getOid().getValue()) : null;
    }

    private VariableBinding find(int[] oid) {
        OID prefix = new OID(oid);
        for (VariableBinding binding : bindings) {
            if (binding.getOid().startsWith(prefix)) {
                return binding;
            }
        }
        return null;
    }
}
