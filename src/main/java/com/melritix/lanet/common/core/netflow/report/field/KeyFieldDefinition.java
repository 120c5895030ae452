package com.melritix.lanet.common.core.netflow.report.field;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A key field definition that can be used to extract an info element from a field extractor of a data record.
 *
 * @param <T> the type of the key field value
 */
@Immutable
public final class KeyFieldDefinition<T> implements Serializable {

    /**
     * T ties the extractor's output type to the info element's type, so the two cannot disagree.
     */
    private final FieldExtractorDefinition<DataRecord, T> fieldExtractorDefinition;
    private final InfoElement<T> infoElement;

    /**
     * Creates a new key field definition.
     *
     * @param fieldExtractorDefinition the (non-null) field extractor definition used to extract the info element
     * @param infoElement the (non-null) info element used
     */
    public KeyFieldDefinition(FieldExtractorDefinition<DataRecord, T> fieldExtractorDefinition, InfoElement<T> infoElement) {
        // Both are checked here, so neither getter ever returns null.
        ValidationUtils.checkNull(fieldExtractorDefinition);
        ValidationUtils.checkNull(infoElement);
        this.fieldExtractorDefinition = fieldExtractorDefinition;
        this.infoElement = infoElement;
    }

    /**
     * Returns the field extractor definition used to extract the info element.
     *
     * @return the field extractor definition
     */
    public FieldExtractorDefinition<DataRecord, T> getFieldExtractorDefinition() {
        return fieldExtractorDefinition;
    }

    /**
     * Returns the info element used.
     *
     * @return the info element
     */
    public InfoElement<T> getInfoElement() {
        return infoElement;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof KeyFieldDefinition)) {
            return false;
        }
        KeyFieldDefinition<?> kfd = (KeyFieldDefinition<?>) o;
        // Both parts must match. The same extractor paired with a different info element is a
        // different key field, and hashCode uses the same two values.
        return  Objects.equals(fieldExtractorDefinition, kfd.fieldExtractorDefinition) &&
                Objects.equals(infoElement, kfd.infoElement);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fieldExtractorDefinition, infoElement);
    }

    @Override
    public String toString() {
        return "KeyFieldDefinition[fieldExtractorDefinition=" + fieldExtractorDefinition + ",infoElement=" + infoElement + "]";
    }
}
