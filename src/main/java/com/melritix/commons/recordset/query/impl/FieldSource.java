package com.melritix.commons.recordset.query.impl;

import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.index.IndexedFieldSpec;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * This interface is able to identify a field based on one or more other fields and
 * to retrieve data from its one or more backing recordsets.
 */
@Immutable
public interface FieldSource 
{
	/**
	 * Returns data type of this field.
	 * 
	 * @param recordsets All recordsets being used in current context, the implementation
	 * should assume that unused ones may be provided as well. 
	 */
	String getDataType(List<Recordset> recordsets);

	/**
	 * Returns the list of recordsets backing this field.
	 * 
	 * @param recordsets All recordsets being used in current context, the implementation
	 * should assume that unused ones may be provided as well. 
	 */
	List<Recordset> resolveSourceRecordsets(List<Recordset> recordsets);
	
	/**
	 * Creates an object capable of reading field value from a given list of readers.
	 * 
	 * @param recordsets All recordsets being used in current context, the implementation
	 * should assume that unused ones may be provided as well. 
	 */
	FieldReader getFieldReader(List<Recordset> recordsets);
	
	/**
	 * Creates a specification of index containing this field.
	 * 
	 * @param descending Whether the returned index should be sorted descending.
	 */
	IndexedFieldSpec getIndexedFieldSpec(boolean descending);
}
