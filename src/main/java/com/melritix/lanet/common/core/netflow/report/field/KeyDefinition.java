package com.melritix.lanet.common.core.netflow.report.field;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A key definition that can be used to extract the key of a data record.
 */
@Immutable
public final class KeyDefinition implements Serializable {

    /**
     * Key fields stay in the given order, and that order is part of equality.
     */
    private final ImmutableList<KeyFieldDefinition<?>> keyFieldDefinitions;

    /**
     * Creates a new key definition.
     *
     * @param keyFieldDefinitions the (non-null, non-empty) key field definitions
     */
    public KeyDefinition(KeyFieldDefinition<?>... keyFieldDefinitions) {
        // A call with no arguments gives an empty list, which the check below rejects.
        this(Arrays.asList(keyFieldDefinitions));
    }

    /**
     * Creates a new key definition.
     *
     * @param keyFieldDefinitions the (non-null, non-empty) key field definitions
     */
    public KeyDefinition(List<KeyFieldDefinition<?>> keyFieldDefinitions) {
        // An empty list fails here, so a built key always has at least one field.
        ValidationUtils.checkEmptyCollection(keyFieldDefinitions, "keyFieldDefinitions is empty");
        this.keyFieldDefinitions = CollectionUtils.toImmutableList(keyFieldDefinitions);
    }

    /**
     * Returns the key field definitions.
     *
     * @return the key field definitions
     */
    public List<KeyFieldDefinition<?>> getKeyFieldDefinitions() {
        return keyFieldDefinitions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof KeyDefinition)) {
            return false;
        }
        KeyDefinition kd = (KeyDefinition) o;
        // List equality depends on order, so the same fields in another order make a different
        // key.
        return  Objects.equals(keyFieldDefinitions, kd.keyFieldDefinitions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(keyFieldDefinitions);
    }

    @Override
    public String toString() {
        return "KeyDefinition[keyFieldDefinitions=" + keyFieldDefinitions + "]";
    }
}
