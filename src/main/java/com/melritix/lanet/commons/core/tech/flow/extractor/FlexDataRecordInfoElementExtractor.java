/*
 * Reads one information element out of a flexible flow record, choosing between an IPFIX and a
 * NetFlow variant of the element by the flow version of the record's template. The public class is
 * the general form. Its optimize() asks ExtractorClassUtils for a copy based on the nested
 * optimized class, which repeats the same extract logic and returns itself from optimize(). The
 * optimized form serializes through writeReplace and readResolve, so an object read back is
 * rebuilt from the base class and optimized again. Equality, hashing and text come only from the
 * two stored elements.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class FlexDataRecordInfoElementExtractor<T> extends PortableExtractor<FlexDataRecord, T> {
    /**
     * Element used when the record's template reports IPFIX; the other field serves every other
     * flow version.
     */
    protected final InfoElement<T> ipfixInfoElement;
    protected final InfoElement<T> netflowInfoElement;

    /**
     * Derives both variants from one element through SnmpInfoElements, once for IPFIX and once for
     * NetFlow v9, so callers need not know which protocol a record came from.
     */
    public FlexDataRecordInfoElementExtractor(InfoElement<T> infoElement) {
        this(
                SnmpInfoElements.getInfoElementOrNull(FlowVersion.IPFIX, infoElement),
                SnmpInfoElements.getInfoElementOrNull(FlowVersion.NETFLOW_V9, infoElement)
        );
    }

    public FlexDataRecordInfoElementExtractor(InfoElement<T> ipfixInfoElement, InfoElement<T> netflowInfoElement) {
        this.ipfixInfoElement = ipfixInfoElement;
        this.netflowInfoElement = netflowInfoElement;
    }

    @Override
    public T extract(FlexDataRecord record) {
        if (record == null) {
            return null;
        }

        // Only an exact IPFIX match picks the IPFIX element; a NetFlow v9 template or any other
        // version falls to the NetFlow element.
        InfoElement<T> infoElement = record.getTemplate().getFlowVersion() == FlowVersion.IPFIX ?
                ipfixInfoElement : netflowInfoElement;

        // Only the field read is guarded; a failure thrown while getting the template or its flow
        // version still reaches the caller.
        try {
            return record.readFieldValueOrNull(infoElement);
        } catch (Exception e) {
            // Return null if an exception occur while reading the record value.
            return null;
        }
    }

    @Override
    public FlexDataRecordInfoElementExtractor<T> optimize() {
        // The last three arguments are lambdas, so the element lists are built only when the
        // helper calls them; the fourth gives the constructor parameter types for the two
        // arguments in the fifth.
        return ExtractorClassUtils.getOptimizedCopy(
                this,
                OptimizedFlexDataRecordInfoElementExtractor.class,
                () -> Arrays.asList(ipfixInfoElement, netflowInfoElement),
                () -> Arrays.asList(InfoElement.class, InfoElement.class),
                () -> Arrays.asList(ipfixInfoElement, netflowInfoElement)
        );
    }

    /**
     * Always builds the nested optimized class itself from the same two elements, whatever
     * subclass this object is.
     */
    protected FlexDataRecordInfoElementExtractor<T> wrapInOriginalOptimizedClass() {
        return new OptimizedFlexDataRecordInfoElementExtractor<>(ipfixInfoElement, netflowInfoElement);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FlexDataRecordInfoElementExtractor)) return false;
        FlexDataRecordInfoElementExtractor<?> fdriee = (FlexDataRecordInfoElementExtractor<?>) o;
        return Objects.equals(ipfixInfoElement, fdriee.ipfixInfoElement) &&
                Objects.equals(netflowInfoElement, fdriee.netflowInfoElement);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(ipfixInfoElement, netflowInfoElement);
    }

    @Override
    public final String toString() {
        return "FlexDataRecordInfoElementExtractor[" +
                "ipfixInfoElement=" + ipfixInfoElement +
                ",netflowInfoElement=" + netflowInfoElement +
                "]";
    }

    @Immutable
    private static class OptimizedFlexDataRecordInfoElementExtractor<T>
            extends FlexDataRecordInfoElementExtractor<T> {
        public OptimizedFlexDataRecordInfoElementExtractor(InfoElement<T> ipfixInfoElement, InfoElement<T> netflowInfoElement) {
            super(ipfixInfoElement, netflowInfoElement);
        }

        @Override
        public T extract(FlexDataRecord record) {
            if (record == null) {
                return null;
            }

            InfoElement<T> infoElement = record.getTemplate().getFlowVersion() == FlowVersion.IPFIX ?
                    ipfixInfoElement : netflowInfoElement;

            try {
                return record.readFieldValueOrNull(infoElement);
            } catch (Exception e) {
                // Return null if an exception occur while reading the record value.
                return null;
            }
        }

        @Override
        public FlexDataRecordInfoElementExtractor<T> optimize() {
            return this;
        }

        /**
         * Serializes a fresh instance of the nested optimized class in place of this one.
         */
        private Object writeReplace() throws ObjectStreamException {
            return wrapInOriginalOptimizedClass();
        }

        /**
         * Rebuilds through the base constructor and optimize(), so the deserialized object is
         * whatever the helper hands back for these elements.
         */
        private Object readResolve() throws ObjectStreamException {
            return new FlexDataRecordInfoElementExtractor<>(ipfixInfoElement, netflowInfoElement)
                    .optimize();
        }
    }
}
