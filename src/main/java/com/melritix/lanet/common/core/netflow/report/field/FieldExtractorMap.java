package com.melritix.lanet.common.core.netflow.report.field;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.extractor.PortableExtractor;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

/**
 * Holds a collection of {@link FieldDefId} and their {@link com.melritix.lanet.commons.core.tech.flow.extractor.Extractor extractor}.
 * <p>This class <strong>is not thread safe</strong>.</p>
 */
@NotThreadSafe
public final class FieldExtractorMap {

    /**
     * Keys match through FieldDefId equality, so lookups can use a freshly built key. Values are
     * stored untyped. put ties the extractor's type parameters to the key's, and that is what the
     * unchecked casts in the getters rely on.
     */
    private final Map<FieldDefId<?, ?>, Extractor<?, ?>> map = new HashMap<>();


    /**
     * Creates an empty instance.
     */
    public FieldExtractorMap() {}

    /**
     * Copy constructor.
     * @param map source map, not null.
     */
    public FieldExtractorMap(FieldExtractorMap map) {
        ValidationUtils.checkNull(map);
        // This is a shallow copy: the keys and extractors are shared, and only the HashMap is new.
        this.map.putAll(map.map);
    }

    /**
     * Links a particular field definition ID with it's extractor.
     * <p>Overwrites any existing mapping.</p>
     * @param fieldDefId the {@link com.melritix.lanet.common.core.netflow.report.field.FieldDefId FieldDefId}, not null.
     * @param extractor the extractor, not null.
     * @param <S> extractor source type.
     * @param <V> extractor value type.
     */
    public <S, V> void put(FieldDefId<S, V> fieldDefId, Extractor<S, V> extractor) {
        ValidationUtils.checkNull(fieldDefId);
        ValidationUtils.checkNull(extractor);
        map.put(fieldDefId, extractor);
    }

    /**
     * Returns the extractor for the corresponding field definition ID.
     * @param fieldDefId the field definition ID it is associated with, not null.
     * @param <S> extractor source type.
     * @param <V> extractor value type.
     * @return the field extractor.
     * @throws NoSuchObjectException if there is no matching extractor for that field definition ID.
     */
    @SuppressWarnings("unchecked")
    public <S, V> Extractor<S, V> get(FieldDefId<S, V> fieldDefId) throws NoSuchObjectException {

        // An absent key ends in NoSuchObjectException, never in a null return.
        Extractor<S, V> extractor = (Extractor<S, V>) map.get(fieldDefId);
        if (extractor == null) {
            throw new NoSuchObjectException("no extractor for definition: " + fieldDefId);
        }

        return extractor;
    }

    /**
     * Returns the extractor for the corresponding field definition ID.
     *
     * @param fieldDefId the field definition ID it is associated with, not null.
     * @param <S> extractor source type.
     * @param <V> extractor value type.
     * @return the field extractor, null if none.
     */
    @SuppressWarnings("unchecked")
    public <S, V> Extractor<S, V> getOrNull(FieldDefId<S, V> fieldDefId) {
        return (Extractor<S, V>) map.get(fieldDefId);
    }

    /**
     * Returns the extractor from the {@link FieldDefId}s built out of the provided field definition and scope.
     * @param definition the field extractor definition, not null.
     * @param scope the scope, not null.
     * @param <S> extractor source type.
     * @param <V> extractor value type.
     * @return the field extractor.
     * @throws NoSuchObjectException if there is no matching extractor for a field definition ID derived for that definition at provided scope.
     */
    public <S, V> Extractor<S, V> get(FieldExtractorDefinition<S, V> definition, FieldExtractorScope scope) throws NoSuchObjectException {
        // This builds a throwaway key. It matches a stored one by equals, so callers need not keep
        // FieldDefId instances.
        FieldDefId<S, V> fieldDefId = new FieldDefId<>(definition, scope);
        return get(fieldDefId);
    }

    /**
     * Returns the extractor from the {@link FieldDefId}s built out of the provided field definition and scope.
     *
     * @param definition the field extractor definition, not null.
     * @param scope the scope, not null.
     * @param <S> extractor source type.
     * @param <V> extractor value type.
     * @return the field extractor, null if none.
     */
    public <S, V> Extractor<S, V> getOrNull(FieldExtractorDefinition<S, V> definition, FieldExtractorScope scope) throws NoSuchObjectException {
        // Unlike get, absence returns null instead of throwing.
        FieldDefId<S, V> fieldDefId = new FieldDefId<>(definition, scope);
        return getOrNull(fieldDefId);
    }

    /**
     * Returns the portable extractor from the {@link FieldDefId}s built out of the provided portable field definition and scope.
     *
     * @param definition the field extractor definition, not null.
     * @param scope the scope, not null.
     * @param <S> extractor source type.
     * @param <V> extractor value type.
     * @return the field extractor.
     * @throws NoSuchObjectException if there is no matching extractor for a field definition ID derived for that definition at provided scope.
     */
    public <S, V> PortableExtractor<S, V> getPortable(PortableFieldExtractorDefinition<S, V> definition, FieldExtractorScope scope) throws NoSuchObjectException {
        FieldDefId<S, V> fieldDefId = new FieldDefId<>(definition, scope);

        // This cast is checked at run time against PortableExtractor. A non-portable extractor
        // stored under this key throws ClassCastException here, not NoSuchObjectException.
        @SuppressWarnings("unchecked")
        PortableExtractor<S, V> extractor = (PortableExtractor<S, V>) get(fieldDefId);
        return extractor;
    }

    /**
     * Returns the portable extractor from the {@link FieldDefId}s built out of the provided portable field definition and scope.
     * @param definition the field extractor definition, not null.
     * @param scope the scope, not null.
     * @param <S> extractor source type.
     * @param <V> extractor value type.
     * @return the field extractor, null if none.
     */
    public <S, V> PortableExtractor<S, V> getPortableOrNull(PortableFieldExtractorDefinition<S, V> definition, FieldExtractorScope scope) throws NoSuchObjectException {
        FieldDefId<S, V> fieldDefId = new FieldDefId<>(definition, scope);

        @SuppressWarnings("unchecked")
        PortableExtractor<S, V> extractor = (PortableExtractor<S, V>) getOrNull(fieldDefId);
        return extractor;
    }
}
