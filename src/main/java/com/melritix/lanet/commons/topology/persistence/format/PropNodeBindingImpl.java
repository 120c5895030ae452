/*
 * Resolves PropNodeFormat instances by class or by stored type name for the persistence layer.
 * Lookups go to a FormatResolver built once from the supplied list, and a lookup that finds
 * nothing becomes a PropNodePersistenceException rather than a null result.
 */
package com.melritix.lanet.commons.topology.persistence.format;

import com.melritix.commons.propnode.persistence.PropNodeBinding;
import com.melritix.commons.propnode.persistence.PropNodeFormat;
import com.melritix.commons.propnode.persistence.PropNodePersistenceException;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;

public class PropNodeBindingImpl implements PropNodeBinding {
    private final FormatResolver formatResolver;


    /**
     * The list is checked for null before the resolver is built from it.
     */
    public PropNodeBindingImpl(List<PropNodeFormat<?>> supportedFormatsList) {
        ValidationUtils.checkNull(supportedFormatsList);
        this.formatResolver = new FormatResolver(supportedFormatsList);
    }


    @Override
    public <T> PropNodeFormat<T> getFormat(Class<T> type) throws PropNodePersistenceException {
        ValidationUtils.checkNull(type);
        PropNodeFormat<T> format = formatResolver.getFormatForClass(type);
        if (format == null) {
            throw new PropNodePersistenceException("unsupported type: " + type);
        }
        return format;
    }

    @Override
    public PropNodeFormat<?> getFormat(String typeName) throws PropNodePersistenceException {
        ValidationUtils.checkNull(typeName);
        PropNodeFormat<?> format = formatResolver.getFormatByName(typeName);
        if (format == null) {
            throw new PropNodePersistenceException("unsupported type: " + typeName);
        }
        return format;
    }
}
