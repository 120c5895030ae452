package com.melritix.commons.recordset.impl;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.recordset.ex.AmbiguousFieldException;
import com.melritix.commons.recordset.ex.FieldNotFoundException;
import com.melritix.commons.recordset.ex.InvalidSymbolException;
import com.melritix.commons.recordset.index.DerivedIndexedFieldSpec;
import com.melritix.commons.recordset.index.DirectIndexedFieldSpec;
import com.melritix.commons.recordset.index.IndexedFieldSpec;
import com.melritix.commons.recordset.query.impl.RecordsetWithAlias;
import com.melritix.commons.util.ValidationUtils;

import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Functions shared by the various elements that constitute the public recordset API.
 */
public final class RecordsetImplUtils {

    /**
     * A symbol is one ASCII letter followed by ASCII letters, digits or underscores. Example:
     * "bytes_2" is valid, while "2x", "_x", "a-b" and "" are not.
     */
    private static final Pattern VALID_SYMBOL_PATTERN = Pattern.compile("\\p{Alpha}[\\p{Alpha}\\p{Digit}_]*");

    /**
     * Constructor. This class does not require instantiation.
     */
    private RecordsetImplUtils() {
        // empty
    }

    /**
     * Validates a data type name.
     * 
     * @param s is the candidate symbol
     * @throws InvalidSymbolException {@code s} is not a valid symbol nor null
     */
    public static void validateDataTypeName(String s) throws InvalidSymbolException {
        validateSymbol("data type name", s);
    }

    /**
     * Validates an aggregation function name.
     * 
     * @param s is the candidate symbol
     * @throws InvalidSymbolException {@code s} is not a valid symbol nor null
     */
    public static void validateAggregationFunctionName(String s) throws InvalidSymbolException {
        validateSymbol("aggregation function name", s);
    }

    /**
     * Validates a recordset name.
     * 
     * @param s is the candidate symbol
     * @throws InvalidSymbolException {@code s} is not a valid symbol nor null
     */
    public static void validateRecordsetName(String s) throws InvalidSymbolException {
        validateSymbol("recordset", s);
    }

    /**
     * Validates a field name.
     * 
     * @param s is the candidate symbol
     * @throws InvalidSymbolException {@code s} is not a valid symbol nor null
     */
    public static void validateFieldName(String s) throws InvalidSymbolException {
        validateSymbol("field name", s);
    }

    /**
     * Validates whether a string is a valid symbol, based on a regular expression.
     * 
     * @param type is the type of the symbol being validated
     * @param s is the candidate symbol
     * @throws InvalidSymbolException {@code s} is not a valid symbol nor null
     */
    public static void validateSymbol(String type, String s) throws InvalidSymbolException {
        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(s);
        // matches() requires the whole string to fit the pattern, so "ab c" fails.
        if (!VALID_SYMBOL_PATTERN.matcher(s).matches()) {
            throw new InvalidSymbolException(String.format("invalid %s: \"%s\"", type, s));
        }
    }

    /**
     * Resolves a field name to a pair of a field name and the index of the source recordset in a list. 
     * Field references qualified with an alias are matched on both the alias and the field name, 
     * while unqualified field names are matched regardless of the recordset they apply to. 
     * The field name must be unique across the matching source recordsets.
     * 
     * @param sourceFieldName is the source field name to be resolved, possibly qualified with 
     *                        a source alias
     * @param recordsets is the sequence of recordsets being resolved on
     * @return the field name and the index of the source recordset in {@code recordsets}
     * @throws AmbiguousFieldException the field is ambiguous in the recordsets
     * @throws FieldNotFoundException there is no such field in the recordsets
     */
    public static ImmutablePair<String, Integer> resolveField(String sourceFieldName, List<RecordsetWithAlias> recordsets) {
        ValidationUtils.checkNull(sourceFieldName);
        ValidationUtils.checkNull(recordsets);

        // extract the source and field names from a qualified field name
        String recordsetAlias;
        String bareFieldName;
        if (sourceFieldName.contains(".")) {
            // The limit of -1 keeps trailing empty parts, so "a.b." splits into 3 parts and is
            // rejected instead of being read as "a.b".
            String[] split = sourceFieldName.split("\\.", -1);
            if (split.length != 2) {
                throw new FieldNotFoundException("no such field: " + sourceFieldName);
            }
            // Only the form alias.field is accepted. The alias part may be empty, as in ".b".
            recordsetAlias = split[0];
            bareFieldName = split[1];
        } else {
            recordsetAlias = null;
            bareFieldName = sourceFieldName;
        }

        // find the field name, which must exist, and the recordset index in a list
        ImmutablePair<String, Integer> match = null;
        for (int i = 0; i < recordsets.size(); ++i) {
            RecordsetWithAlias recordset = recordsets.get(i);
            // An unqualified name is tried against every recordset. A qualified one is tried only
            // against recordsets whose alias equals it.
            if (recordsetAlias == null || recordsetAlias.equals(recordset.getAlias())) {
                if (recordset.getRecordset().hasField(bareFieldName)) {
                    if (match != null) {
                        // A second match throws at once, including when two recordsets share the
                        // same alias.
                        throw new AmbiguousFieldException("ambiguous field reference: " + sourceFieldName);
                    }
                    // The returned name has no alias. The index identifies the recordset.
                    match = new ImmutablePair<>(bareFieldName, i);
                }
            }
        }

        // return the match if any
        if (match != null) {
            return match;
        }
        throw new FieldNotFoundException("no such field: " + sourceFieldName);
    }

