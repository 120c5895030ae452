/*
 * Reads every value of one information element from a flow DataRecord as a list, which may hold a
 * single value. The constructor resolves the IPFIX and NetFlow V9 forms with
 * SnmpInfoElements.getInfoElement. extract picks the form for the record's flow version and
 * returns a list, never null. The list is empty when the record is null, lacks the element's ID,
 * or reading fails. Equality and hashing depend on the two resolved elements.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * An extractor that extracts specific information element ID from a DataRecord and returns the
 * list of values (even for a single value).
 *
 * @see DataRecordInfoElementExtractor
 */
public final class DataRecordOverloadedInfoElementExtractor<T> extends PortableExtractor<DataRecord, List<T>> {

    private final InfoElement<T> ipfixInfoElement;
    private final InfoElement<T> netflowInfoElement;

    public DataRecordOverloadedInfoElementExtractor(InfoElement<T> infoElement) {
        if (infoElement == null) {
            throw new IllegalArgumentException("infoElement is null");
        }
        // Unlike the OrNull lookups used by the other extractors, this uses getInfoElement;
        // extract calls getId on the chosen element directly, so each lookup must yield an
        // element.
        this.ipfixInfoElement = SnmpInfoElements.getInfoElement(FlowVersion.IPFIX, infoElement);
        this.netflowInfoElement = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, infoElement);
    }

    public InfoElement<T> getIpfixInfoElement() {
        return ipfixInfoElement;
    }

    public InfoElement<T> getNetflowInfoElement() {
        return netflowInfoElement;
    }

    @Override
    public List<T> extract(DataRecord record) {
        if (record == null) {
            // A new mutable empty list rather than null, so callers can iterate over the result
            // without checks.
            return new ArrayList<>();
        } else {
            // Any version other than IPFIX takes the NetFlow element.
            InfoElement<T> infoElement = (record.getFlowVersion() == FlowVersion.IPFIX) ? ipfixInfoElement : netflowInfoElement;
            if (record.hasInfoElementId(infoElement.getId())) {
                try {
                    // Returns all occurrences of the element; for example, a record that carries
                    // the same ID twice yields a two-item list.
                    return record.readAllFieldValuesOrEmpty(infoElement);
                } catch (Exception ignored) {
                }
            }
            // Reached when the ID is absent or reading threw; in both cases a fresh empty list is
            // returned.
            return new ArrayList<>();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DataRecordOverloadedInfoElementExtractor)) {
            return false;
        }
        DataRecordOverloadedInfoElementExtractor<?> droiee = (DataRecordOverloadedInfoElementExtractor<?>) o;
        return Objects.equals(ipfixInfoElement, droiee.ipfixInfoElement)
                && Objects.equals(netflowInfoElement, droiee.netflowInfoElement);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ipfixInfoElement, netflowInfoElement);
    }

    @Override
    public String toString() {
        return "DataRecordOverloadedInfoElementExtractor[" +
                "ipfixInfoElement=" + ipfixInfoElement + "," +
                "netflowInfoElement=" + netflowInfoElement +
                "]";
    }

}
