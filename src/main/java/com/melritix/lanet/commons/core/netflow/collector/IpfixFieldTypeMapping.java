package com.melritix.lanet.commons.core.netflow.collector;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.flexfields.IpfixInfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.NetflowInfoElementId;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Deprecated
public final class IpfixFieldTypeMapping {

    private static final Logger LOGGER = LogManager.getLogger();

    // Use a fixed conversion mask between IPFIX FieldId and flow FieldType for enterprise 9 fields
    // The most significant bit of the 16-bit flow field id is set to 1 for enterprise 9 fields.
    private static int IPFIXID_TO_FLOWID_CONVERSION = 0x8000;
    /**
     * Keeps the low 15 bits. It is the 16-bit complement of IPFIXID_TO_FLOWID_CONVERSION, which
     * lets the two conversions round-trip.
     */
    private static int FLOW_TO_IPFIX_CONVERSION = 0x7FFF;

    private IpfixFieldTypeMapping() {
    }

    public static IpfixInfoElementId getInfoElementId(final NetflowInfoElementId id) {
        ValidationUtils.checkNull(id);
        return getInfoElementId(id.getFieldId());
    }

    /**
     * Convert the field id to an IpfixInfoElementId object
     *
     * @param fieldId from the {@link NetflowInfoElementId}
     * @return the {@link IpfixInfoElementId}
     */
    private static IpfixInfoElementId getInfoElementId(final int fieldId) {
        // Any bit above the low 15 marks an enterprise 9 field, e.g. 0x8001 gives enterprise 9, id
        // 1. Bits beyond 16 also count, so 0x10001 is treated the same way.
        if ((fieldId & ~FLOW_TO_IPFIX_CONVERSION) != 0) {
            // Enterprise specific flow field (will need to convert field id)
            final int ipfixId = fieldId & FLOW_TO_IPFIX_CONVERSION;
            final int ipfxEnterpriseId = 9;
            return IpfixInfoElementId.create(ipfxEnterpriseId, ipfixId);
        } else {
            // Standard IPFIX field
            return IpfixInfoElementId.create(fieldId);
        }
    }

    /**
     * Convert the IpfixInfoElementId id to flow field id
     *
     * @param infoElementId {@link IpfixInfoElementId}
     * @return Integer - the flow field id, or null if the element is not specific to enterprise 9
     */
    @Deprecated
    public static Integer getFieldTypeId(final IpfixInfoElementId infoElementId) {
        ValidationUtils.checkNull(infoElementId);
        if (infoElementId.isEnterpriseSpecific() && infoElementId.getEnterpriseNumber() == 9) {
            // We have enterprise Id 9 (Cisco) so we can convert IPFIX ID to the fixed conversion to field ID.
            // In reverse we can extract the original IPFIX ID by pulling out the lower 15 bits of the field ID.
            final int ipfixFieldId = infoElementId.getFieldId() | IPFIXID_TO_FLOWID_CONVERSION;
            // Example: field 12235 becomes 12235 | 0x8000 = 45003, and 45003 & 0x7FFF gives 12235
            // back.
            return ipfixFieldId;
        }

        // Standard fields and other enterprises have no flow field id here, so callers must handle
        // null.
        return null;
    }
}
