/*
 * Identifies an alert by its identifier type plus a list of plain values, which AlertKeyBuilder
 * adds one at a time in call order. Equality compares the type and the value lists. hashCode is
 * built from type.toString() and the list, and toIntegerKey exposes that hash as the int key that
 * AlertDto.createNewAlert stores.
 */
package com.melritix.lanet.server.core.alerts2;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AlertKey implements Serializable {
    private final AlertIdentifierType type;
    private final ImmutableList<Serializable> keys;

    private AlertKey(AlertIdentifierType type, List<Serializable> keys) {
        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(keys);
        this.type = type;

        // copy list to prevent modifications
        this.keys = CollectionUtils.toImmutableList(keys);
    }

    /**
     * Two different keys can return the same int, since it is only a hash.
     */
    public int toIntegerKey() {
        return this.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AlertKey alertKey = (AlertKey) o;

        if (type != alertKey.type) return false;
        return keys != null ? keys.equals(alertKey.keys) : alertKey.keys == null;
    }

    @Override
    public int hashCode() {
        int result = type.toString().hashCode(); // type.hashCode() isn't stable from one JVM run to another!
        result = 31 * result + (keys != null ? keys.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "AlertKey{" +
                "type=" + type +
                ", keys=" + keys +
                '}';
    }

    /**
     * Collects values in the order the with-methods are called; build hands that list to the
     * AlertKey constructor.
     */
    public static class AlertKeyBuilder {
        private final AlertIdentifierType type;
        private List<Serializable> keys = new ArrayList<>();

        public AlertKeyBuilder(AlertIdentifierType type) {
            ValidationUtils.checkNull(type);
            this.type = type;
        }

        /**
         * Only this overload checks for null, since the primitive overloads cannot receive it.
         */
        public AlertKeyBuilder with(String stringKey) {
            ValidationUtils.checkNull(stringKey);
            this.keys.add(stringKey);
            return this;
        }

        public AlertKeyBuilder with(boolean boolKey) {
            this.keys.add(boolKey);
            return this;
        }

        public AlertKeyBuilder with(long longKey) {
            this.keys.add(longKey);
            return this;
        }

        public AlertKeyBuilder with(double doubleKey) {
            this.keys.add(doubleKey);
            return this;
        }

        /**
         * Adds a boxed Integer, while with(long) adds a Long for the same number. Integer 1 does
         * not equal Long 1L, so keys built through different overloads hold unequal values.
         */
        public AlertKeyBuilder with(int integerKey) {
            this.keys.add(integerKey);
            return this;
        }

        public AlertKey build() {
            return new AlertKey(type, keys);
        }
    }
}
