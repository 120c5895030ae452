package com.melritix.commons.recordset.query.impl;

import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.util.ValidationUtils;

/**
 * Tuple of recordset and alias string that gives name to this recordset.
 * 
 */
public final class RecordsetWithAlias 
{
	private final Recordset recordset;
	private final String alias;
	
	/**
	 * Only the recordset is required; the alias is not checked and may be null.
	 */
	public RecordsetWithAlias(Recordset recordset, String alias)
	{
		ValidationUtils.checkNull(recordset);
		
		this.recordset = recordset;
		this.alias = alias;
	}

	public Recordset getRecordset()
	{
		return recordset;
	}

	public String getAlias()
	{
		return alias;
	}
}
