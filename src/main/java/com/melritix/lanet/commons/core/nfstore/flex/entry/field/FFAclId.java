package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

/**
 * NSEL access list id: 12 bytes holding three 4-byte ids (the ACL, the ACE and the extended ACE),
 * shown as hexadecimal, e.g. "0x12ab34cd, 0x00000001, 0x00000000".
 */
public class FFAclId extends AbstractFlexFlowFieldValue<String, byte[]> implements FlexFlowFieldValue<String, byte[]> {

    public FFAclId(byte[] value) {
        super(value);
    }

    @Override
    public FFAclId newInstance(byte[] value) {
        return new FFAclId(value);
    }

    @Override
    public String getObjectValue() {
        byte[] bytes = getByteValue();
        StringBuilder text = new StringBuilder();
        for (int position = 0; position < bytes.length; position += 4) {
            long id = 0;
            for (int i = position; i < Math.min(position + 4, bytes.length); i++) {
                id = (id << 8) | (bytes[i] & 0xFF);
            }
            if (position > 0) {
                text.append(", ");
            }
            text.append(String.format("0x%08x", id));
        }
        return text.toString();
    }

    @Override
    public byte[] getRawValue() {
        return getByteValue();
    }
}
