/*
 * Builds a composite key for QoS class data from a device serial, an interface index, a direction,
 * and the object, parent, grandparent and root policy ids and indexes. toByteBuffer encodes the
 * key into a fixed-size buffer, and the ByteBuffer constructor decodes that same layout, so the
 * two must change together. Equality and hashing cover all ten fields. A static helper indexes a
 * collection of keys by object id plus root policy id and config index, and logs a warning when a
 * later key replaces an earlier one.
 */
package com.melritix.lanet.commons.core.tech.qos.util;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.io.buffer.FixedByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QosClassDataKey implements Serializable {

    /**
     * Used only to warn about duplicate keys in createObjectIdToKeyMapWithRoot.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Capacity in bytes of the encoded key: 1 length byte plus 36 bytes for nine ints leaves 126
     * bytes for the UTF-8 serial.
     */
    private static final int BUFFER_SIZE_STEP = 163;

    private final DeviceSerial serial;
    private final Integer ifindex;
    private final InterfaceDirection direction;
    private final Integer qosObjectId;
    private final Integer qosConfigIndex;
    private final Integer parentId;
    private final Integer parentConfigIndex;
    private final Integer parentsParentId;
    private final Integer rootPolicyId;
    private final Integer rootPolicyIndex;

    public QosClassDataKey(final DeviceSerial serial, final Integer ifindex,
            final InterfaceDirection direction, final Integer qosObjectId,
            final Integer qosConfigIndex, final Integer parentId,
            final Integer parentConfigIndex,
            final Integer parentsParentId, final Integer rootPolicyId,
            final Integer rootPolicyIndex) {
        // Only qosObjectId goes through ValidationUtils.checkNull; every other argument is stored
        // as given.
        ValidationUtils.checkNull(qosObjectId);
        this.serial = serial;
        this.ifindex = ifindex;
        this.direction = direction;
        this.qosObjectId = qosObjectId;
        this.qosConfigIndex = qosConfigIndex;
        this.parentId = parentId;
        this.parentConfigIndex = parentConfigIndex;
        this.parentsParentId = parentsParentId;
        this.rootPolicyId = rootPolicyId;
        this.rootPolicyIndex = rootPolicyIndex;
    }

    /**
     * Encodes the key for the decoding constructor, and the write order here must match the read
     * order there exactly.
     */
    public FixedByteBuffer toByteBuffer() {
        // Layout: one length byte, the UTF-8 serial, then nine ints.
        final FixedByteBuffer dataBuffer = new FixedByteBuffer(BUFFER_SIZE_STEP);
        // The length counts UTF-8 bytes, not characters; for example, a 10-character ASCII serial
        // writes length 10 followed by 10 bytes.
        final byte[] bytes = this.serial.getSerialString().getBytes(StandardCharsets.UTF_8);
        // The (byte) cast keeps only the low 8 bits of the length.
        dataBuffer.putByte((byte) bytes.length);
        dataBuffer.put(bytes);
        dataBuffer.putInt(this.ifindex);
        // Direction is stored by its unique id and restored through
        // InterfaceDirection.getEnumFromId when decoding.
        dataBuffer.putInt(this.direction.getUniqueId());
        dataBuffer.putInt(this.qosObjectId);
        dataBuffer.putInt(this.qosConfigIndex);
        dataBuffer.putInt(this.parentId);
        dataBuffer.putInt(this.parentConfigIndex);
        dataBuffer.putInt(this.parentsParentId);
        dataBuffer.putInt(this.rootPolicyId);
        dataBuffer.putInt(this.rootPolicyIndex);
        return dataBuffer;
    }

    /**
     * Decodes the toByteBuffer layout starting at the buffer's current position. It leaves the
     * position just past the last int, so several keys can be read back to back from one buffer.
     * It reads through dataBuffer.array() and uses the positions as array indexes, so the buffer
     * must be backed by an accessible array.
     */
    public QosClassDataKey(final ByteBuffer dataBuffer) {
        final byte len = (byte) (dataBuffer.get() & 0xFF);
        // new String reads the backing array directly and does not move the buffer, so the next
        // line advances the position past the serial by hand.
        final String serialString = new String(dataBuffer.array(), dataBuffer.position(), len, StandardCharsets.UTF_8);
        dataBuffer.position(dataBuffer.position() + len);
        // Each int is read from a fresh big-endian wrap of the backing array, regardless of the
        // order set on dataBuffer, and the position is then advanced by Integer.BYTES; with a
        // 10-byte serial, ifindex sits at offsets 11 to 14 from the start.
        final Integer ifindex = ByteBuffer.wrap(dataBuffer.array(), dataBuffer.position(), Integer.BYTES).getInt();
        dataBuffer.position(dataBuffer.position() + Integer.BYTES);
        final Integer dir = ByteBuffer.wrap(dataBuffer.array(), dataBuffer.position(), Integer.BYTES).getInt();
        final InterfaceDirection direction = InterfaceDirection.getEnumFromId(dir);
        dataBuffer.position(dataBuffer.position() + Integer.BYTES);
        final Integer qosObjectId = ByteBuffer.wrap(dataBuffer.array(), dataBuffer.position(), Integer.BYTES).getInt();
        dataBuffer.position(dataBuffer.position() + Integer.BYTES);
        final Integer qosConfigIndex = ByteBuffer.wrap(dataBuffer.array(), dataBuffer.position(), Integer.BYTES)
                .getInt();
        dataBuffer.position(dataBuffer.position() + Integer.BYTES);
        final Integer parentId = ByteBuffer.wrap(dataBuffer.array(), dataBuffer.position(), Integer.BYTES).getInt();
        dataBuffer.position(dataBuffer.position() + Integer.BYTES);
        final Integer parentConfigIndex = ByteBuffer.wrap(dataBuffer.array(), dataBuffer.position(), Integer.BYTES)
                .getInt();
        dataBuffer.position(dataBuffer.position() + Integer.BYTES);
        final Integer parentsParentId = ByteBuffer.wrap(dataBuffer.array(), dataBuffer.position(), Integer.BYTES)
                .getInt();
        dataBuffer.position(dataBuffer.position() + Integer.BYTES);
        final Integer rootPolicyId = ByteBuffer.wrap(dataBuffer.array(), dataBuffer.position(), Integer.BYTES).getInt();
        dataBuffer.position(dataBuffer.position() + Integer.BYTES);
        final Integer rootPolicyIndex = ByteBuffer.wrap(dataBuffer.array(), dataBuffer.position(), Integer.BYTES)
                .getInt();
        // This final advance leaves the position 37 bytes plus the serial length past where
        // decoding began.
        dataBuffer.position(dataBuffer.position() + Integer.BYTES);

        // qosObjectId is not validated here, since values decoded by getInt are never null.
        this.serial = new DeviceSerial(serialString);
        this.ifindex = ifindex;
        this.direction = direction;
        this.qosObjectId = qosObjectId;
        this.qosConfigIndex = qosConfigIndex;
        this.parentId = parentId;
        this.parentConfigIndex = parentConfigIndex;
        this.parentsParentId = parentsParentId;
        this.rootPolicyId = rootPolicyId;
        this.rootPolicyIndex = rootPolicyIndex;
    }

    public DeviceSerial getSerial() {
        return this.serial;
    }

    public Integer getIfindex() {
        return this.ifindex;
    }

    public InterfaceDirection getDirection() {
        return this.direction;
    }

    public Integer getQosConfigIndex() {
        return this.qosConfigIndex;
    }

    public Integer getQosObjectId() {
        return this.qosObjectId;
    }

    public Integer getParentId() {
        return this.parentId;
    }

    public Integer getParentConfigIndex() {
        return this.parentConfigIndex;
    }

    public Integer getParentsParentId() {
        return this.parentsParentId;
    }

    public Integer getRootPolicyId() {
        return this.rootPolicyId;
    }

    /**
     * Returns rootPolicyIndex, even though the getter's name differs from the field's.
     */
    public Integer getRootConfigIndex() {
        return this.rootPolicyIndex;
    }

    /**
     * Maps each pair of qosObjectId and root policy (id plus config index) to its key, and null or
     * empty input yields an empty HashMap.
     */
    public static Map<ImmutablePair<Integer, RootPolicyId>, QosClassDataKey> createObjectIdToKeyMapWithRoot (Collection<QosClassDataKey> keys) {
        Map<ImmutablePair<Integer, RootPolicyId>, QosClassDataKey> map = new HashMap<ImmutablePair<Integer, RootPolicyId>, QosClassDataKey> ();
        if (keys == null || keys.isEmpty()) {
            return map;
        }

        for (QosClassDataKey key : keys) {
            // Keys that share the object id and root policy but differ in serial, interface,
            // direction or parents land on the same entry.
            ImmutablePair<Integer, RootPolicyId> objectIdRootPolicyIdPair = ImmutablePair.makePair (
                    key.getQosObjectId(), RootPolicyId.make(key.getRootPolicyId(), key.getRootConfigIndex()));
            // On a collision, the key later in iteration order wins and the replaced key is
            // logged; for example, two keys with object id 5 and root policy 7/1 leave only the
            // second in the map.
            QosClassDataKey existingKey = map.put (objectIdRootPolicyIdPair, key);
            if (existingKey != null) {
                LOGGER.warn ("Duplicate Key: {} has been seen before", existingKey);
            }
        }

        return map;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (o == this)
            return true;
        if (!(o instanceof QosClassDataKey))
            return false;

        QosClassDataKey k = (QosClassDataKey) o;

        // Compares all ten fields with Objects.equals, so null fields match only null fields, and
        // this must stay consistent with hashCode.
        return Objects.equals(this.serial, k.serial) &&
                Objects.equals(this.ifindex, k.ifindex) &&
                Objects.equals(this.direction, k.direction) &&
                Objects.equals(this.qosObjectId, k.qosObjectId) &&
                Objects.equals(this.qosConfigIndex, k.qosConfigIndex) &&
                Objects.equals(this.parentId, k.parentId) &&
                Objects.equals(this.parentConfigIndex, k.parentConfigIndex) &&
                Objects.equals(this.parentsParentId, k.parentsParentId) &&
                Objects.equals(this.rootPolicyId, k.rootPolicyId) &&
                Objects.equals(this.rootPolicyIndex, k.rootPolicyIndex);

    }

    @Override
    public int hashCode() {
        // XORs each field's hash, with null fields contributing 0, so keys that are equal under
        // equals always hash equally.
        return Objects.hashCode(this.serial) ^
                Objects.hashCode(this.ifindex) ^
                Objects.hashCode(this.direction) ^
                Objects.hashCode(this.qosObjectId) ^
                Objects.hashCode(this.qosConfigIndex) ^
                Objects.hashCode(this.parentId) ^
                Objects.hashCode(this.parentConfigIndex) ^
                Objects.hashCode(this.parentsParentId) ^
                Objects.hashCode(this.rootPolicyId) ^
                Objects.hashCode(this.rootPolicyIndex);
    }

    @Override
    public String toString() {
        return "QosClassDataKey[serial=" + this.serial +
                ", ifindex=" + this.ifindex + ", direction=" + this.direction +
                ", qosObjId=" + this.qosObjectId + ", qosIndex=" + this.qosConfigIndex +
                ", parentId=" + this.parentId + ", parentIndex=" + this.parentConfigIndex +
                ", parentsParentId=" + this.parentsParentId +
                ", rootPolicyId=" + this.rootPolicyId + ", rootConfigIndex=" + this.rootPolicyIndex + "]";
    }

}
