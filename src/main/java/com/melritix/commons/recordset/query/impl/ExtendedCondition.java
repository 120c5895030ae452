/*
 * Wraps a caller-supplied predicate over one to four named fields and turns it into record filters
 * for a query over several recordsets. The order of calls matters: resolve must run first, mapping
 * each source field name to a recordset position and a field index. After that, getFilter builds a
 * filter that reads each value from the reader at that recordset position, and getPreFilter builds
 * one that reads every value from a single reader. dependsOnAnyField checks the same resolved
 * positions against direct field sources. Any exception thrown by the predicate reaches callers
 * wrapped in a RecordsetException.
 */
package com.melritix.commons.recordset.query.impl;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.function.Predicate3;
import com.melritix.commons.function.Predicate4;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.ex.RecordsetException;
import com.melritix.commons.recordset.impl.InternalRecordReader;
import com.melritix.commons.recordset.impl.RecordsetImplUtils;
import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

public final class ExtendedCondition 
{
	private final List<String> sourceFieldNames;
	/**
	 * Kept untyped, because its real interface must match the number of source fields: Predicate
	 * for one, BiPredicate for two, Predicate3 for three and Predicate4 for four. A mismatch shows
	 * up as a ClassCastException when a filter is built, not at construction.
	 */
	private final Object predicate;
	
	/**
	 * Set only by resolve. The two arrays are parallel to sourceFieldNames, so entry i holds the
	 * recordset position and field index for name i. A null recordsetIndexes marks the condition
	 * as unresolved.
	 */
	private int arity;
	private int[] recordsetIndexes;
	private int[] fieldIndexes;
	
	public ExtendedCondition(List<String> sourceFieldNames, Object predicate)
	{
		ValidationUtils.checkNull(sourceFieldNames);
		ValidationUtils.checkNull(predicate);
		
		this.sourceFieldNames = CollectionUtils.toImmutableList(sourceFieldNames);
		this.predicate = predicate;
	}

	public List<String> getSourceFieldNames()
	{
		return sourceFieldNames;
	}

	public Object getPredicate()
	{
		return predicate;
	}
	
	/**
	 * Calling it again recomputes all three fields. For example, two names that resolve to
	 * recordsets 0 and 1 give recordsetIndexes {0, 1}. The list order here fixes the positions
	 * later used in the readers lists.
	 */
	public void resolve(List<RecordsetWithAlias> recordsets) throws RecordsetException
	{
		ValidationUtils.checkNull(recordsets);
		
		arity = sourceFieldNames.size();
		
		recordsetIndexes = new int[arity];
		fieldIndexes = new int[arity];
		
		for (int i=0; i<arity; i++) 
		{
			final ImmutablePair<String, Integer> field = RecordsetImplUtils.resolveField(sourceFieldNames.get(i), recordsets);
			final String fieldName = field.getFirst();
			final int recordsetIndex = field.getSecond();
			
			recordsetIndexes[i] = recordsetIndex;
			// The index is looked up using the name returned by resolveField, not the raw source
			// name, in the recordset at the resolved position.
			fieldIndexes[i] = recordsets.get(recordsetIndex).getRecordset().getFieldIndex(fieldName);
		}
	}

	/**
	 * Returns true when any DirectFieldSource names the same recordset position and field index as
	 * one of this condition's fields. Other kinds of sources are ignored. Before resolve, arity is
	 * 0, so the result is false.
	 */
	public boolean dependsOnAnyField(List<Recordset> recordsets, List<FieldSource> fieldSources)
	{
		ValidationUtils.checkNull(recordsets);
		ValidationUtils.checkNull(fieldSources);

		for (FieldSource fieldSource : fieldSources)
		{
			if (fieldSource instanceof DirectFieldSource) 
			{
				final DirectFieldSource directFieldSource = (DirectFieldSource)fieldSource;

				// The field index is recomputed from this recordsets list, so it has to line up by
				// position with the list given to resolve.
				final int 
					recordsetIndex = directFieldSource.getRecordsetIndex(), 
					fieldIndex = recordsets.get(recordsetIndex).getFieldIndex(directFieldSource.getFieldName());
				
				for (int i=0; i<arity; i++)
				{
					if (recordsetIndexes[i] == recordsetIndex && fieldIndexes[i] == fieldIndex) // TODO can be sped up by sorting these arrays
						return true;
				}
			}
				
		}
		
		return false;
	}
	
