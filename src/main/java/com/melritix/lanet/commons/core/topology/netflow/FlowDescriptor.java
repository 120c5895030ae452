package com.melritix.lanet.commons.core.topology.netflow;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.flexfields.FieldDataType;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Represents all of the attribute values that make up a (virtual) flow.
 * This class assumes that the set of attributes represented by a FlowDescriptor
 * is immutable, which means that any updates to the exporter attribute value
 * wrappers associated with a FlowDescriptor must not result in a &quot;change&quot;
 * to the current attribute value wrappers.
 */
@Immutable
public class FlowDescriptor {
    /**
     * Loaded once when the class initializes. getAttributeClassType only recognizes ids present in
     * this map at that time.
     */
    private static final Map<InfoElementId, InfoElement<?>> INFO_ELEMENTS_MAP = SnmpInfoElements.getInfoElementMap();

    /* Keep a reference to all the actual attributes and their values associated with a FlowDescriptor */
    private final Map<InfoElementId, Object> attributesMap;
    /* The hash code for this object */
    private final int hashCode;

    /**
     * Creates a new FlowDescriptor.
     *
     * @param attributesMap a mapping of attribute IDs to attribute values (must not be null)
     */
    public FlowDescriptor(Map<InfoElementId, Object> attributesMap) {
        ValidationUtils.checkNull(attributesMap);

        this.attributesMap = CollectionUtils.toImmutableMap(attributesMap);
        // The hash is computed once and cached. It stays correct only while the map's contents
        // remain as they were at construction, which the class doc requires.
        this.hashCode = generateHashCode();
    }

    private int generateHashCode() {
        int hash = 5;
        // Result is 395 + h(attributesMap). Two descriptors with equal maps therefore share a
        // hash, matching equals.
        hash = 79*hash + Objects.hashCode(this.attributesMap);
        return hash;
    }

    /**
     *
     * @return the map of attributes and their corresponding values
     */
    public Map<InfoElementId, Object> getAttributesMap() {
        return attributesMap;
    }

    /**
     * Return the Class type of the attribute.
     *
     * @param attributeType the attribute info element type id (must not be null)
     * @return the Class type of the attribute
     */
    public static Class<?> getAttributeClassType(InfoElementId attributeType) {
        // Any id not in the map, including one the descriptor itself holds, is rejected with
        // IllegalArgumentException instead of returning null.
        InfoElement<?> infoElement = INFO_ELEMENTS_MAP.get(attributeType);
        if (infoElement != null) {
            FieldDataType<?> fieldDataType = infoElement.getFieldDataType();
            return fieldDataType.getDataType();

        } else {
            throw new IllegalArgumentException(attributeType + " is not a currently supported info element ID");
        }
    }

    /**
     * Returns true if the specified attribute is present in this FlowDescriptor,
     * false otherwise.
     *
     * @param attributeType   the attribute to check if it is present (must not be null)
     * @return true if the specified attribute is present, false otherwise
     */
    public boolean hasAttribute(InfoElementId attributeType) {
        return this.attributesMap.containsKey(attributeType);
    }

    /**
     * Returns true if all the specified attributes are present in this FlowDescriptor,
     * false otherwise.
     *
     * @param attributeTypes   the attributes to check if they are present (must not be null)
     * @return true if all the specified attributes are present, false otherwise
     */
    public boolean hasAttributes(Collection<InfoElementId> attributeTypes) {
        ValidationUtils.checkNull(attributeTypes);

        // An empty collection returns true, because containsAll of nothing holds.
        return this.attributesMap.keySet().containsAll(attributeTypes);
    }

    /**
     * Returns true if the specified attribute has a value associated with it (i.e. not null), false otherwise.
     *
     * @param attributeType   the attribute to check if it has a value (must not be null)
     * @return true if the specified attribute has a value, false otherwise
     */
    public boolean hasValue(InfoElementId attributeType) {
        // This is false both for a missing key and for a key mapped to null. Use hasAttribute to
        // tell those two cases apart.
        return this.attributesMap.get(attributeType) != null;
    }

    /**
     * Returns the value of the specified attribute. T must be of the same type as is defined for the given attributeType.
     *
     * @param <T>  the type to convert the attribute value to
     * @param attributeType   the attribute to check if it has a value (must not be null)
     * @return the attribute value, null may be returned if the attribute does not have a value
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(InfoElementId attributeType) {
        // The cast is unchecked because of erasure. A wrong T fails with ClassCastException where
        // the caller uses the result, not here.
        return (T) this.attributesMap.get(attributeType);
    }

    /**
     * Compares the attribute values for equality between this object and obj.
     *
     * @param obj the object to compare against
     * @return true is the two object have the same attribute values
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)  {
            return true;
        }

        if (obj == null || (getClass() != obj.getClass()))  {
            return false;
        }

        final FlowDescriptor other = (FlowDescriptor) obj;
		// Equality depends only on the attribute maps, consistent with the cached hash.
		return Objects.equals(this.getAttributesMap(), other.getAttributesMap());
    }

    @Override
    public int hashCode() {
        // Returns the value cached at construction. It is never recomputed.
        return this.hashCode;
    }

    /**
     * Returns a string representation of this FlowDescriptor.
     *
     * @return  returns the String representation
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() +
                "[attributesMap=" + getAttributesMap() +
                "]";
    }
}
