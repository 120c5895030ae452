/*
 * Describes an index on a recordset: a name, an ordered non-empty list of field specs, a unique
 * flag and the structures that back it. The full constructor enforces the rules every instance
 * keeps: no null arguments, at least one field and one index type, and hashing only when unique. A
 * unique index with no types given gets both SORTED and HASHED, and a non-unique one gets only
 * SORTED. The factory methods turn plain field names into direct specs that share one direction.
 * Instances are never modified; withIndexName returns a new one.
 */
package com.melritix.commons.recordset.index;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public final class IndexDef implements Serializable {
    /**
     * Sorted is the only type allowed without uniqueness.
     */
    private static final ImmutableSet<IndexType> DEFAULT_NON_UNIQUE_INDEX_TYPE = CollectionUtils.toImmutableSet(
            new IndexType[]{IndexType.SORTED});
    /**
     * Unique indexes get both structures by default.
     */
    private static final ImmutableSet<IndexType> DEFAULT_UNIQUE_INDEX_TYPE = CollectionUtils.toImmutableSet(
            new IndexType[]{IndexType.SORTED, IndexType.HASHED});

    private final String indexName;
    private final ImmutableList<IndexedFieldSpec> fields;
    private final boolean unique;
    private final ImmutableSet<IndexType> indexTypes;
    
    public IndexDef(String indexName, List<IndexedFieldSpec> fields, boolean unique) {
        // Picks the default type set from the unique flag, then runs the full validation.
        this(indexName, fields, unique, unique? DEFAULT_UNIQUE_INDEX_TYPE : DEFAULT_NON_UNIQUE_INDEX_TYPE);
    }

    public IndexDef(String indexName, List<IndexedFieldSpec> fields, boolean unique, Set<IndexType> indexTypes) {
        ValidationUtils.checkNull(indexName);
        ValidationUtils.checkNull(fields);
        ValidationUtils.checkNull(indexTypes);

        if (fields.isEmpty()) {
            throw new IllegalArgumentException("index must have at least one field");
        }

        if (indexTypes.isEmpty()) {
            throw new IllegalArgumentException("index must have at least one index type");
        }

        // For example, unique=false with {SORTED, HASHED} is refused, while unique=true with
        // {HASHED} alone is accepted.
        if (!unique && (indexTypes.contains(IndexType.HASHED))) {
            throw new IllegalArgumentException("hashed index type is not suported for a non-unique index");
        }

        this.indexName = indexName;
        this.fields = CollectionUtils.toImmutableList(fields);
        this.indexTypes = CollectionUtils.toImmutableSet(indexTypes);
        this.unique = unique;
    }

    /**
     * For example, ("byName", ["last", "first"], true) yields two ascending direct specs backed by
     * SORTED and HASHED.
     */
    public static IndexDef createAscendingIndex(String indexName, List<String> fieldNames, boolean unique) {
        return createAscendingIndex(
            indexName,
            fieldNames,
            unique,
            unique? DEFAULT_UNIQUE_INDEX_TYPE : DEFAULT_NON_UNIQUE_INDEX_TYPE);
    }
    
    public static IndexDef createAscendingIndex(String indexName, List<String> fieldNames, boolean unique, 
            Set<IndexType> indexTypes) {
        ValidationUtils.checkNull(indexName);
        ValidationUtils.checkNull(fieldNames);
        ValidationUtils.checkNull(indexTypes);
        // Each name becomes an ascending DirectIndexedFieldSpec, so every field shares one
        // direction.
        return new IndexDef(indexName, fieldNames.stream()
                .map(fieldName -> new DirectIndexedFieldSpec(fieldName, false))
                .collect(ImmutableCollectors.toImmutableList()), unique, indexTypes);
    } 

    public static IndexDef createDescendingIndex(String indexName, List<String> fieldNames, boolean unique) {
        return createDescendingIndex(
            indexName,
            fieldNames,
            unique,
            unique? DEFAULT_UNIQUE_INDEX_TYPE : DEFAULT_NON_UNIQUE_INDEX_TYPE);
    }

    public static IndexDef createDescendingIndex(String indexName, List<String> fieldNames, boolean unique, 
            Set<IndexType> indexTypes) {
        ValidationUtils.checkNull(indexName);
        ValidationUtils.checkNull(fieldNames);
        ValidationUtils.checkNull(indexTypes);
        // Like the ascending variant but with every spec descending; mixed directions need the
        // constructor with specs built through IndexedFieldSpec.field.
        return new IndexDef(indexName, fieldNames.stream()
                .map(fieldName -> new DirectIndexedFieldSpec(fieldName, true))
                .collect(ImmutableCollectors.toImmutableList()), unique, indexTypes);
    } 
    
    public String getIndexName() {
        return indexName;
    }
    
    public IndexDef withIndexName(String indexName) {
        ValidationUtils.checkNull(indexName);
        // Keeps fields, uniqueness and types, and the constructor checks them again.
        return new IndexDef(indexName, fields, unique, indexTypes);
    }

    public ImmutableList<IndexedFieldSpec> getFields() {
        return fields;
    }

    public boolean containsField(String fieldName) {
        ValidationUtils.checkNull(fieldName);
        // Matches a name among any spec's source fields, so a derived spec that reads the field
        // counts as well as a direct one.
        return fields.stream().anyMatch(pair -> pair.getSourceFieldNames().contains(fieldName));
    }
    
    public boolean isUnique() {
        return unique;
    }

    public Set<IndexType> getIndexTypes() {
        return indexTypes;
    }

    public boolean isSorted() {
        return indexTypes.contains(IndexType.SORTED);
    }

    public boolean isHashed() {
        return indexTypes.contains(IndexType.HASHED);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        
        if (! (o instanceof IndexDef))
            return false;
        
        IndexDef id = (IndexDef) o;
        
        // Compares all four components, so two definitions that differ only in name are unequal.
        return unique == id.unique
            && indexName.equals(id.indexName)
            && fields.equals(id.fields)
            && indexTypes.equals(id.indexTypes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(indexName, fields, unique, indexTypes);
    }
    
    @Override
    public String toString() {
        return "IndexDef[" +
            "indexName=" + indexName +
            ",fields=" + fields +
            ",unique=" + unique +
            ",indexTypes=" + indexTypes +
        "]";
    }
}
