/*
 * Keeps, in two ConcurrentHashMaps, a catalog of named data types and a catalog of aggregation
 * functions keyed by function name plus element type name. The constructor preloads the boxed
 * primitive types and string, then min, max, sum, count, first and last functions over them.
 * Registration goes through putIfAbsent, so the first entry for a key stays and a second attempt
 * throws a Duplicate exception. Lookups throw NotFound exceptions rather than returning null. Each
 * function folds values pairwise: its first argument is the value folded so far, its second the
 * next element, and it returns the new folded value.
 */
package com.melritix.commons.recordset.impl;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.comparator.ComparableComparator;
import com.melritix.commons.recordset.ex.AggFunctionNotFoundException;
import com.melritix.commons.recordset.ex.DataTypeNotFoundException;
import com.melritix.commons.recordset.ex.DuplicateAggFunctionException;
import com.melritix.commons.recordset.ex.DuplicateDataTypeException;
import com.melritix.commons.recordset.ex.RecordsetException;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.BiFunction;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
final class ProviderRegistry {
    /**
     * Maps a type name to its DataType. Nothing here removes entries, so a name keeps its first
     * registration for the registry's lifetime.
     */
    private final ConcurrentMap<String, DataType<?>> dataTypeMap;
    /**
     * The key is the pair (function name, element type name) and leaves the result type out. Each
     * name and element type therefore allows only one function.
     */
    private final ConcurrentMap<ImmutablePair<String, String>, AggFunction<?, ?>> aggFunctionMap;

    public ProviderRegistry() {
        this.dataTypeMap = new ConcurrentHashMap<>();
        this.aggFunctionMap = new ConcurrentHashMap<>();
        // The data types must be registered first, because addAggregationFunction looks up both of
        // a function's type names and throws DataTypeNotFoundException for an unknown one.
        this.addBuiltInDataTypes();
        this.addBuiltInAggFunctions();
    }

    /**
     * Each built-in type goes through the Comparable overload of addDataType, so it is ordered by
     * a ComparableComparator.
     */
    private void addBuiltInDataTypes() {
        this.addDataType("byte", Byte.class);
        this.addDataType("short", Short.class);
        this.addDataType("int", Integer.class);
        this.addDataType("long", Long.class);
        this.addDataType("char", Character.class);
        this.addDataType("float", Float.class);
        this.addDataType("double", Double.class);
        this.addDataType("boolean", Boolean.class);
        this.addDataType("string", String.class);
    }