    /**
     * Creates an IndexedField instance given a specification and a record structure.
     * 
     * @param spec is the indexed field specification
     * @param structure is the record structure where to fetch the spec's fields
     * @param provider is the provider of the fields' definitions
     * @return the indexed field
     * @throws FieldNotFoundException {@code spec} refers to a non-existent field
     */
    public static IndexedField makeIndexedField(IndexedFieldSpec spec, RecordStructure structure, RecordsetProviderImpl provider) throws FieldNotFoundException {
        ValidationUtils.checkNull(spec);
        ValidationUtils.checkNull(provider);

        InternalFieldReader reader;
        Comparator<?> comparator;
        // Any spec that is not direct is cast as derived, so any other IndexedFieldSpec subtype
        // fails with ClassCastException.
        if (spec instanceof DirectIndexedFieldSpec) { // field, no conversion
            String fieldName = ((DirectIndexedFieldSpec) spec).getFieldName();
            // An unknown field name throws FieldNotFoundException from the structure.
            Field field = structure.getField(fieldName);
            reader = new DirectInternalFieldReader(field.getAccessor());
            // Direct fields sort with their own data type's comparator. Derived fields use the
            // declared data type looked up from the provider.
            comparator = field.getDataType().getComparator();
        } else { // derived field, conversion from source fields
            DerivedIndexedFieldSpec derivedSpec = (DerivedIndexedFieldSpec) spec;
            List<StorageAccessor> accessors =
                    spec.getSourceFieldNames().stream()
                    .map(fieldName -> structure.getField(fieldName).getAccessor())
                    .collect(ImmutableCollectors.toImmutableList());
            // Source accessors follow the order of getSourceFieldNames, which is the order the
            // function receives the values in.
            reader = new DerivedInternalFieldReader(accessors, derivedSpec.getFunction());
            comparator = provider.getDataType(derivedSpec.getDataType()).getComparator();
        }
        return new IndexedField(reader, comparator, spec.isDescending());
    }

    /**
     * Generates a symbol that is not currently used.
     * 
     * @param baseName is the base name for generating the symbol
     * @param usedSymbols is the predicate testing already-used symbols
     * @return a symbol that {@code usedSymbols} will not recognize
     */
    public static String generateUnusedSymbol(String baseName, Predicate<String> usedSymbols) {
        ValidationUtils.checkNull(baseName);
        ValidationUtils.checkNull(usedSymbols);

        // short-circuit: base name is available
        if (!usedSymbols.test(baseName)) {
            return baseName;
        }

        // appends a suffix to the base name until a non-used name is found
        int suffix = 2;
        while (usedSymbols.test(baseName + suffix)) {
            ++suffix;
        }
        return baseName + suffix;
    }

    /**
     * Sets the value of a final field using the Java reflection API.
     * 
     * @param clazz is the class of the instance whose field's value is being set
     * @param instance is the instance whose field's value is being set
     * @param fieldName is the name of the field
     * @param value is the new value of the field
     * @throws Exception the final field has not been found or cannot be made accessible
     */
    public static <T> void setFinalField(Class<T> clazz, T instance, String fieldName, Object value) throws Exception {
        ValidationUtils.checkNull(clazz);
        ValidationUtils.checkNull(instance);
        ValidationUtils.checkNull(fieldName);
        // getDeclaredField finds only fields declared on clazz itself, not inherited ones. An
        // unknown name throws NoSuchFieldException.
        java.lang.reflect.Field indexedFieldsField = clazz.getDeclaredField(fieldName);
        indexedFieldsField.setAccessible(true);
        // For a non-static final field, Field.set succeeds only because setAccessible(true) was
        // called. Static final fields are still rejected.
        indexedFieldsField.set(instance, value);
    }
}
