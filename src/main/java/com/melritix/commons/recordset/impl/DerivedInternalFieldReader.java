package com.melritix.commons.recordset.impl;

import com.melritix.commons.function.Function3;
import com.melritix.commons.function.Function4;
import com.melritix.commons.recordset.ex.RecordsetException;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * An implementation of InternalFieldReader that uses an arbitrary function to produce the field value.
 *
 */
final class DerivedInternalFieldReader implements InternalFieldReader {

	private final Function<List<Object>,Object> fieldReader;

	/**
	 * Creates a new DerivedInternalFieldReader along with an internal field reader implementation. That 
	 * reader will know how to get the values of parameters and pass them into the function.
	 * @param accessors
	 * @param function
	 */
	public DerivedInternalFieldReader(List<StorageAccessor> accessors, Object function) {
		ValidationUtils.checkNull(accessors);
		ValidationUtils.checkNull(function);
		this.fieldReader = makeFieldReader(accessors, function);
	}

	@Override
	public Object readFieldValue(List<Object> record) {
		return fieldReader.apply(record);
	}

	/**
	 * Create a field reader (via lambdas) based on the number of parameters that the 
	 * function has.
	 * @param accessors
	 * @param function
	 * @return
	 */
	private static Function<List<Object>,Object> makeFieldReader(List<StorageAccessor> accessors, Object function) {
		ValidationUtils.checkNull(accessors);
		ValidationUtils.checkNull(function);

		int arity = accessors.size();

		if (arity == 1) {
			Function<Object,Object> f = (Function<Object,Object>) function;
			// Accessors are read outside the try block, so only exceptions thrown by the function
			// itself get wrapped in RecordsetException.
			return (record) -> {
				Object value0 = accessors.get(0).getFieldValue(record);
				try {
					return f.apply(value0);
				} catch (Exception e) {
					throw new RecordsetException("exception in externally provided function", e);
				}
			};
		} else if (arity == 2) {
			BiFunction<Object,Object,Object> f = (BiFunction<Object,Object,Object>) function;
			return (record) -> {
				Object value0 = accessors.get(0).getFieldValue(record);
				Object value1 = accessors.get(1).getFieldValue(record);
				try {
					return f.apply(value0, value1);
				} catch (Exception e) {
					throw new RecordsetException("exception in externally provided function", e);
				}
			};
		} else if (arity == 3) {
			Function3<Object,Object,Object,Object> f = (Function3<Object,Object,Object,Object>) function;
			return (record) -> {
				Object value0 = accessors.get(0).getFieldValue(record);
				Object value1 = accessors.get(1).getFieldValue(record);
				Object value2 = accessors.get(2).getFieldValue(record);
				try {
					return f.apply(value0, value1, value2);
				} catch (Exception e) {
					throw new RecordsetException("exception in externally provided function", e);
				}
			};
		} else if (arity == 4) {
			Function4<Object, Object, Object, Object, Object> f = (Function4<Object,Object,Object,Object,Object>) function;
			return (record) -> {
				Object value0 = accessors.get(0).getFieldValue(record);
				Object value1 = accessors.get(1).getFieldValue(record);
				Object value2 = accessors.get(2).getFieldValue(record);
				Object value3 = accessors.get(3).getFieldValue(record);
				try {
					return f.apply(value0, value1, value2, value3);
				} catch (Exception e) {
					throw new RecordsetException("exception in externally provided function", e);
				}
			};
		}

		// Reached for zero accessors or more than four. This is a plain RuntimeException, not a
		// RecordsetException.
		throw new RuntimeException("unsupported arity: " + arity);
	}

}