    /**
     * Every lambda below treats a null folded value as the starting state, and most also skip null
     * elements. String gets count, first and last but no min, max or sum, and char and boolean get
     * no sum.
     */
    private void addBuiltInAggFunctions() {
        // arithmetic: min.byte byte -> byte resultNullable
        // arithmetic: min.short short -> short resultNullable
        // arithmetic: min.int int -> int resultNullable
        // arithmetic: min.long long -> long resultNullable
        // arithmetic: min.char char -> char resultNullable
        // arithmetic: min.float float -> float resultNullable
        // arithmetic: min.double double -> double resultNullable
        // arithmetic: min.boolean boolean -> boolean resultNullable
        this.addAggregationFunction("min", "byte", Byte.class, true, (a, e) -> {
            // Both nulls are checked before comparing because the comparison unboxes its operands.
            // As a result, nulls are skipped: min over null, 4, null, 2 goes null, 4, 4, 2.
            if (a == null) return e; else if (e == null) return a;
            return (a < e ? a : e);
        });
        this.addAggregationFunction("min", "short", Short.class, true, (a, e) -> {
            if (a == null) return e; else if (e == null) return a;
            return (a < e ? a : e);
        });
        this.addAggregationFunction("min", "int", Integer.class, true, (a, e) -> {
            if (a == null) return e; else if (e == null) return a;
            return (a < e ? a : e);
        });
        this.addAggregationFunction("min", "long", Long.class, true, (a, e) -> {
            if (a == null) return e; else if (e == null) return a;
            return (a < e ? a : e);
        });
        this.addAggregationFunction("min", "char", Character.class, true, (a, e) -> {
            if (a == null) return e; else if (e == null) return a;
            return (a < e ? a : e);
        });
        this.addAggregationFunction("min", "float", Float.class, true, (a, e) -> {
            if (a == null) return e; else if (e == null) return a;
            return (a < e ? a : e);
        });
        this.addAggregationFunction("min", "double", Double.class, true, (a, e) -> {
            if (a == null) return e; else if (e == null) return a;
            return (a < e ? a : e);
        });
        // For booleans, false counts as the smaller value, so min is logical AND: true then false
        // gives false.
        this.addAggregationFunction("min", "boolean", Boolean.class, true, (a, e) -> {
            if (a == null) return e; else if (e == null) return a;
            return (a && e);
        });
        // arithmetic: max.byte byte -> byte resultNullable
        // arithmetic: max.short short -> short resultNullable
        // arithmetic: max.int int -> int resultNullable
        // arithmetic: max.long long -> long resultNullable
        // arithmetic: max.char char -> char resultNullable
        // arithmetic: max.float float -> float resultNullable
        // arithmetic: max.double double -> double resultNullable
        // arithmetic: max.boolean boolean -> boolean resultNullable
        this.addAggregationFunction("max", "byte", Byte.class, true, (a, e) -> {
            // Same null handling as min with the comparison reversed; e.g. 3, null, 8 goes 3, 3,
            // 8.
            if (a == null) return e; else if (e == null) return a;
            return (a > e ? a : e);
        });
        this.addAggregationFunction("max", "short", Short.class, true, (a, e) -> {
            if (a == null) return e; else if (e == null) return a;
            return (a > e ? a : e);
        });
        this.addAggregationFunction("max", "int", Integer.class, true, (a, e) -> {
            if (a == null) return e; else if (e == null) return a;
            return (a > e ? a : e);
        });
        this.addAggregationFunction("max", "long", Long.class, true, (a, e) -> {
            if (a == null) return e; else if (e == null) return a;
            return (a > e ? a : e);
        });
        this.addAggregationFunction("max", "char", Character.class, true, (a, e) -> {
            if (a == null) return e; else if (e == null) return a;
            return (a > e ? a : e);
        });
        this.addAggregationFunction("max", "float", Float.class, true, (a, e) -> {
            if (a == null) return e; else if (e == null) return a;
            return (a > e ? a : e);
        });
        this.addAggregationFunction("max", "double", Double.class, true, (a, e) -> {
            if (a == null) return e; else if (e == null) return a;
            return (a > e ? a : e);
        });
        // Boolean max is logical OR, so it becomes true once any non-null element is true.
        this.addAggregationFunction("max", "boolean", Boolean.class, true, (a, e) -> {
            if (a == null) return e; else if (e == null) return a;
            return (a || e);
        });
        // Byte, short and int sums fold into a long. The first non-null element is widened by
        // longValue, and later ones are added as primitives, so bytes 100 and 100 sum to 200L
        // instead of staying within the byte range.
        this.addAggregationFunction("sum", "byte", "long", Byte.class, Long.class, true, (a, e) -> {
            // With a null folded value and a null element, longValue passes the null through, so
            // leading nulls keep the sum null until the first value arrives.
            if (a == null) return longValue(e); else if (e == null) return a;
            return a + e.byteValue();
        });
        this.addAggregationFunction("sum", "short", "long", Short.class, Long.class, true, (a, e) -> {
            if (a == null) return longValue(e); else if (e == null) return a;
            return a + e.shortValue();
        });
        this.addAggregationFunction("sum", "int", "long", Integer.class, Long.class, true, (a, e) -> {
            if (a == null) return longValue(e); else if (e == null) return a;
            return a + e.intValue();
        });
        // Long, float and double sums keep their own type as the result, so the element is added
        // without widening.
        this.addAggregationFunction("sum", "long", Long.class, true, (a, e) -> {
            if (a == null) return e; else if (e == null) return a;
            return a + e.longValue();
        });
        this.addAggregationFunction("sum", "float", Float.class, true, (a, e) -> {
            if (a == null) return e; else if (e == null) return a;
            return a + e.floatValue();
        });
        this.addAggregationFunction("sum", "double", Double.class, true, (a, e) -> {
            if (a == null) return e; else if (e == null) return a;
            return a + e.doubleValue();
        });
        // Counts start from 0L and add one per non-null element, so 7, null, 9 counts 2, and even
        // all-null input gives 0L. That is why every count is registered with resultNullable
        // false.
        this.addAggregationFunction("count", "byte", "long", Byte.class, Long.class, false, (a, e) ->
            (a == null ? 0L : a) + (e == null ? 0 : 1)
        );
        this.addAggregationFunction("count", "short", "long", Short.class, Long.class, false, (a, e) ->
            (a == null ? 0L : a) + (e == null ? 0 : 1)
        );
        this.addAggregationFunction("count", "int", "long", Integer.class, Long.class, false, (a, e) ->
            (a == null ? 0L : a) + (e == null ? 0 : 1)
        );
        this.addAggregationFunction("count", "long", "long", Long.class, Long.class, false, (a, e) ->
            (a == null ? 0L : a) + (e == null ? 0 : 1)
        );
        this.addAggregationFunction("count", "char", "long", Character.class, Long.class, false, (a, e) ->
            (a == null ? 0L : a) + (e == null ? 0 : 1)
        );
        this.addAggregationFunction("count", "float", "long", Float.class, Long.class, false, (a, e) ->
            (a == null ? 0L : a) + (e == null ? 0 : 1)
        );
        this.addAggregationFunction("count", "double", "long", Double.class, Long.class, false, (a, e) ->
            (a == null ? 0L : a) + (e == null ? 0 : 1)
        );
        this.addAggregationFunction("count", "boolean", "long", Boolean.class, Long.class, false, (a, e) ->
            (a == null ? 0L : a) + (e == null ? 0 : 1)
        );
        this.addAggregationFunction("count", "string", "long", String.class, Long.class, false, (a, e) ->
            (a == null ? 0L : a) + (e == null ? 0 : 1)
        );
        // First keeps the earliest non-null element: once the folded value is set it is returned
        // unchanged, so null, 5, 6 goes null, 5, 5.
        this.addAggregationFunction("first", "byte", Byte.class, true, (a, e) -> (a != null ? a : e));
        this.addAggregationFunction("first", "short", Short.class, true, (a, e) -> (a != null ? a : e));
        this.addAggregationFunction("first", "int", Integer.class, true, (a, e) -> (a != null ? a : e));
        this.addAggregationFunction("first", "long", Long.class, true, (a, e) -> (a != null ? a : e));
        this.addAggregationFunction("first", "char", Character.class, true, (a, e) -> (a != null ? a : e));
        this.addAggregationFunction("first", "float", Float.class, true, (a, e) -> (a != null ? a : e));
        this.addAggregationFunction("first", "double", Double.class, true, (a, e) -> (a != null ? a : e));
        this.addAggregationFunction("first", "boolean", Boolean.class, true, (a, e) -> (a != null ? a : e));
        this.addAggregationFunction("first", "string", String.class, true, (a, e) -> (a != null ? a : e));
        // Last replaces the folded value with every non-null element and ignores nulls, so 5, 6,
        // null ends at 6.
        this.addAggregationFunction("last", "byte", Byte.class, true, (a, e) -> (e != null ? e : a));
        this.addAggregationFunction("last", "short", Short.class, true, (a, e) -> (e != null ? e : a));
        this.addAggregationFunction("last", "int", Integer.class, true, (a, e) -> (e != null ? e : a));
        this.addAggregationFunction("last", "long", Long.class, true, (a, e) -> (e != null ? e : a));
        this.addAggregationFunction("last", "char", Character.class, true, (a, e) -> (e != null ? e : a));
        this.addAggregationFunction("last", "float", Float.class, true, (a, e) -> (e != null ? e : a));
        this.addAggregationFunction("last", "double", Double.class, true, (a, e) -> (e != null ? e : a));
        this.addAggregationFunction("last", "boolean", Boolean.class, true, (a, e) -> (e != null ? e : a));
        this.addAggregationFunction("last", "string", String.class, true, (a, e) -> (e != null ? e : a));
    }

