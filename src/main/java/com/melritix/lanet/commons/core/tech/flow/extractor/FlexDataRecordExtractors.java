/*
 * Holds shared extractors that read values from FlexDataRecord objects, each built and optimized
 * once when the class initializes. The tunnel constants, and both halves of the application
 * extractor, read ghost values through extractGhostValue, which wraps readGhostValue for one info
 * element. The interface and output index constants use FlexDataRecordInfoElementExtractor
 * instead.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.function.SerializableFunction;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Implementation of extractors for Flex Data Record.
 */
public class FlexDataRecordExtractors {

    /**
     * GHOST_VALUE tags each identity built by extractGhostValue. Pairing it with the info element
     * makes identities differ between elements and match for the same element.
     */
    private enum FunctionIdentities {
        GHOST_VALUE
    }

    /**
     * Optimizing here means callers share one optimized instance instead of optimizing on each
     * use.
     */
    public static final PortableExtractor<FlexDataRecord, Ipv4Address> TLOC_LOCAL_IP = extractGhostValue(SnmpInfoElements.TLOC_LOCAL_SYSTEM_IP_ADDRESS).optimize();
    public static final PortableExtractor<FlexDataRecord, UnsignedInteger> TLOC_LOCAL_COLOR = extractGhostValue(SnmpInfoElements.TLOC_LOCAL_COLOR).optimize();

    public static final PortableExtractor<FlexDataRecord, Ipv4Address> TLOC_REMOTE_IP = extractGhostValue(SnmpInfoElements.TLOC_REMOTE_SYSTEM_IP_ADDRESS).optimize();
    public static final PortableExtractor<FlexDataRecord, UnsignedInteger> TLOC_REMOTE_COLOR = extractGhostValue(SnmpInfoElements.TLOC_REMOTE_COLOR).optimize();

    public static final PortableExtractor<FlexDataRecord, UnsignedInteger> TLOC_TUNNEL_PROTOCOL = extractGhostValue(SnmpInfoElements.TLOC_TUNNEL_PROTOCOL).optimize();

    /**
     * Reads the info element through FlexDataRecordInfoElementExtractor rather than
     * readGhostValue.
     */
    public static final PortableExtractor<FlexDataRecord, UnsignedInteger> INTERFACE_INDEX = new FlexDataRecordInfoElementExtractor<>(SnmpInfoElements.INTERFACE_INDEX).optimize();

    public static final PortableExtractor<FlexDataRecord, UnsignedInteger> OUTPUT_SNMP = new FlexDataRecordInfoElementExtractor<>(SnmpInfoElements.OUTPUT_SNMP).optimize();

    /**
     * The match name and the source type, converted from its string form by
     * STRING_TO_APPLICATION_SOURCE_TYPE, are extracted as a pair and then mapped to a
     * DerivedApplication. optimize is called once on the whole composed chain.
     */
    public static final PortableExtractor<FlexDataRecord, DerivedApplication> APPLICATION_MATCH_NAME = PortableExtractor.pair(
            extractGhostValue(SnmpInfoElements.LIVEACTION_APPLICATION_MATCH_NAME),
            extractGhostValue(SnmpInfoElements.LIVEACTION_APPLICATION_SOURCE_TYPE).andThen(DataRecordExtractors.STRING_TO_APPLICATION_SOURCE_TYPE))
            .andThen(DataRecordExtractors.APPLICATION_NAME_TYPE_PAIR_TO_DERIVED_APPLICATION)
            .optimize();

    /**
     * Create an extractor from a ghost info element.
     *
     * @param infoElement Ghost info element to create an extractor for.
     * @return Returns the extractor.
     */

    public static <T> PortableExtractor<FlexDataRecord, T> extractGhostValue(final InfoElement<T> infoElement) {
        ValidationUtils.checkNull(infoElement);

        // The intersection cast makes the lambda both a SerializableFunction and Serializable, and
        // the lambda captures the info element. Lambdas only compare by reference, so the list
        // [GHOST_VALUE, infoElement] gives two extractors for the same element an equal identity.
        return PortableExtractor.extractOrNull(
                (SerializableFunction<FlexDataRecord, T> & Serializable) (r) -> r.readGhostValue(infoElement),
                Arrays.asList(FunctionIdentities.GHOST_VALUE, infoElement));
    }

}
