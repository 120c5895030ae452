package com.melritix.lanet.commons.core.tech.flow.flexfields;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * Unique information element identifier.
 *
 * @see InfoElement
 */
@Immutable
public abstract class InfoElementId implements Serializable {

    public abstract InfoElementType getInfoElementType();

    /**
     * The information element type identifier is stored in the most significant 4 bits, and the unique value in the remaining 60 bits.
     */
    protected final long makeValue() {
        // The type id goes into the top 4 bits. For example, IPFIX (id 1) with unique value 5
        // gives 0x1000000000000005.
        long typeId = ((long) getInfoElementType().getId()) << 60;
        // Bits above the lowest 60 are dropped, so unique values that differ only there produce
        // the same id.
        long typeValue = getTypeUniqueValue() & 0x0fffffffffffffffL;
        return typeId | typeValue;
    }

    protected abstract long getTypeUniqueValue();

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof InfoElementId)) {
            return false;
        }
        // Equality uses only getValue, even across subclasses. Subclass hashCode must therefore
        // derive from getValue, e.g. via makeHashCode.
        return this.getValue() == ((InfoElementId) o).getValue();
    }

    protected final int makeHashCode(long value) {
        return (int) (value >>> 32) ^ (int) value;
    }

    public abstract long getValue();

    @Override
    public abstract int hashCode();

    @Override
    public abstract String toString();

}