	/**
	 * The returned filter expects readers indexed by recordset position, with one reader for each
	 * joined recordset. The arrays are read when the filter runs, so a later resolve call changes
	 * the behaviour of filters already handed out.
	 */
	public RecordFilter getFilter() throws IllegalStateException
	{
		if (recordsetIndexes == null)
			throw new IllegalStateException("extended condition has not been resolved");
		
		// A condition with no source fields is resolved to empty arrays, so it passes the null
		// check above and is rejected by the final branch as unsupported arity 0.
		if (arity == 1) 
		{
			@SuppressWarnings("unchecked")
			final Predicate<Object> p = (Predicate<Object>)predicate;
	
			return (readers) -> 
			{
				// Reading values happens outside the try block, so a failure inside a reader
				// propagates unwrapped. Only the predicate's own exceptions are wrapped.
				final Object value0 = readers.get(recordsetIndexes[0]).getFieldValue(fieldIndexes[0]);
				
				try 
				{
					return p.test(value0);
				}
				catch (Exception e)
				{
					// The catch also wraps a RecordsetException thrown by the predicate itself,
					// adding one more layer.
					throw new RecordsetException("exception in externally provided function", e);
				}
			};
		}
		else if (arity == 2)
		{
			@SuppressWarnings("unchecked")
			final BiPredicate<Object, Object> p = (BiPredicate<Object, Object>)predicate;
	
			return (readers) -> 
			{
				final Object 
					value0 = readers.get(recordsetIndexes[0]).getFieldValue(fieldIndexes[0]),
					value1 = readers.get(recordsetIndexes[1]).getFieldValue(fieldIndexes[1]);
				
				try 
				{
					return p.test(value0, value1);
				}
				catch (Exception e)
				{
					throw new RecordsetException("exception in externally provided function", e);
				}
			};
		}
		else if (arity == 3)
		{
			@SuppressWarnings("unchecked")
			final Predicate3<Object, Object, Object> p = (Predicate3<Object, Object, Object>)predicate;
	
			return (readers) -> 
			{
				final Object 
					value0 = readers.get(recordsetIndexes[0]).getFieldValue(fieldIndexes[0]),
					value1 = readers.get(recordsetIndexes[1]).getFieldValue(fieldIndexes[1]),
					value2 = readers.get(recordsetIndexes[2]).getFieldValue(fieldIndexes[2]);
				
				try 
				{
					return p.test(value0, value1, value2);
				}
				catch (Exception e)
				{
					throw new RecordsetException("exception in externally provided function", e);
				}
			};
		}
		else if (arity == 4)
		{
			@SuppressWarnings("unchecked")
			final Predicate4<Object, Object, Object, Object> p = (Predicate4<Object, Object, Object, Object>)predicate;
	
			return (readers) -> 
			{
				final Object 
					value0 = readers.get(recordsetIndexes[0]).getFieldValue(fieldIndexes[0]),
					value1 = readers.get(recordsetIndexes[1]).getFieldValue(fieldIndexes[1]),
					value2 = readers.get(recordsetIndexes[2]).getFieldValue(fieldIndexes[2]),
					value3 = readers.get(recordsetIndexes[3]).getFieldValue(fieldIndexes[3]);
				
				try 
				{
					return p.test(value0, value1, value2, value3);
				}
				catch (Exception e)
				{
					throw new RecordsetException("exception in externally provided function", e);
				}
			};
		}
		else
			throw new RuntimeException("unsupported arity: " + arity);
	}
	
	/**
	 * Creates pre-filter for the recordset with given index. The pre-filter is able to use only fields
	 * from the given recordset.
	 * 
	 * @param recordsetIndex A recordset index to create the pre-filter for.
	 * @throws IllegalStateException If the extended condition has not been resolved.
	 * @return A new pre-filter or <code>null</code> if the condition depends on different recordset.
	 */
	public RecordFilter getPreFilter(int recordsetIndex) throws IllegalStateException
	{
		// For arity 0, allMatch on the empty array is true, so the code falls through to the
		// unsupported arity branch.
		if (recordsetIndexes == null)
			throw new IllegalStateException("extended condition has not been resolved");

		// extended condition may be evaluated later when both recordsets are present
		if (!Arrays.stream(recordsetIndexes).allMatch(i -> i == recordsetIndex))
			return null;
		
		if (arity == 1) 
		{
			@SuppressWarnings("unchecked")
			final Predicate<Object> p = (Predicate<Object>)predicate;
	
			return (readers) -> 
			{
				// A pre-filter receives only the reader of its own recordset, at position 0. The
				// stored field indexes still apply to it. With recordsetIndexes {1, 1},
				// getPreFilter(1) reads both values from this reader, and getPreFilter(0) returns
				// null.
				final InternalRecordReader reader = readers.get(0);
				final Object value0 = reader.getFieldValue(fieldIndexes[0]);
				
				try 
				{
					return p.test(value0);
				}
				catch (Exception e)
				{
					throw new RecordsetException("exception in externally provided function", e);
				}
			};
		}
		else if (arity == 2)
		{
			@SuppressWarnings("unchecked")
			final BiPredicate<Object, Object> p = (BiPredicate<Object, Object>)predicate;
	
			return (readers) -> 
			{
				final InternalRecordReader reader = readers.get(0);
				final Object 
					value0 = reader.getFieldValue(fieldIndexes[0]),
					value1 = reader.getFieldValue(fieldIndexes[1]);
				
				try 
				{
					return p.test(value0, value1);
				}
				catch (Exception e)
				{
					throw new RecordsetException("exception in externally provided function", e);
				}
			};
		}
		else if (arity == 3)
		{
			@SuppressWarnings("unchecked")
			final Predicate3<Object, Object, Object> p = (Predicate3<Object, Object, Object>)predicate;
	
			return (readers) -> 
			{
				final InternalRecordReader reader = readers.get(0);
				final Object 
					value0 = reader.getFieldValue(fieldIndexes[0]),
					value1 = reader.getFieldValue(fieldIndexes[1]),
					value2 = reader.getFieldValue(fieldIndexes[2]);
				
				try 
				{
					return p.test(value0, value1, value2);
				}
				catch (Exception e)
				{
					throw new RecordsetException("exception in externally provided function", e);
				}
			};
		}
		else if (arity == 4)
		{
			@SuppressWarnings("unchecked")
			final Predicate4<Object, Object, Object, Object> p = (Predicate4<Object, Object, Object, Object>)predicate;
	
			return (readers) -> 
			{
				final InternalRecordReader reader = readers.get(0);
				final Object 
					value0 = reader.getFieldValue(fieldIndexes[0]),
					value1 = reader.getFieldValue(fieldIndexes[1]),
					value2 = reader.getFieldValue(fieldIndexes[2]),
					value3 = reader.getFieldValue(fieldIndexes[3]);
				
				try 
				{
					return p.test(value0, value1, value2, value3);
				}
				catch (Exception e)
				{
					throw new RecordsetException("exception in externally provided function", e);
				}
			};
		}
		else
			throw new RuntimeException("unsupported arity: " + arity);
	}	
}