    /**
     * These overloads widen a boxed value to Long and map null to null; the byte, short and int
     * sums use them to seed their long total.
     */
    private static Long longValue(final Byte b)    { return (b != null ? b.longValue() : null); }
    private static Long longValue(final Short b)   { return (b != null ? b.longValue() : null); }
    private static Long longValue(final Integer b) { return (b != null ? b.longValue() : null); }

    /**
     * Delegates to the general overload, supplying a ComparableComparator for T.
     */
    public <T extends Comparable<T>&Serializable> void addDataType(final String dataTypeName, final Class<T> clazz) throws DuplicateDataTypeException {
        this.addDataType(dataTypeName, clazz, new ComparableComparator<T>());
    }

    /**
     * The name is checked by RecordsetImplUtils before registration. If the name is already taken,
     * the existing type is kept and DuplicateDataTypeException is thrown, even when the class is
     * the same.
     */
    public <T extends Serializable> void addDataType(final String dataTypeName, final Class<T> clazz, final Comparator<T> comparator) {
        ValidationUtils.checkNull(dataTypeName);
        ValidationUtils.checkNull(clazz);
        ValidationUtils.checkNull(comparator);
        RecordsetImplUtils.validateDataTypeName(dataTypeName);

        final DataType<T> dataType = new DataType<>(dataTypeName, clazz, comparator);
        final DataType<?> existingDataType = this.dataTypeMap.putIfAbsent(dataTypeName, dataType);
        if (existingDataType != null) {
            throw new DuplicateDataTypeException("a data type already exists with name: " + dataTypeName);
        }
    }

