/*
 * Represents an internal info element identified only by an integer field ID. The constructor
 * fixes the ID, then a long value from the inherited makeValue, then a hash from that value.
 * create routes each new instance through a shared canon, while createNew returns it directly.
 */
package com.melritix.lanet.commons.core.tech.flow.flexfields;

import com.melritix.commons.collection.Canon;
import com.melritix.commons.collection.CanonBuilder;

import net.jcip.annotations.Immutable;

/** Info element ID for internal fields.
 *
 * An info element for an internal field is uniquely identified by
 * its field ID.
 *
 * <p>Instances obtained through {@link #create(int)} are canonicalized.
 */
@Deprecated
@Immutable
public final class InternalInfoElementId extends InfoElementId {
    private static final Canon<InternalInfoElementId> CANON =
            new CanonBuilder().create();

    private final int fieldId;
    private final int hashCode;
    private final long value;

    private InternalInfoElementId(final int fieldId) {
        this.fieldId = fieldId;
        // value is computed only after fieldId is set, and hashCode after value, because
        // makeHashCode takes value as its input.
        this.value = makeValue();
        this.hashCode = makeHashCode(value);
    }

    public static InternalInfoElementId create(final int fieldId) {
        // A fresh candidate is built on every call, and callers receive whatever CANON.get
        // returns, which need not be that candidate.
        return CANON.get(new InternalInfoElementId(fieldId));
    }

    public static InternalInfoElementId createNew(final int fieldId) {
        return new InternalInfoElementId(fieldId);
    }

    @Override
    public InfoElementType getInfoElementType() {
        return InfoElementType.INTERNAL;
    }

    @Override
    protected long getTypeUniqueValue() {
        // The int field ID widened to long, so it can never be negative beyond the int range.
        return fieldId;
    }

    public int getFieldId() {
        return fieldId;
    }

    @Override
    public long getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public String toString() {
        return "InternalInfoElementId[" + "fieldId=" + fieldId + "]";
    }
}
