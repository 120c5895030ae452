package com.melritix.lanet.client.core.netflow.model;

import com.google.common.base.Objects;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.util.NFEntryUtil;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFApplicationTag;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFIpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPfrReason;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

/**
 * Compares two Netflow entries for equality. The following conditions are used to determine equality: <br>
 * - Protocol based ports equality: equality of protocol and ports of the src and dst<br>
 * - Source IP Address equality<br>
 * - Destination IP Address equality<br>
 * - Input SNMP equality<br>
 * - Output SNMP equality<br>
 * - DSCP equality<br>
 * For PfR entries, the border router address, PfR reason and application are compared instead of the IP addresses and
 * input SNMP.
 */
public class NFEntryComparator {

    /**
     * These fields hold the pair from the last isEquals call, and toString reads them too. Calls
     * sharing one instance across threads overwrite each other's entries.
     */
    private NetFlowEntry left = null;
    private NetFlowEntry right = null;

    /**
     * Determines if two entries are equal based on the conditions described for this class.
     * 
     * @param left The left Netflow.
     * @param flowTechnologyType The flow technology of the entries, may be null.
     * @param right The right Netflow.
     */
    public boolean isEquals(NetFlowEntry left, FlowTechnologyType flowTechnologyType, NetFlowEntry right) {
        ValidationUtils.checkNull(left);
        ValidationUtils.checkNull(right);
        this.left = left;
        this.right = right;
        // PFR entries compare border router address, PfR reason and application instead of source
        // IP, destination IP and input SNMP. Each field is read with a zero-valued default.
        if (flowTechnologyType != null && FlowTechnologyType.PFR.equals(flowTechnologyType)) {
            if (isProtocolPortsEquals() &&
                    isOutputSnmpEquals() &&
                    isFieldEquals(SnmpInfoElements.IPV4_BR_ADDR, new FFIpAddress(0)) &&
                    isFieldEquals(SnmpInfoElements.PFR_REASON_ID, new FFPfrReason((byte) 0)) &&
                    isFieldEquals(SnmpInfoElements.PFR_REASON_ID, new FFPfrReason((byte) 0)) &&
                    isFieldEquals(SnmpInfoElements.APPLICATION_ID, new FFApplicationTag(0)) &&
                    isDscpEquals()) {
                return true;
            }
        } else if (isProtocolPortsEquals() && isSourceIpEquals() && isDestinationIpEquals() && isInputSnmpEquals() && isOutputSnmpEquals() &&
                isDscpEquals()) {
            return true;
        }
        return false;
    }

    private boolean isProtocolPortsEquals() {
        String leftProtocol = NFEntryUtil.getProtocol(left);
        String rightProtocol = NFEntryUtil.getProtocol(right);

        int leftProtocolIndex = NFEntryUtil.getProtocolIndex(left);
        // Protocols match by name. Ports are compared only when the left entry's protocol is TCP,
        // UDP, ICMP or IPv6 ICMP, so for other protocols, entries that differ only in port count
        // as equal.
        boolean result = leftProtocol.equals(rightProtocol);
        if (result) {
            if (leftProtocolIndex == StandardIpProtocol.TCP.getValue() ||
                    leftProtocolIndex == StandardIpProtocol.UDP.getValue() ||
                    leftProtocolIndex == StandardIpProtocol.ICMP.getValue() ||
                    leftProtocolIndex == StandardIpProtocol.IPV6_ICMP.getValue()) {
                result = isSourcePortEquals() && isDestinationPortEquals();
            }
        }

        return result;
    }

    private boolean isFieldEquals(InfoElement<?> infoElement, FlexFlowFieldValue<?, ?> emptyValue) {
        // Objects.equal treats two nulls as equal and never throws on a null.
        return Objects.equal(left.getFieldValue(infoElement, emptyValue), right.getFieldValue(infoElement, emptyValue));
    }

    private boolean isSourcePortEquals() {
        return Objects.equal(left.getSrcPort(), right.getSrcPort());
    }

    private boolean isDestinationPortEquals() {
        return Objects.equal(left.getDstPort(), right.getDstPort());
    }

    private boolean isSourceIpEquals() {
        return Objects.equal(left.getSrcIPAddress(), right.getSrcIPAddress());
    }

    private boolean isDestinationIpEquals() {
        return Objects.equal(left.getDstIPAddress(), right.getDstIPAddress());
    }

    private boolean isInputSnmpEquals() {
        return Objects.equal(left.getInputSnmp(), right.getInputSnmp());
    }

    private boolean isOutputSnmpEquals() {
        return Objects.equal(left.getOutSnmp(), right.getOutSnmp());
    }

    private boolean isDscpEquals() {
        // DSCP is compared through the whole ToS value.
        return Objects.equal(left.getTos(), right.getTos());
    }

    /**
     * Returns the equality of the properties of the two Netflow entries as a human readable string.
     */
    @Override
    public String toString() {
        // Recomputes the general, non-PFR checks for the last pair compared.
        return "isProtocolPortsEquals=" + isProtocolPortsEquals() + ", isSourceIpEquals=" + isSourceIpEquals() + ", isDestinationIpEquals=" +
                isDestinationIpEquals() + ", isInputSnmpEquals=" + isInputSnmpEquals() + ", isDscpEquals=" + isDscpEquals();

    }
}
