/*
 * Lists the flow export versions with their numeric id, display name, whether they use templates
 * (flexible), an optional variable-length-field codec and the info element family. Only the two
 * flexible constants, NETFLOW_V9 and IPFIX, override encodeTemplate and isValidFieldLength; the
 * others inherit a default encodeTemplate that throws UnsupportedOperationException. Their
 * encodeTemplate first checks that the template belongs to the same version. It then writes the
 * template id, a header whose layout depends on the version and on whether it is an options
 * template, and one record per field, and returns the frozen buffer.
 */
package com.melritix.lanet.commons.core.tech.flow.store;

import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBufferBuilder;
import com.melritix.commons.util.Labeled;
import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.VlfCodec;
import com.melritix.lanet.commons.core.tech.flow.data.ipfix.IpfixVlfCodec;
import com.melritix.lanet.commons.core.tech.flow.data.netflow9.NF9Utils;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementType;
import com.melritix.lanet.commons.core.tech.flow.flexfields.IpfixInfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.NetflowInfoElementId;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * Enumerates known netflow versions.
 *
 */
public enum FlowVersion implements Labeled {
    /**
     * V1, V5 and V7 have no codec and are not flexible, so they fall back to the base
     * encodeTemplate.
     */
    NETFLOW_V1(1, "NetFlow V1", false, null, InfoElementType.NETFLOW),
    NETFLOW_V5(5, "NetFlow V5", false, null, InfoElementType.NETFLOW),
    NETFLOW_V7(7, "NetFlow V7", false, null, InfoElementType.NETFLOW),
    NETFLOW_V9(9, "NetFlow V9", true, null, InfoElementType.NETFLOW) {
        @Override
        public ImmutableByteBuffer encodeTemplate(BareTemplate template, int templateId)
                throws InvalidDataException {
            // A template built for another version is rejected before anything is written.
            if (template.getFlowVersion() != this) {
                throw new InvalidDataException("incompatible template version: " + template.getFlowVersion());
            }

            ImmutableByteBufferBuilder buffer = new ImmutableByteBufferBuilder();
            buffer.putShort(templateId);

            List<BareTemplate.Field> fields = template.getFields();
            // V9 options headers give byte lengths, not counts: each field record is 4 bytes (2
            // for the id, 2 for the length). For one scope field and three option fields this
            // writes 4, then 12.
            if (template.isOptionsTemplate()) {
                int scopeFieldsLength = 0;
                int fieldsLength = 0;
                for (BareTemplate.Field field : fields) {
                    if (field.isScope()) {
                        scopeFieldsLength += 4;
                    } else {
                        fieldsLength += 4;
                    }
                }
                buffer.putShort(scopeFieldsLength);
                buffer.putShort(fieldsLength);
            } else {
                // # fields
                buffer.putShort(fields.size());
            }

            for (BareTemplate.Field field : fields) {
                NetflowInfoElementId id = (NetflowInfoElementId) field.getInfoElementId();
                int fieldId = id.getFieldId();
                // Scope fields of an options template are written under a separate v9 scope type
                // id mapped from their field id; ordinary fields keep their own id.
                if (template.isOptionsTemplate() && field.isScope()) {
                    fieldId = NF9Utils.getV9ScopeTypeIdForFieldTypeId(fieldId);
                }
                buffer.putShort(fieldId);
                // Rejects a null length or any value outside 0 to 65535, including negatives,
                // which fail the mask; the exception discards the partly built buffer.
                if (field.getLength() == null || ((field.getLength().intValue()) & 0xFFFF0000) != 0) {
                    throw new InvalidDataException(String.format("field %s at index %s has invalid length %,d", id, field.getIndex(), field.getLength()));
                }
                buffer.putShort(field.getLength());
            }

            return buffer.freeze();
        }

        @Override
        public boolean isValidFieldLength(Integer fieldLength) {
            // Accepts null or 0 to 65535; encodeTemplate applies the same range but rejects null.
            return fieldLength == null || (fieldLength.intValue() & 0xFFFF0000) == 0;
        }
    },
    /**
     * IPFIX is the only version given a VlfCodec, so it alone reports isVlfSupported.
     */
    IPFIX(10, "IPFIX", true, new IpfixVlfCodec(), InfoElementType.IPFIX) {
        @Override
        public ImmutableByteBuffer encodeTemplate(BareTemplate template, int templateId)
                throws InvalidDataException {
            if (template.getFlowVersion() != this) {
                throw new InvalidDataException("incompatible template version: " + template.getFlowVersion());
            }

            ImmutableByteBufferBuilder buffer = new ImmutableByteBufferBuilder();

            buffer.putShort(templateId);

            List<BareTemplate.Field> fields = template.getFields();
            // Unlike v9, IPFIX writes the total field count, followed for options templates by the
            // scope field count; 4 fields with 1 scope gives 4, then 1.
            buffer.putShort(fields.size());

            if (template.isOptionsTemplate()) {
                buffer.putShort(template.getScopeFields().size());
            }

            for (BareTemplate.Field field : fields) {
                Integer len = field.getLength();
                if (len != null) {
                    int length = len;
                    // 0xFFFF is refused as an explicit length because a null length is encoded as
                    // 0xFFFF below; values over 16 bits and negatives are refused by the mask.
                    if (((length & 0xFFFF0000) != 0) || (length == 0xFFFF)) {
                        throw new InvalidDataException(String.format("%d is an invalid field length", len));
                    }
                }
                IpfixInfoElementId id = (IpfixInfoElementId) field.getInfoElementId();
                short info;
                // Enterprise-specific ids set the top bit, so field id 5 becomes 0x8005, and the
                // 4-byte enterprise number follows the length.
                if (id.isEnterpriseSpecific()) {
                    info = (short) (0x8000 | id.getFieldId());
                } else {
                    info = (short) id.getFieldId();
                }
                buffer.putShort(info);
                buffer.putShort(len != null ? len.intValue() : 0xFFFF);
                if (id.isEnterpriseSpecific()) {
                    buffer.putInt(id.getEnterpriseNumber());
                }
            }

            return buffer.freeze();
        }

        @Override
        public boolean isValidFieldLength(Integer fieldLength) {
            if (fieldLength == null) return true;
            int length = fieldLength;
            // Matches the encodeTemplate rule: null, or 0 to 65534.
            return length >= 0 && length < 0xFFFF;
        }
    };

