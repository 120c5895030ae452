package com.melritix.commons.recordset;

import com.melritix.commons.recordset.ex.AggFunctionNotFoundException;
import com.melritix.commons.recordset.ex.DuplicateAggFunctionException;
import com.melritix.commons.recordset.ex.DuplicateDataTypeException;
import com.melritix.commons.recordset.impl.AggFunction;
import com.melritix.commons.recordset.impl.RecordsetProviderImpl;

import java.io.Serializable;
import java.util.Comparator;
import java.util.function.BiFunction;

import net.jcip.annotations.ThreadSafe;

/**
 * A provider of {@link Recordset} instances, data types and aggregation functions.
 * <p>
 * A data type is a {@link String} label bound to a Java class and, for types that are not {@link Comparable}, a {@link Comparator}.
 * </p>
 * <p>
 * The {@code RecordsetProvider} can be used to define aggregation functions that can then be used in
 * {@link Recordset.AggregatingRecordsetAppenderBuilder#aggField} methods. See {@link AggFunction}.
 * </p>
 * <p>
 * The {@code RecordsetProvider} is <em>thread safe</em>.
 * </p>
 * 
 * @see Recordset
 */
@ThreadSafe
public interface RecordsetProvider {

  /**
   * Creates a new, empty {@link Recordset}.
   * 
   * @return the new recordset
   */
  public Recordset createRecordset();
  
  /**
   * Adds a data type definition to this provider for a new data type that is compatible with normal sort ordering (<em>i.e.</em> {@link Comparable}).
   * 
   * @param dataTypeName the name for the type being defined
   * @param type the class of the data type
   * @throws DuplicateDataTypeException if the specified type definition cannot be used
   * @see #addDataType(String, Class, Comparator)
   */
  public <T extends Comparable<T> & Serializable> void addDataType(String dataTypeName, Class<T> type) throws DuplicateDataTypeException;
  
  /**
   * Adds a data type definition to this provider for a new data type ordered by the specified {@link Comparator}.
   * 
   * @param dataTypeName the name for the type being defined
   * @param type the class of the data type
   * @param comparator the comparator for the data type
   * @throws DuplicateDataTypeException if the specified type definition cannot be used
   * @see #addDataType(String, Class)
   */
  public <T extends Serializable> void addDataType(String dataTypeName, Class<T> type, Comparator<T> comparator) throws DuplicateDataTypeException;

  /**
   * Defines a new aggregation function (see {@link AggFunction}) for an existing data type.
   * 
   * @param functionName the name of the function to create as named in the caller API
   * @param dataType the dataType referenced in the aggregation function
   * @param accumClass the class type for the accumulator in the aggregation function
   * @param nullSafe whether or not the aggregation function is null safe
   * @param accumulate the reduction function used when aggregating records
   * @throws DuplicateAggFunctionException if the specified aggregation function is already defined 
   * @see Recordset.AggregatingRecordsetAppenderBuilder#aggField(String, String)
   * @see Recordset.AggregatingRecordsetAppenderBuilder#aggField(String, String, String)
   * @see #addAggregationFunction(String, String, String, Class, Class, boolean, BiFunction)
   * @see AggFunction
   */
  public <A> void addAggregationFunction(String functionName, String dataType, Class<A> accumClass, boolean nullSafe, BiFunction<A, A, A> accumulate) throws DuplicateAggFunctionException;

  /**
   * Defines a new aggregation function (see {@link AggFunction}) for an existing data type, with a separate input data type.
   * 
   * @param functionName the name of the function to create as named in the caller API
   * @param dataType the dataType referenced in the aggregation function
   * @param inputDataType the input data type of the aggregation function
   * @param inputClass the class type for the input values
   * @param accumClass the class type for the accumulator in the aggregation function
   * @param nullSafe whether or not the aggregation function is null safe
   * @param accumulate the reduction function used when aggregating records
   * @throws DuplicateAggFunctionException if the specified aggregation function is already defined 
   * @see Recordset.AggregatingRecordsetAppenderBuilder#aggField(String, String)
   * @see Recordset.AggregatingRecordsetAppenderBuilder#aggField(String, String, String)
   * @see #addAggregationFunction(String, String, Class, boolean, BiFunction)
   * @see AggFunction
   */
  public <E, A> void addAggregationFunction(String functionName, String dataType, String inputDataType, Class<E> inputClass, Class<A> accumClass, boolean nullSafe, BiFunction<A, E, A> accumulate) throws DuplicateAggFunctionException;
  
  /**
   * Returns this provider's {@link AggFunction} implementation for the specified aggregation function and data type.
   * 
   * @param aggregationFunction the aggregation function to retrieve (defined via {@link #addAggregationFunction(String, String, Class, boolean, BiFunction)} or
   *                            {@link #addAggregationFunction(String, String, String, Class, Class, boolean, BiFunction)})
   * @param dataType the data type of the aggregation function
   * @return the {@code AggFunction} object
   * @throws AggFunctionNotFoundException if {@code aggregationFunction} and {@code dataType} do not refer to a previously-defined aggregation function
   * @see Recordset.AggregatingRecordsetAppenderBuilder#aggField(String, String)
   * @see Recordset.AggregatingRecordsetAppenderBuilder#aggField(String, String, String)
   * @see #addAggregationFunction(String, String, Class, boolean, BiFunction)
   * @see #addAggregationFunction(String, String, String, Class, Class, boolean, BiFunction)
   * @see AggFunction
   */
  public AggFunction<?, ?> getAggregationFunction(String aggregationFunction, String dataType) throws AggFunctionNotFoundException;
  
  /**
   * Returns the default {@code RecordsetProvider} instance.
   * 
   * @return the default {@code RecordsetProvider}
   */
  public static RecordsetProvider getDefaultProvider() {
    // Static interface methods are not inherited, so this is reachable only as
    // RecordsetProvider.getDefaultProvider(), never through an implementing class or an instance.
    return RecordsetProviderImpl.getInstance();
  }
}