    /**
     * An unknown name throws DataTypeNotFoundException instead of returning null.
     */
    public DataType<?> getDataType(final String dataTypeName) throws DataTypeNotFoundException {
        ValidationUtils.checkNull(dataTypeName);

        final DataType<?> dataType = this.dataTypeMap.get(dataTypeName);
        if (dataType != null) {
            return dataType;
        } else {
            throw new DataTypeNotFoundException("no such data type: " + dataTypeName);
        }
    }

    /**
     * Shorthand for a function whose elements and result share one data type, the form min, max,
     * first, last and the long, float and double sums use.
     */
    public <A> void addAggregationFunction(final String functionName, final String dataType, final Class<A> clazz, final boolean resultNullable, final BiFunction<A,A,A> function)
            throws DuplicateAggFunctionException {
        this.addAggregationFunction(functionName, dataType, dataType, clazz, clazz, resultNullable, function);
    }

    public <E,A> void addAggregationFunction(final String functionName, final String elementDataType, final String aggregatedDataType, final Class<E> elementClass, final Class<A> aggregatedClass, final boolean resultNullable, final BiFunction<A,E,A> function)
            throws DuplicateAggFunctionException, DataTypeNotFoundException, RecordsetException {
        ValidationUtils.checkNull(functionName);
        ValidationUtils.checkNull(elementDataType);
        ValidationUtils.checkNull(aggregatedDataType);
        ValidationUtils.checkNull(elementClass);
        ValidationUtils.checkNull(aggregatedClass);
        ValidationUtils.checkNull(function);
        // Name validation runs before any type lookup, so a malformed function name fails before
        // the class checks.
        RecordsetImplUtils.validateAggregationFunctionName(functionName);

        // Both type names must already be registered and map to exactly the given classes. E.g.
        // sum over byte passes "byte" with Byte.class and "long" with Long.class; pairing "long"
        // with Integer.class would throw RecordsetException. An unknown name escapes as
        // DataTypeNotFoundException from getDataType.
        if (!this.getDataType(elementDataType).getClazz().equals(elementClass)) {
            throw new RecordsetException("elementDataType's class does not match elementClass");
        } else if (!this.getDataType(aggregatedDataType).getClazz().equals(aggregatedClass)) {
            throw new RecordsetException("aggregatedDataType's class does not match aggregatedClass");
        }

        final AggFunction<E,A> aggFunction = new AggFunction<>(functionName, elementDataType, aggregatedDataType, elementClass, aggregatedClass, function, resultNullable);
        // The insert is atomic, so when two callers register the same name and element type,
        // exactly one succeeds and the other gets DuplicateAggFunctionException.
        final AggFunction<?,?> existingFunction = this.aggFunctionMap.putIfAbsent(new ImmutablePair<>(functionName, elementDataType), aggFunction);
        if (existingFunction != null) {
            throw new DuplicateAggFunctionException(String.format("an aggregation function already exists with name/type: %s(%s)", functionName, elementDataType));
        }
    }

    /**
     * The lookup must use the element type name exactly as registered; an absent pair throws
     * AggFunctionNotFoundException.
     */
    public AggFunction<?,?> getAggregationFunction(final String functionName, final String elementDataType) throws AggFunctionNotFoundException {
        ValidationUtils.checkNull(functionName);
        ValidationUtils.checkNull(elementDataType);

        final AggFunction<?,?> aggFunction = this.aggFunctionMap.get(new ImmutablePair<>(functionName, elementDataType));
        if (aggFunction != null) {
            return aggFunction;
        } else {
            throw new AggFunctionNotFoundException(String.format("no such aggregation function: %s(%s)", functionName, elementDataType));
        }
    }
}
