package com.melritix.lanet.commons.core.nfstore.query.aggregation.flex;

/**
 * Only GENERIC, FAST_BYTE and AVC use the flex interval data implementation; see
 * FlexIntervalDataUtils.
 */
public enum FlexIntervalDataType {
    GENERIC,
    FAST_BYTE,
    FAST_DIRECTIONAL_BYTE,
    FAST_DIRECTIONAL_BYTE_COMBINED,
    FAST_DIRECTIONAL_MEDIANET,
    /** AVC Interval Data */
    AVC,
    /** PFRv3 Tca Interval Data */
    PFRV3_TCA,
    /** PFRv3 Mitigation Interval Data */
    PFRV3_MITIGATION,
    /** PFRv3 Ingress Interval Data */
    PFRV3_INGRESS,
}
