/*
 * Maps one logical information element onto its IPFIX and NetFlow V9 forms and reads its decoded
 * value from a record according to the record's flow version. The one-argument constructor
 * resolves both forms through SnmpInfoElements. The two-argument constructor takes them as given,
 * which the optimized subclass and deserialization rely on. optimize() asks
 * ExtractorClassUtils.getOptimizedCopy for an OptimizedDataRecordInfoElementExtractor over the
 * same two elements. The nested class uses writeReplace and readResolve so that a serialized
 * optimized instance is rebuilt through optimize() when read back.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Extractor to extract the value of a specific information element from a {@link DataRecord}.
 * It takes into account that an identical information element may have distinct IDs on both the IPFIX and the
 * NetFlow V9 protocol versions.
 * If the record is {@code null}, if the information element is not available for the flow version of the record,
 * or if the value cannot be read, then this extractor returns {@code null}.
 *
 * @see SnmpInfoElements
 */
@Immutable
public class DataRecordInfoElementExtractor<T> extends PortableExtractor<DataRecord,T> {

    /**
     * Either element may be null, meaning the element has no form in that protocol version, and
     * extract then returns null for records of that version.
     */
    protected final InfoElement<T> ipfixInfoElement;
    protected final InfoElement<T> netflowInfoElement;

    /**
     * Either lookup may yield null; no exception is raised for an element with no counterpart.
     */
    public DataRecordInfoElementExtractor(InfoElement<T> infoElement) {
        this(SnmpInfoElements.getInfoElementOrNull(FlowVersion.IPFIX, infoElement),
                SnmpInfoElements.getInfoElementOrNull(FlowVersion.NETFLOW_V9, infoElement));
    }

    /**
     * Stores the elements as given, nulls included, with no lookup.
     */
    public DataRecordInfoElementExtractor(InfoElement<T> ipfixInfoElement, InfoElement<T> netflowInfoElement) {
        this.ipfixInfoElement = ipfixInfoElement;
        this.netflowInfoElement = netflowInfoElement;
    }

    public InfoElement<T> getIpfixInfoElement() {
        return ipfixInfoElement;
    }

    public InfoElement<T> getNetflowInfoElement() {
        return netflowInfoElement;
    }

    @Override
    public T extract(DataRecord record) {
        if (record == null) {
            return null;
        }
        // Any flow version other than IPFIX reads the NetFlow element.
        InfoElement<T> infoElement = record.getFlowVersion() == FlowVersion.IPFIX ? ipfixInfoElement : netflowInfoElement;
        if (infoElement == null) {
            return null;
        }
        // Every exception from reading is swallowed, so a field that fails to decode gives null
        // rather than an error.
        try {
            return record.readFieldValueOrNull(infoElement);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public DataRecordInfoElementExtractor<T> optimize() {
        // The elements have no optimized form, so the argument supplier passes the same two
        // elements that describe the fields.
        return ExtractorClassUtils.getOptimizedCopy(this,
                OptimizedDataRecordInfoElementExtractor.class,
                () -> Arrays.asList(new InfoElement[]{ipfixInfoElement, netflowInfoElement}),
                () -> Arrays.asList(new Class[]{InfoElement.class, InfoElement.class}),
                () -> Arrays.asList(new Object[]{ipfixInfoElement, netflowInfoElement}));
    }

    protected DataRecordInfoElementExtractor<T> wrapInOriginalOptimizedClass() {
        return new OptimizedDataRecordInfoElementExtractor<>(ipfixInfoElement, netflowInfoElement);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DataRecordInfoElementExtractor)) {
            return false;
        }
        DataRecordInfoElementExtractor<?> driee = (DataRecordInfoElementExtractor<?>) o;
        return Objects.equals(ipfixInfoElement, driee.ipfixInfoElement)
                && Objects.equals(netflowInfoElement, driee.netflowInfoElement);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(ipfixInfoElement, netflowInfoElement);
    }

    @Override
    public final String toString() {
        return "DataRecordInfoElementExtractor[" +
                "ipfixInfoElement=" + ipfixInfoElement + "," +
                "netflowInfoElement=" + netflowInfoElement +
                "]";
    }

    /**
     * Subclass handed out by optimize(); its extract repeats the parent logic, and its optimize()
     * returns itself so repeated calls do not build new copies.
     */
    @Immutable
    private static class OptimizedDataRecordInfoElementExtractor<T> extends DataRecordInfoElementExtractor<T> {

        public OptimizedDataRecordInfoElementExtractor(InfoElement<T> ipfixInfoElement, InfoElement<T> netflowInfoElement) {
            super(ipfixInfoElement, netflowInfoElement);
        }

        @Override
        public T extract(DataRecord record) {
            if (record == null) {
                return null;
            }
            InfoElement<T> infoElement = record.getFlowVersion() == FlowVersion.IPFIX ? ipfixInfoElement : netflowInfoElement;
            if (infoElement == null) {
                return null;
            }
            try {
                return record.readFieldValueOrNull(infoElement);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public DataRecordInfoElementExtractor<T> optimize() {
            return this;
        }

        /**
         * Java serialization hook: the stream carries the instance built by
         * wrapInOriginalOptimizedClass over the same two elements, not this object itself.
         */
        private Object writeReplace()
                throws ObjectStreamException {
            return wrapInOriginalOptimizedClass();
        }

        /**
         * On deserialization the read object is replaced by a plain instance passed through
         * optimize(), so the reader gets whatever getOptimizedCopy produces in its own runtime.
         */
        private Object readResolve()
                throws ObjectStreamException {
            return new DataRecordInfoElementExtractor<>(ipfixInfoElement, netflowInfoElement).optimize();
        }

    }

}
