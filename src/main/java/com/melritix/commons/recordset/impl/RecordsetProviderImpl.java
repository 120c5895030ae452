/*
 * Creates empty recordsets and keeps the named data types and aggregation functions that
 * recordsets can use. Every registration and lookup method forwards straight to one
 * ProviderRegistry, held by the single INSTANCE that is created when the class loads. Types and
 * functions added through getInstance() are therefore seen by every later lookup through it.
 * createRecordset builds a new RecordsetImpl on each call.
 */
package com.melritix.commons.recordset.impl;

import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.recordset.ex.AggFunctionNotFoundException;
import com.melritix.commons.recordset.ex.DataTypeNotFoundException;
import com.melritix.commons.recordset.ex.DuplicateAggFunctionException;
import com.melritix.commons.recordset.ex.DuplicateDataTypeException;

import java.io.Serializable;
import java.util.Comparator;
import java.util.function.BiFunction;

public final class RecordsetProviderImpl implements RecordsetProvider {

    /**
     * Built when the class is initialised; the private constructor is called only here, so
     * getInstance always returns this object.
     */
    private static final RecordsetProviderImpl INSTANCE = new RecordsetProviderImpl();
    /**
     * Shared store for all registrations; the checked exceptions declared on the add and get
     * methods can only come from these registry calls.
     */
    private final ProviderRegistry registry = new ProviderRegistry();
    
    private RecordsetProviderImpl() {}

    @Override
    public Recordset createRecordset() {
        return new RecordsetImpl();
    }

    /**
     * Natural-ordering variant: T must be comparable to itself, so no comparator is passed on.
     */
    @Override
    public <T extends Comparable<T> & Serializable> void addDataType(String dataTypeName, 
            Class<T> clazz) throws DuplicateDataTypeException {
        registry.addDataType(dataTypeName, clazz);
    }

    /**
     * For types with no natural order; the given comparator supplies the ordering.
     */
    @Override
    public <T extends Serializable> void addDataType(String dataTypeName, Class<T> clazz, 
            Comparator<T> comparator) throws DuplicateDataTypeException {
        registry.addDataType(dataTypeName, clazz, comparator);
    }

    /**
     * Lookup counterpart of addDataType, failing with DataTypeNotFoundException for a name the
     * registry does not hold.
     */
    public DataType<?> getDataType(String dataTypeName) 
            throws DataTypeNotFoundException {
        return registry.getDataType(dataTypeName);
    }

    /**
     * Single-type form: element and accumulated value share type A, so the function folds (A, A)
     * into A.
     */
    @Override
    public <A> void addAggregationFunction(String functionName, String dataType, 
            Class<A> clazz, boolean nullable, BiFunction<A, A, A> function) throws DuplicateAggFunctionException {

        registry.addAggregationFunction(functionName, dataType, clazz, nullable, function);
    }
    
    /**
     * Two-type form: the function folds an element of type E into an accumulator of type A, and
     * each side has its own data type name and class.
     */
    @Override
    public <E, A> void addAggregationFunction(String functionName,
            String elementDataType, String aggregatedDataType, Class<E> elementClass, Class<A> aggregatedClass, 
            boolean nullable, BiFunction<A, E, A> function) throws DuplicateAggFunctionException {
        
        registry.addAggregationFunction(functionName, elementDataType, aggregatedDataType, elementClass, 
                aggregatedClass, nullable, function);

    }

    /**
     * Looks up by function name together with the element data type name.
     */
    @Override
    public AggFunction<?, ?> getAggregationFunction(String functionName, 
            String elementDataType) throws AggFunctionNotFoundException {
        return registry.getAggregationFunction(functionName, elementDataType);
    }
    
    public static RecordsetProviderImpl getInstance() {
        return INSTANCE;
    }
}
