package com.melritix.commons.recordset.query.impl;

import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.impl.InternalRecordReader;
import com.melritix.commons.recordset.index.DirectIndexedFieldSpec;
import com.melritix.commons.recordset.index.IndexedFieldSpec;
import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The most common type of field source, references an existing field in a recordset by its name.
 * Serves also as an internal representation of a field - can retrieve field data from an underlying
 * recordset and can be used to create index for index-assisted operations.
 * <p>
 * Instances of this class are immutable and thread-safe. 
 */
@Immutable
public class DirectFieldSource implements FieldSource 
{
	/**
	 * The source is identified by field name plus recordset position, and equality and hashing use
	 * both. The same name in two joined recordsets gives two distinct sources.
	 */
	private final String fieldName;
	private final int recordsetIndex;

	/**
	 * Creates a field source from the provided parameters.
	 * 
	 * @param fieldName A non-<code>null</code> name of the field for which this source
	 * is being created.
	 * @param recordsetIndex The index of the recordset being the source of the field.
	 */
	public DirectFieldSource(String fieldName, int recordsetIndex)
	{
		ValidationUtils.checkNull(fieldName);
		
		this.fieldName = fieldName;
		this.recordsetIndex = recordsetIndex;
	}

	/**
	 * Returns the name of the field for which this source has been created.
	 */
	public String getFieldName()
	{
		return fieldName;
	}

	/**
	 * Returns the index of the recordset being the source of the field. The returned value may
	 * be given to <code>List.get()</code> call to retrieve the represented recordset.
	 */
	public int getRecordsetIndex()
	{
		return recordsetIndex;
	}
	
	@Override
	public String getDataType(List<Recordset> recordsets)
	{
		ValidationUtils.checkNull(recordsets);
		
		// The field is looked up by name on every call. recordsetIndex must be a valid position in
		// the given list.
		return recordsets.get(recordsetIndex).getField(fieldName).getDataType();
	}

	@Override
	public List<Recordset> resolveSourceRecordsets(List<Recordset> recordsets)
	{
		ValidationUtils.checkNull(recordsets);
		
		// Returns a one-element fixed-size list. Other recordsets in the list are ignored even
		// when present.
		return Arrays.asList(recordsets.get(recordsetIndex));
	}

	@Override
	public FieldReader getFieldReader(List<Recordset> recordsets)
	{
		ValidationUtils.checkNull(recordsets);
		
		// The field index is resolved once, when the reader is built. The reader must then be used
		// with readers laid out like this recordsets list.
		final int fieldIndex = recordsets.get(recordsetIndex).getFieldIndex(fieldName);

		// The readers list is indexed by recordset position, the same way as the recordsets list
		// above.
		return readers -> ((InternalRecordReader)readers.get(recordsetIndex)).getFieldValue(fieldIndex);
	}

	@Override
	public IndexedFieldSpec getIndexedFieldSpec(boolean descending)
	{
		return new DirectIndexedFieldSpec(fieldName, descending);
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		
		if (!(o instanceof DirectFieldSource))
			return false;
		
		DirectFieldSource dfs = (DirectFieldSource)o;
		
		return 
			recordsetIndex == dfs.recordsetIndex &&
			Objects.equals(fieldName, dfs.fieldName);
	}
	
	@Override
	public int hashCode()
	{
		return Objects.hash(fieldName, recordsetIndex);
	}
	
	@Override
	public String toString()
	{
		return "DirectFieldSource[recordsetIndex=" + recordsetIndex + ",fieldName=" + fieldName + "]";
	}
}