    /**
     * Set once per constant through the constructor and never changed.
     */
    private final int versionId;
    private final String displayName;
    private final boolean flexible;
    private final VlfCodec vlfCodec;
    private final InfoElementType infoElementType;

    private FlowVersion(int versionId, String displayName, boolean flexible,
                        VlfCodec vlfCodec, InfoElementType infoElementType) {
        this.versionId = versionId;
        this.displayName = displayName;
        this.flexible = flexible;
        this.vlfCodec = vlfCodec;
        this.infoElementType = infoElementType;
    }

    public int getVersionId() {
        return versionId;
    }

    /**
     * Linear search over all constants; an id with no constant, such as 8, throws
     * NoSuchElementException rather than returning null.
     */
    public static FlowVersion getEnumForVersionId(int versionId) {
        for (FlowVersion version : values()) {
            if (version.getVersionId() == versionId) {
                return version;
            }
        }
        throw new NoSuchElementException("no flow version for version id: " + versionId);
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public boolean isFlexible() {
        return flexible;
    }

    public boolean isVlfSupported() {
        return vlfCodec != null;
    }

    public VlfCodec getVlfCodec() {
        return vlfCodec;
    }

    public InfoElementType getInfoElementType() {
        return infoElementType;
    }

    public ImmutableByteBuffer encodeTemplate(BareTemplate template, int templateId)
            throws InvalidDataException {
        throw new UnsupportedOperationException("Flow version does not support templates: " + this);
    }

    /**
     * Default for versions without templates; it accepts any value, including null and negatives.
     */
    public boolean isValidFieldLength(Integer fieldLength) {
        return true;
    }
}
