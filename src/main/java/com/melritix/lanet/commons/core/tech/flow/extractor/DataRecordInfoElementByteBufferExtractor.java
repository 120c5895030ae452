/*
 * Reads the raw, undecoded bytes of one information element from a flow DataRecord. The
 * constructor resolves the given element once into its IPFIX and NetFlow V9 forms through
 * SnmpInfoElements. extract picks the form that matches the record's flow version. It returns that
 * field's undecoded data, or null when the record is null, the element has no form for that
 * version, or the record lacks the element's ID. Equality and hashing rest on the two resolved
 * elements.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Objects;

/**
 * A ByteBuffer extractor for {@link DataRecord}.
 * Like {@link DataRecordInfoElementExtractor}, it takes into account the version of the flow.
 *
 * @see DataRecordInfoElementExtractor
 * @see SnmpInfoElements
 */
public final class DataRecordInfoElementByteBufferExtractor extends PortableExtractor<DataRecord, ImmutableByteBuffer> {

    /**
     * Null when the element has no IPFIX counterpart, as getInfoElementOrNull allows.
     */
    private final InfoElement<?> ipfixInfoElement;
    private final InfoElement<?> netflowInfoElement;

    public DataRecordInfoElementByteBufferExtractor(InfoElement<?> infoElement) {
        if (infoElement == null) {
            throw new IllegalArgumentException("infoElement is null");
        }
        // Both version lookups happen once here, so extract only needs a branch per record; either
        // result may be null.
        this.ipfixInfoElement = SnmpInfoElements.getInfoElementOrNull(FlowVersion.IPFIX, infoElement);
        this.netflowInfoElement = SnmpInfoElements.getInfoElementOrNull(FlowVersion.NETFLOW_V9, infoElement);
    }

    public InfoElement<?> getIpfixInfoElement() {
        return ipfixInfoElement;
    }

    public InfoElement<?> getNetflowInfoElement() {
        return netflowInfoElement;
    }

    @Override
    public ImmutableByteBuffer extract(DataRecord record) {
        if (record == null) {
            return null;
        }
        // Every flow version other than IPFIX takes the NetFlow element, not only NETFLOW_V9.
        InfoElement<?> infoElement = record.getFlowVersion() == FlowVersion.IPFIX ? ipfixInfoElement : netflowInfoElement;
        if (infoElement == null) {
            return null;
        }
        // The ID is checked first, so a record without the field returns null without asking for
        // undecoded data.
        if (record.hasInfoElementId(infoElement.getId())) {
            return record.getUndecodedFieldDataOrNull(infoElement.getId());
        } else {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DataRecordInfoElementByteBufferExtractor)) {
            return false;
        }
        DataRecordInfoElementByteBufferExtractor driebbe = (DataRecordInfoElementByteBufferExtractor) o;
        return Objects.equals(ipfixInfoElement, driebbe.ipfixInfoElement)
                && Objects.equals(netflowInfoElement, driebbe.netflowInfoElement);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ipfixInfoElement, netflowInfoElement);
    }

    @Override
    public String toString() {
        return "DataRecordInfoElementByteBufferExtractor[" +
                "ipfixInfoElement=" + ipfixInfoElement + "," +
                "netflowInfoElement=" + netflowInfoElement +
                "]";
    }

}
