/*
 * Keeps an in-memory recordset as a RecordStructure of field definitions and a RecordStore of
 * records, each record being a list of values indexed by field position. Field and index changes
 * are checked against the shared provider, the existing records and index usage, then applied so
 * that every record keeps one value per field. Queries run through BasicQueryImpl.execute, which
 * picks a candidate container, then filters, removes duplicates, sorts and slices it before
 * returning a cursor. Temporary containers are registered with the store first. Updates and
 * deletes rerun their condition as a select and change records through that cursor; the class is
 * marked not thread-safe.
 */
package com.melritix.commons.recordset.impl;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.function.Predicate3;
import com.melritix.commons.function.Predicate4;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.QueryResult;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetCursor;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.recordset.ex.DuplicateFieldException;
import com.melritix.commons.recordset.ex.DuplicateRecordException;
import com.melritix.commons.recordset.ex.FieldInUseException;
import com.melritix.commons.recordset.ex.FieldNotFoundException;
import com.melritix.commons.recordset.ex.InvalidFieldValueException;
import com.melritix.commons.recordset.ex.RecordConstraintException;
import com.melritix.commons.recordset.ex.RecordsetException;
import com.melritix.commons.recordset.index.DerivedIndexedFieldSpec;
import com.melritix.commons.recordset.index.IndexDef;
import com.melritix.commons.recordset.index.IndexType;
import com.melritix.commons.recordset.index.IndexedFieldSpec;
import com.melritix.commons.recordset.query.BasicQuery;
import com.melritix.commons.recordset.query.DeleteQuery;
import com.melritix.commons.recordset.query.UpdateQuery;
import com.melritix.commons.recordset.query.impl.CompositeRecordFilter;
import com.melritix.commons.recordset.query.impl.ExtendedCondition;
import com.melritix.commons.recordset.query.impl.FieldAccessor;
import com.melritix.commons.recordset.query.impl.FieldReader;
import com.melritix.commons.recordset.query.impl.FieldReaderWriter;
import com.melritix.commons.recordset.query.impl.FieldSource;
import com.melritix.commons.recordset.query.impl.FieldTarget;
import com.melritix.commons.recordset.query.impl.FieldWriter;
import com.melritix.commons.recordset.query.impl.FilterAndContainer;
import com.melritix.commons.recordset.query.impl.RecordFilter;
import com.melritix.commons.recordset.query.impl.RecordsetWithAlias;
import com.melritix.commons.util.ValidationUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.jcip.annotations.NotThreadSafe;

/**
 * Concrete RecordsetImpl implementation.
 */
@NotThreadSafe
public final class RecordsetImpl implements Recordset
{
	/**
	 * Every instance shares this one provider, and data type names of fields, derived index fields
	 * and aggregation functions are all resolved through it.
	 */
	private static final RecordsetProviderImpl PROVIDER = RecordsetProviderImpl.getInstance();

	/**
	 * The store is built over this same structure object, so field additions, updates and removals
	 * made here are seen by the store and its indexes without further wiring.
	 */
	private final RecordStructure structure = new RecordStructure();
	private final RecordStore records = new RecordStore(structure);

	/**
	 * Custom deserialization: after the default read restores structure and records, every field
	 * data type and every derived primary-index field type is looked up again in this JVM's
	 * provider. A recordset whose types are not registered locally therefore fails to load, and
	 * any exception from the lookups is wrapped in an IOException.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		try
		{
			// perform validation again against local data types
			for (FieldDef fieldDef : this.getFields())
			{
				PROVIDER.getDataType(fieldDef.getDataType());
			}

			// also for derived field types
			IndexDef primaryIndex = records.getPrimaryIndex();
			// A recordset without a primary index has no derived field types to check.
			if (primaryIndex != null)
			{
				for (IndexedFieldSpec indexedField : primaryIndex.getFields())
				{
					if (indexedField instanceof DerivedIndexedFieldSpec)
					{
						PROVIDER.getDataType(((DerivedIndexedFieldSpec) indexedField).getDataType());
					}
				}
			}
		}
		catch (Exception e)
		{
			throw new IOException("failed to re-validate recordset against local recordset provider", e);
		}
	}

	@Override
	public RecordsetProvider getRecordsetProvider()
	{
		return PROVIDER;
	}

	// -------------------- Fields Management --------------------

	@Override
	public boolean hasField(String fieldName)
	{
		return this.structure.hasField(fieldName);
	}

	@Override
	public List<FieldDef> getFields()
	{
		// Builds a new immutable list of definitions in field-position order on every call;
		// getField, getFieldNames and the deserialization check all go through this copy.
		return this.structure.getFields()
				.stream()
				.map(Field::getFieldDef)
				.collect(ImmutableCollectors.toImmutableList());
	}

	@Override
	public int getFieldIndex(String fieldName)
	{
		ValidationUtils.checkNull(fieldName);
		return this.structure.getFieldIndex(fieldName);
	}

	@Override
	public List<String> getFieldNames()
	{
		return this.getFields()
				.stream()
				.map(FieldDef::getFieldName)
				.collect(ImmutableCollectors.toImmutableList());
	}

	@Override
	public FieldDef getField(String fieldName)
	{
		ValidationUtils.checkNull(fieldName);
		// The position from getFieldIndex is applied to the freshly built definition list, which
		// follows the same order as the structure.
		return this.getFields().get(this.getFieldIndex(fieldName));
	}

	@Override
	public void addField(FieldDef fieldDef)
	{
		// check if field def exists
		ValidationUtils.checkNull(fieldDef);

		// check if field is not already defined
		String fieldName = fieldDef.getFieldName();
		// The name is validated before the duplicate check, so a malformed name is reported as
		// invalid rather than as a duplicate.
		RecordsetImplUtils.validateFieldName(fieldName);
		if (this.structure.hasField(fieldName))
		{
			throw new DuplicateFieldException("duplicate field: " + fieldName);
		}

		// check if data type exists
		DataType<?> dataType = PROVIDER.getDataType(fieldDef.getDataType());

		// check if default fieldValue is valid
		Object defaultValue = fieldDef.getDefaultValue();
		// The default must be an instance of exactly the data type's class: Class.equals rejects
		// subclasses, and a boxed Integer offered for a type whose class is Long fails.
		if (defaultValue != null && !dataType.getClazz().equals(defaultValue.getClass()))
		{
			throw new InvalidFieldValueException(String.format(
					"default value of type %s is not valid for a field of type %s (%s) for field %s",
					defaultValue.getClass().getName(),
					dataType.getDataTypeName(),
					dataType.getClazz().getName(),
					fieldName));
		}

		// can't add non-nullable field if there are existing records unless it has a default value
		if (!records.isEmpty() && !fieldDef.isNullable() && defaultValue == null)
		{
			throw new InvalidFieldValueException("non-nullable field may not contain a null value " +
					"(can't add a non-nullable field with null default value if there are existing records)");
		}

		// perform the change
		this.structure.addField(fieldDef);

		// set the default value for all records
		for (Record record : this.records)
		{
			// Appends the default, which may be null for a nullable field, to the end of every
			// existing record's value list so each record again has one value per field.
			record.getFieldValues().add(defaultValue);
		}
	}

	@Override
	public void updateField(FieldDef fieldDef)
	{
		ValidationUtils.checkNull(fieldDef);

		// check if field is already defined
		String fieldName = fieldDef.getFieldName();
		// The existing field is found under the name carried by the new definition, and that
		// lookup happens before any other validation.
		int fieldIndex = this.structure.getFieldIndex(fieldName);
		Field field = this.structure.getFields().get(fieldIndex);

		FieldDef oldFieldDef = field.getFieldDef();

		// check if data type exists
		DataType<?> dataType = PROVIDER.getDataType(fieldDef.getDataType());

		// check if default fieldValue is valid
		Object defaultValue = fieldDef.getDefaultValue();
		if (defaultValue != null && !dataType.getClazz().equals(defaultValue.getClass()))
		{
			throw new InvalidFieldValueException(String.format(
					"default value of type %s is not valid for a field of type %s (%s) for field %s",
					defaultValue.getClass().getName(),
					dataType.getDataTypeName(),
					dataType.getClazz().getName(),
					fieldName));
		}

		// not allowed for fields referenced by an index
		List<String> indexNames = this.records.getIndexesForField(fieldName);
		// Any index that mentions the field blocks the update, even when there are no records;
		// only the first such index name is reported.
		if (!indexNames.isEmpty())
		{
			throw new FieldInUseException("can't update field because it is used by index: " + indexNames.get(0));
		}

		// check additional constraints if there are existing records
		if (!records.isEmpty())
		{
			// can't modify data type of existing fields
			if (!oldFieldDef.getDataType().equals(fieldDef.getDataType()))
			{
				throw new InvalidFieldValueException("can't change field data type if there are existing records");
			}

			// can't change a nullable field to be non-nullable if there are existing records with null values
			if (oldFieldDef.isNullable() && !fieldDef.isNullable())
			{
				// Scans every record through the field's accessor, and the first null aborts
				// before anything is changed, so a rejected update leaves the old definition in
				// place.
				for (Record record : records)
				{
					if (field.getAccessor().getFieldValue(record.getFieldValues()) == null)
					{
						throw new InvalidFieldValueException("non-nullable field may not contain null values " +
								"(can't change field to be non-nullable if there are existing records with null values)");
					}
				}
			}
		}

		// perform the change
		this.records.invalidateAndRemoveTempContainers(null);
		this.structure.updateField(fieldDef);
	}

	@Override
	public void removeField(String fieldName)
	{
		// The name is turned into a position by getFieldIndex, and the position-based overload
		// performs every check.
		this.removeField(this.getFieldIndex(fieldName));
	}

	@Override
	public void removeField(int fieldIndex)
	{
		// Bounds check: with 3 fields the valid positions are 0 to 2, so -1 or 3 raises
		// FieldNotFoundException.
		if (fieldIndex < 0 || fieldIndex >= this.structure.getFields().size())
		{
			throw new FieldNotFoundException("no field with index: " + fieldIndex);
		}

		Field field = this.structure.getFields().get(fieldIndex);

		// can't remove last field if there are existing records
		if (this.structure.getFields().size() <= 1 && !this.records.isEmpty())
		{
			throw new RecordConstraintException("can't remove last field if records exist (records must have at least one field)");
		}

		// not allowed for fields referenced by an index
		String fieldName = field.getFieldName();
		List<String> indexNames = this.records.getIndexesForField(fieldName);
		if (!indexNames.isEmpty())
		{
			throw new FieldInUseException("can't remove field because it is referenced by index: " + indexNames.get(0));
		}

		// remove the field
		this.records.invalidateAndRemoveTempContainers(null);
		// Each record loses its value at this position before the structure drops the field, so
		// later values shift down exactly as later fields do; removing position 1 from [a, b, c]
		// leaves [a, c].
		for (Record record : records)
		{
			record.getFieldValues().remove(fieldIndex);
		}
		this.structure.removeField(fieldIndex);
	}

	// -------------------- Index Management --------------------

	@Override
	public boolean hasIndex(String indexName)
	{
		return this.records.hasIndex(indexName);
	}

	/**
	 * True when the store has a hashed index matching these field names or a sorted index it can
	 * use for filtering on them.
	 */
	public boolean hasIndexForFiltering(List<String> fieldNames)
	{
		ValidationUtils.checkNull(fieldNames);
		return this.records.findHashedIndex(fieldNames) != null || this.records.findSortedIndexForFiltering(fieldNames) != null;
	}

	@Override
	public void setPrimaryIndex(IndexDef indexDef)
	{
		this.records.setPrimaryIndex(indexDef);
	}

	@Override
	public IndexDef getPrimaryIndex()
	{
		return this.records.getPrimaryIndex();
	}

	@Override
	public List<String> getSecondaryIndexNames()
	{
		return this.getSecondaryIndexes().stream().map(IndexDef::getIndexName).collect(ImmutableCollectors.toImmutableList());
	}

	@Override
	public List<IndexDef> getSecondaryIndexes()
	{
		return this.records.getSecondaryIndexes();
	}

	@Override
	public void addSecondaryIndex(IndexDef indexDef)
	{
		ValidationUtils.checkNull(indexDef);
		this.records.addSecondaryIndex(indexDef);
	}

	@Override
	public void removeSecondaryIndex(String indexName)
	{
		ValidationUtils.checkNull(indexName);
		this.records.removeSecondaryIndex(indexName);
	}

	// -------------------- Record Set Management --------------------

	@Override
	public int size()
	{
		return records.size();
	}

	@Override
	public void clear()
	{
		records.clear();
	}

	@Override
	public void addRecord(List<? extends Object> values) throws RecordConstraintException
	{
		ValidationUtils.checkNull(values);

		// At least one field must be defined before any insert.
		int fieldCount = structure.getFields().size();
		if (fieldCount <= 0)
		{
			throw new RecordConstraintException("cannot insert into recordset (records must have at least one field)");
		}

		// More values than fields is an error; with 3 fields and 4 values the message names index
		// 3, the first position that has no field.
		if (values.size() > fieldCount)
		{
			throw new FieldNotFoundException("no such field at index " + fieldCount);
		}

		List<Object> record = new ArrayList<>();
		List<Field> fields = structure.getFields();
		// Builds a new list rather than storing the caller's: missing trailing values come from
		// each field's default, so with fields (a, b, c) and values [1, 2] the record becomes [1,
		// 2, default of c]. Every value passes its field's constraints before the store is
		// touched, so a failing value inserts nothing.
		for (int fieldIndex = 0; fieldIndex < fields.size(); fieldIndex++)
		{
			Field field = fields.get(fieldIndex);
			Object value = fieldIndex < values.size() ? values.get(fieldIndex) : field.getFieldDef().getDefaultValue();
			field.checkConstraints(value);
			record.add(value);
		}

		records.insert(record);
	}

	@Override
	public RecordsetAppender createAppender()
	{
		// The appender gets the live structure and store, so the records it writes land in this
		// recordset.
		return new RecordsetAppender(structure, records);
	}

	@Override
	public Recordset.AggregatingRecordsetAppenderBuilder createAggregatingAppender()
	{
		// The builder is an inner class and reads this recordset's fields when aggField and build
		// are called.
		return new AggregatingRecordsetAppenderBuilderImpl();
	}

	// -------------------- QUERY --------------------

	@Override
	public RecordsetCursor cursor()
	{
		// A plain cursor over the primary container; the null select list means every field is
		// exposed as stored, as in execute when no select fields are given.
		return new RecordsetCursorImpl(
				PROVIDER,
				this.structure,
				this.records,
				records.getPrimaryContainer(),
				null);
	}

	@Override
	public BasicQuery.SimpleSelectResult selectAll()
	{
		// Each call starts a fresh query object in its EmptyExpr state, and the returned result
		// continues the fluent chain until execute runs.
		return new BasicQueryImpl().new EmptyExpr().selectAll();
	}

	@Override
	public BasicQuery.SimpleSelectResult selectAllDistinct()
	{
		return new BasicQueryImpl().new EmptyExpr().selectAllDistinct();
	}

	@Override
	public BasicQuery.SimpleSelectResult select(String... fieldNames)
	{
		return new BasicQueryImpl().new EmptyExpr().select(fieldNames);
	}

	@Override
	public BasicQuery.SimpleSelectResult selectDistinct(String... fieldNames)
	{
		return new BasicQueryImpl().new EmptyExpr().selectDistinct(fieldNames);
	}

	@Override
	public BasicQuery.ComplexSelectResult select()
	{
		return new BasicQueryImpl().new EmptyExpr().select();
	}

	@Override
	public BasicQuery.ComplexSelectResult selectDistinct()
	{
		return new BasicQueryImpl().new EmptyExpr().selectDistinct();
	}

	/**
	 * Assembles a BasicQueryImpl directly from already built select fields, order-by fields and a
	 * pre-resolved filter instead of the fluent chain; both lists default to empty and are stored
	 * as immutable copies.
	 */
	public final class BasicQueryBuilder
	{
		private List<com.melritix.commons.recordset.query.impl.Field> selectFields = CollectionUtils.emptyImmutableList();
		private List<com.melritix.commons.recordset.query.impl.Field> orderByFields = CollectionUtils.emptyImmutableList();
		private com.melritix.commons.recordset.query.impl.basic_cond.Expr resolvedExpr;
		private RecordFilter recordFilter;
		private ExtendedCondition extendedCondition;

		public BasicQueryBuilder setSelectFields(List<com.melritix.commons.recordset.query.impl.Field> selectFields)
		{
			ValidationUtils.checkNull(selectFields);
			this.selectFields = CollectionUtils.toImmutableList(selectFields);
			return this;
		}

		public BasicQueryBuilder setOrderByFields(List<com.melritix.commons.recordset.query.impl.Field> orderByFields)
		{
			ValidationUtils.checkNull(orderByFields);
			this.orderByFields = CollectionUtils.toImmutableList(orderByFields);
			return this;
		}

		/**
		 * Only the non-null parts of the pre-filter overwrite what is set, so a null pre-filter,
		 * or one with both parts null, leaves the builder unchanged.
		 */
		public BasicQueryBuilder setPreFilter(PreFilter preFilter)
		{
			if (preFilter != null)
			{
				if (preFilter.getExpr() != null)
				{
					this.resolvedExpr = preFilter.getExpr();
				}
				if (preFilter.getRecordFilter() != null)
				{
					this.recordFilter = preFilter.getRecordFilter();
				}
			}
			return this;
		}

		public BasicQuery build()
		{
			// In execute a resolvedExpr takes precedence over any basic condition, and a
			// recordFilter is kept instead of resolving an extended condition.
			return new BasicQueryImpl(
					selectFields,
					orderByFields,
					this.resolvedExpr,
					this.recordFilter,
					this.extendedCondition);
		}
	}

	/**
	 * Immutable pair of an already resolved expression and a record filter, either of which may be
	 * null; the with methods return new instances and leave this one unchanged.
	 */
	public static final class PreFilter
	{
		private final com.melritix.commons.recordset.query.impl.basic_cond.Expr expr;
		private final RecordFilter filter;

		public PreFilter(com.melritix.commons.recordset.query.impl.basic_cond.Expr expr, RecordFilter filter)
		{
			this.expr = expr;
			this.filter = filter;
		}

		public com.melritix.commons.recordset.query.impl.basic_cond.Expr getExpr()
		{
			return expr;
		}

		public PreFilter withExpr(com.melritix.commons.recordset.query.impl.basic_cond.Expr expr)
		{
			return new PreFilter(expr, filter);
		}

		public RecordFilter getRecordFilter()
		{
			return filter;
		}

		public PreFilter withRecordFilter(RecordFilter filter)
		{
			return new PreFilter(expr, filter);
		}
	}

	/**
	 * Query bound to the enclosing recordset; execute resolves the inherited select, condition,
	 * distinct, order-by, limit and offset settings against that recordset alone, with a null
	 * alias.
	 */
	final class BasicQueryImpl extends BasicQuery
	{
		private com.melritix.commons.recordset.query.impl.basic_cond.Expr resolvedExpr;
		private RecordFilter recordFilter;

		public BasicQueryImpl()
		{
		}

		/**
		 * Used by BasicQueryBuilder: copies the lists into the inherited collections and sets the
		 * pre-resolved expression and filter, which execute applies ahead of the inherited
		 * conditions.
		 */
		private BasicQueryImpl(List<com.melritix.commons.recordset.query.impl.Field> selectFields,
							   List<com.melritix.commons.recordset.query.impl.Field> orderByFields,
							   com.melritix.commons.recordset.query.impl.basic_cond.Expr resolvedExpr,
							   RecordFilter recordFilter,
							   ExtendedCondition extendedCondition)
		{
			this.selectFields.addAll(selectFields);
			this.orderByFields.addAll(orderByFields);
			this.resolvedExpr = resolvedExpr;
			this.recordFilter = recordFilter;
			this.extendedCondition = extendedCondition;
		}

		/**
		 * Steps run in a fixed order. Select fields are resolved, empty cases return early, the
		 * filter and candidate container are built, and an ordering source is chosen. One pass
		 * then filters, removes duplicates or sorts, a second pass sorts if ordering is still
		 * pending, and finally offset and limit slice the result. Every temporary container is
		 * registered with the store for as long as the cursor lives, and the result reports the
		 * index whose lookup or order was used, or null.
		 */
		@Override
		public QueryResult<RecordsetCursor> execute() throws RecordsetException
		{
			Recordset recordset = RecordsetImpl.this;
			List<Recordset> recordsets = Arrays.asList(recordset);
			List<RecordsetWithAlias> recordsetsWithAlias = Arrays.asList(new RecordsetWithAlias(recordset, null));

			// create field readers and readerWriters associated with the dest fields and names
			// that will be used to build a wrapping RecordField that enables the cursor to
			// retrieve the values stored in the source records
			List<ImmutablePair<FieldDef, FieldAccessor>> resolvedSelectFields = null;

			// if distinct then we need information about the selected fields
			List<IndexedFieldSpec> distinctFields = distinct ? new ArrayList<>() : null;

			// Each select field pairs a reader on the source with a writer on the target and
			// derives its output definition; getDestField receives the names already chosen, so
			// later fields see earlier ones.
			if (!selectFields.isEmpty()) // otherwise simply select all fields
			{
				resolvedSelectFields = new ArrayList<>();
				Set<String> selectedFieldNames = new HashSet<>();
				for (com.melritix.commons.recordset.query.impl.Field selectedField : selectFields)
				{
					FieldSource fieldSource = selectedField.createFieldSource(recordsetsWithAlias);
					FieldTarget fieldTarget = selectedField.createFieldTarget(recordsetsWithAlias);
					FieldReader reader = fieldSource.getFieldReader(recordsets);
					FieldWriter writer = fieldTarget.getFieldWriter(recordset);
					FieldDef fieldDef = selectedField.getDestField(recordsetsWithAlias, selectedFieldNames, PROVIDER);
					selectedFieldNames.add(fieldDef.getFieldName());
					resolvedSelectFields.add(new ImmutablePair<FieldDef, FieldAccessor>(fieldDef, new FieldReaderWriter(reader, writer)));

					if (distinct)
					{
						// retrieve the source field, so that we can use the index on
						// the source recordset to create a list of distinct records
						distinctFields.add(fieldSource.getIndexedFieldSpec(false));
					}
				}
			}

			// no records or a non-positive limit: return an empty cursor
			if (RecordsetImpl.this.records.isEmpty() || (limit != null && limit.intValue() <= 0))
			{
				// An empty recordset or a limit of 0 or less yields a cursor over a fresh
				// UnindexedContainer, and the reported index list holds a single null.
				RecordContainer container = new UnindexedContainer();
				return new QueryResultImpl<RecordsetCursor>(
						new RecordsetCursorImpl(
								PROVIDER,
								RecordsetImpl.this.structure,
								RecordsetImpl.this.records,
								container,
								resolvedSelectFields),
						CollectionUtils.toImmutableList((IndexDef) null));
			}

			// create the filter and container (if available)
			FilterAndContainer filterAndContainer = new FilterAndContainer(null, null, null);
			// A pre-resolved expression takes precedence over the inherited basic condition.
			// Without either, the filter-and-container starts with all three parts null, and every
			// record is a candidate.
			if (resolvedExpr != null)
			{
				filterAndContainer = FilterUtils.getFilterAndContainer(
						resolvedExpr,
						RecordsetImpl.this.records);
			}
			else if (basicCondition != null)
			{
				basicCondition.resolve(recordsetsWithAlias, PROVIDER);
				filterAndContainer = FilterUtils.getFilterAndContainer(
						basicCondition.getExpression(),
						RecordsetImpl.this.records);
			}

			// A record filter set through the builder is kept, otherwise the extended condition
			// supplies one; if the basic condition already produced a filter, the two are combined
			// in a CompositeRecordFilter.
			if (recordFilter != null || extendedCondition != null)
			{
				if (recordFilter == null) // keep a filter that was already set
				{
					extendedCondition.resolve(recordsetsWithAlias);
					recordFilter = extendedCondition.getFilter();
				}

				RecordFilter previousFilter = filterAndContainer.getFilter();
				if (previousFilter != null)
				{
					recordFilter = new CompositeRecordFilter(recordFilter, previousFilter);
				}

				filterAndContainer = filterAndContainer.withFilter(recordFilter);
			}

			// When no filter-and-container object results, the query yields a cursor over a fresh
			// UnindexedContainer with a null reported index.
			if (filterAndContainer == null)
			{
				// no filter applicable
				RecordContainer container = new UnindexedContainer();
				return new QueryResultImpl<RecordsetCursor>(
						new RecordsetCursorImpl(
								PROVIDER,
								RecordsetImpl.this.structure,
								RecordsetImpl.this.records,
								container,
								resolvedSelectFields),
						CollectionUtils.toImmutableList((IndexDef) null));
			}

			// if order by clause given, create order by fields
			List<IndexedFieldSpec> orderByIndexedFields = null;
			// Order-by fields become indexed field specs carrying the descending flag, the same
			// form index definitions use, so they can be compared with an index's fields.
			boolean needsOrderBy = !orderByFields.isEmpty();
			if (needsOrderBy)
			{
				orderByIndexedFields = new ArrayList<>();
				for (com.melritix.commons.recordset.query.impl.Field orderByField : orderByFields)
				{
					FieldSource fieldSource = orderByField.createFieldSource(recordsetsWithAlias);
					orderByIndexedFields.add(fieldSource.getIndexedFieldSpec(orderByField.isDescending()));
				}
			}

			// build the set of records to be returned
			RecordContainer container;
			IndexDef indexOrderInfo = null;
			// When the condition was answered by an index, its container already holds only the
			// candidate records, and its definition becomes the reported index.
			if (filterAndContainer.getRecordContainer() != null)
			{
				container = filterAndContainer.getRecordContainer();
				indexOrderInfo = filterAndContainer.getIndexDef();
				// An index that finds no candidates ends the query early and still reports that
				// index.
				if (container.isEmpty())
				{
					return new QueryResultImpl<RecordsetCursor>(
							new RecordsetCursorImpl(
									PROVIDER,
									RecordsetImpl.this.structure,
									RecordsetImpl.this.records,
									container,
									resolvedSelectFields),
							CollectionUtils.toImmutableList(indexOrderInfo));
				}

				// Sorting is skipped when the index is sorted and its fields begin with the
				// order-by specs; an index on (a, b) serves order by a, but not order by b.
				if (needsOrderBy &&
						indexOrderInfo.isSorted() &&
						CollectionUtils.startsWith(indexOrderInfo.getFields(), orderByIndexedFields))
				{
					// we can iterate following the index's order
					needsOrderBy = false;
				}
			}
			else
			{
				// Without an index from the condition, ordering is handled up front by an existing
				// sorted index that fits or else by a temporary sorted index over every record;
				// the primary container is used only when no order is requested.
				if (needsOrderBy)
				{
					// can we use an existing index to avoid creating an ad-hoc ordered index?
					ImmutablePair<IndexedContainer, IndexDef> index = RecordsetImpl.this.records.findSortedIndexForOrdering(orderByIndexedFields);
					if (index != null)
					{
						container = index.getFirst();
						indexOrderInfo = index.getSecond();
					}
					else
					{
						// we'll have to create an ad-hoc index to get the records
						// sorted as we want
						container = RecordsetImpl.this.records.createTempIndex(orderByIndexedFields, CollectionUtils.toImmutableSet(IndexType.SORTED));
					}

					// After either branch the candidates already come in the requested order; with
					// a temporary index the reported index stays null.
					needsOrderBy = false;
				}
				else
				{
					// use the primary index by default
					container = RecordsetImpl.this.records.getPrimaryContainer();
					indexOrderInfo = RecordsetImpl.this.records.getPrimaryIndex();
				}
			}

			RecordFilter filter = filterAndContainer.getFilter();
			// A pass over the candidates is needed to apply a filter, remove duplicates or sort.
			// The branches below choose whole-record distinct first, then distinct on selected
			// fields, then sorting, then a plain copy.
			if (filter != null || distinct || needsOrderBy)
			{
				// create an ordered index for distinct / order by
				RecordContainer tempContainer;
				Set<List<Object>> seenRecords = null;
				// distinctFields is empty only when distinct is set without a select list, so
				// duplicates are judged on full copies of each record's values held in a HashSet.
				if (distinct && distinctFields.isEmpty())
				{
					// all fields are selected: duplicates are detected on whole records
					tempContainer = new UnindexedContainer();
					seenRecords = new HashSet<>();
				}
				else if (distinct)
				{
					// Distinct on selected fields: this hashed index is keyed on their source
					// specs, and a record whose key is already present raises
					// DuplicateRecordException below and is skipped. No sorting happens here, so
					// needsOrderBy stays as it was for the later sort pass.
					tempContainer = new IndexedContainer(
							RecordsetImpl.this.structure,
							"distinct",
							distinctFields,
							true,
							CollectionUtils.toImmutableSet(IndexType.HASHED));
				}
				else if (needsOrderBy)
				{
					tempContainer = new IndexedContainer(
							RecordsetImpl.this.structure,
							"ordered",
							orderByIndexedFields,
							false,
							CollectionUtils.toImmutableSet(IndexType.SORTED));
					// When only ordering is pending, this single pass filters and sorts at once,
					// so the later sort pass is skipped.
					needsOrderBy = false;
				}
				else
				{
					tempContainer = new UnindexedContainer();
				}

				InternalRecordReader recordReader;
				for (Record record : container)
				{
					// The filter sees each record through a reader that fetches values by
					// position, wrapped in a one-element list for this single-recordset query.
					recordReader = fieldIndex -> record.getFieldValues().get(fieldIndex);
					// The distinct set is updated only after the filter accepts a record, so a
					// rejected record never hides a later matching duplicate.
					if ((filter == null || filter.accept(Arrays.asList(recordReader))) &&
							(seenRecords == null || seenRecords.add(new ArrayList<Object>(record.getFieldValues()))))
					{
						try
						{
							tempContainer.prepareAndInsert(record);
						}
						catch (DuplicateRecordException e)
						{
							// not inserted in the temp index then.
						}
					}
				}

				container = tempContainer;
				// If nothing survives, the cursor gets the empty temporary container and no
				// registration is made.
				if (container.isEmpty())
				{
					return new QueryResultImpl<RecordsetCursor>(
							new RecordsetCursorImpl(
									PROVIDER,
									RecordsetImpl.this.structure,
									RecordsetImpl.this.records,
									container,
									resolvedSelectFields),
							CollectionUtils.toImmutableList(indexOrderInfo));
				}

				// make sure temp container remains so long as cursor is live
				RecordsetImpl.this.records.addPartialContainer(container);
			}

			// Ordering is still pending here only when distinct was requested and the condition's
			// index did not already give the requested order; the distinct records are then copied
			// into a sorted temporary index.
			if (needsOrderBy)
			{
				// create an ordered index if ordering is still needed
				RecordContainer tempContainer = new IndexedContainer(
						RecordsetImpl.this.structure,
						"ordered",
						orderByIndexedFields,
						false,
						CollectionUtils.toImmutableSet(IndexType.SORTED));
				for (Record record : container)
				{
					tempContainer.prepareAndInsert(record);
				}

				container = tempContainer;

				// make sure temp container remains so long as cursor is live
				RecordsetImpl.this.records.addPartialContainer(container);
				needsOrderBy = false;
			}

			// The offset only applies together with a limit. With 10 candidates, offset 8 and
			// limit 5 give start 8 and end min(13, 10) = 10, a two-record snapshot; offset 12
			// gives start 12 >= end 10, an empty result. Offset 0 with limit 10 or more keeps the
			// container as it is.
			if (limit != null)
			{
				// wrap the container in a SnapshotContainer with the required size
				int size = container.size();
				int start = offset != null ? offset.intValue() : 0;
				int end = Math.min(start + limit.intValue(), size);
				if (start >= end)
				{
					container = new UnindexedContainer(); // empty container
				}
				else if (start != 0 || end != size)
				{
					container = new SnapshotContainer(container, start, end);

					// make sure temp container remains so long as cursor is live
					RecordsetImpl.this.records.addPartialContainer(container);
				}
			}

			// everything is in place to return the filtered and ordered cursor
			return new QueryResultImpl<RecordsetCursor>(
					new RecordsetCursorImpl(
							PROVIDER,
							RecordsetImpl.this.structure,
							RecordsetImpl.this.records,
							container,
							resolvedSelectFields),
					CollectionUtils.toImmutableList(indexOrderInfo));
		}
	}

	@Override
	public UpdateQuery.UpdateResult update()
	{
		// Update starts from its own fresh query object in its EmptyExpr state, chained like
		// select.
		return new UpdateQueryImpl().new EmptyExpr().update();
	}

	/**
	 * Finds the matching records with a select over all fields using the same condition, then
	 * writes each one through the cursor; a new value may be computed from other fields of the
	 * same record.
	 */
	private class UpdateQueryImpl extends UpdateQuery
	{
		@Override
		protected QueryResult<Void> execute() throws RecordsetException
		{
			List<Recordset> recordsets = Arrays.asList(RecordsetImpl.this);
			List<RecordsetWithAlias> recordsetsWithAlias = Arrays.asList(new RecordsetWithAlias(RecordsetImpl.this, null));
			Set<String> setFieldNames = new HashSet<>();

			// resolve the index of each assigned field and the reader of its new value
			List<ImmutablePair<Integer, FieldReader>> fieldIndexReaders = new ArrayList<>();
			// Each assignment is resolved once, up front, into its target position and a reader of
			// its value source; naming the same field twice is rejected before any record is
			// touched.
			for (ImmutablePair<String, com.melritix.commons.recordset.query.impl.Field> setField : setFields)
			{
				String setFieldName = setField.getFirst();

				// we do not allow updates to the same field
				if (!setFieldNames.add(setFieldName))
				{
					throw new RecordsetException("can't make multiple assignments to the same field: " + setFieldName);
				}

				int fieldIndex = RecordsetImpl.this.getFieldIndex(setFieldName);

				FieldSource fieldSource = setField.getSecond().createFieldSource(recordsetsWithAlias);
				FieldReader fieldReader = fieldSource.getFieldReader(recordsets);
				fieldIndexReaders.add(new ImmutablePair<>(fieldIndex, fieldReader));
			}

			// retrieve the list of records to update
			QueryResult<RecordsetCursor> result;
			// The where clause is replayed on a selectAll query. A basic condition passes its
			// expression text and parameters again, while an extended condition passes its field
			// names and its predicate, cast by the number of fields read, from 1 to 4; any other
			// count raises an exception. Without a condition every record is updated.
			if (basicCondition != null)
			{
				String expression = basicCondition.getExpressionString();
				Object[] parameters = basicCondition.getParameters().toArray();
				result = RecordsetImpl.this.selectAll()
						.where(expression, parameters).execute();
			}
			else if (extendedCondition != null)
			{
				List<String> whereFieldNames = extendedCondition.getSourceFieldNames();
				Object predicate = extendedCondition.getPredicate();

				int arity = whereFieldNames.size();
				switch (arity)
				{
					case 1:
						result = RecordsetImpl.this.selectAll()
								.where(whereFieldNames.get(0), (Predicate) predicate)
								.execute();
						break;
					case 2:
						result = RecordsetImpl.this.selectAll()
								.where(whereFieldNames.get(0), whereFieldNames.get(1), (BiPredicate) predicate)
								.execute();
						break;
					case 3:
						result = RecordsetImpl.this.selectAll()
								.where(whereFieldNames.get(0), whereFieldNames.get(1), whereFieldNames.get(2), (Predicate3) predicate)
								.execute();
						break;
					case 4:
						result = RecordsetImpl.this.selectAll()
								.where(whereFieldNames.get(0), whereFieldNames.get(1), whereFieldNames.get(2), whereFieldNames.get(3), (Predicate4) predicate)
								.execute();
						break;
					default:
						throw new RuntimeException("unhandled arity: " + arity);
				}
			}
			else
			{
				result = new QueryResultImpl<RecordsetCursor>(RecordsetImpl.this.cursor(), CollectionUtils.toImmutableList((IndexDef) null));
			}

			RecordsetCursor cursor = result.getResult();
			// One buffer sized to the cursor's field count is reused for every record.
			RecordBuffer buffer = new RecordBuffer(cursor.getFields().size());

			InternalRecordReader recordReader;
			while (cursor.hasNext())
			{
				cursor.next();

				// Every assignment's value is read through the cursor before applyChanges is
				// called, so all new values for a record are computed before any of them is
				// applied; commit then writes the record.
				recordReader = cursor::getFieldValue;
				for (ImmutablePair<Integer, FieldReader> fieldIndexReader : fieldIndexReaders)
				{
					int fieldIndex = fieldIndexReader.getFirst();
					FieldReader reader = fieldIndexReader.getSecond();

					Object value = reader.readFieldValue(Arrays.asList(recordReader));
					buffer.setFieldValue(fieldIndex, value);
				}

				buffer.applyChanges(cursor);
				cursor.commit();
			}

			// The reported source indexes are those of the select that found the records.
			return new QueryResultImpl<Void>(null, result.getSourceIndexes());
		}

		@Override
		protected String getDataType(String fieldName) throws FieldNotFoundException
		{
			ValidationUtils.checkNull(fieldName);
			// Gives the update query a field's data type by name, looked up through getField.
			return RecordsetImpl.this.getField(fieldName).getDataType();
		}
	}

	@Override
	public DeleteQuery.DeleteResult delete()
	{
		return new DeleteQueryImpl().new EmptyExpr().delete();
	}

	private class DeleteQueryImpl extends DeleteQuery
	{
		@Override
		protected QueryResult<Void> execute() throws RecordsetException
		{
			// With no condition, the whole recordset is cleared in one call instead of deleting
			// record by record.
			if (basicCondition == null && extendedCondition == null)
			{
				RecordsetImpl.this.clear();
				return new QueryResultImpl<Void>(null, CollectionUtils.toImmutableList((IndexDef) null));
			}

			QueryResult<RecordsetCursor> result;
			if (basicCondition != null)
			{
				String expression = basicCondition.getExpressionString();
				Object[] parameters = basicCondition.getParameters().toArray();
				// Only the first field is projected because the cursor is used just to reach the
				// matching records and delete them.
				String firstField = RecordsetImpl.this.getFieldNames().get(0);

				result = RecordsetImpl.this.select(firstField)
						.where(expression, parameters).execute();
			}
			else if (extendedCondition != null)
			{
				List<String> fieldNames = extendedCondition.getSourceFieldNames();
				Object predicate = extendedCondition.getPredicate();

				int arity = fieldNames.size();
				switch (arity)
				{
					case 1:
						result = RecordsetImpl.this.select(fieldNames.get(0))
								.where(fieldNames.get(0), (Predicate) predicate)
								.execute();
						break;
					case 2:
						result = RecordsetImpl.this.select(fieldNames.get(0))
								.where(fieldNames.get(0), fieldNames.get(1), (BiPredicate) predicate)
								.execute();
						break;
					case 3:
						result = RecordsetImpl.this.select(fieldNames.get(0))
								.where(fieldNames.get(0), fieldNames.get(1), fieldNames.get(2), (Predicate3) predicate)
								.execute();
						break;
					case 4:
						result = RecordsetImpl.this.select(fieldNames.get(0))
								.where(fieldNames.get(0), fieldNames.get(1), fieldNames.get(2), fieldNames.get(3), (Predicate4) predicate)
								.execute();
						break;
					default:
						throw new RuntimeException("unhandled arity: " + arity);
				}
			}
			else
			{
				throw new RuntimeException("\"where\" condition is missing");
			}

			// now let's delete each listed record.
			RecordsetCursor cursor = result.getResult();
			// The cursor is positioned once and the loop never calls next, so the loop ends only
			// when delete leaves the cursor without a current record.
			cursor.next();
			while (cursor.hasCurrent())
			{
				cursor.delete();
			}

			return new QueryResultImpl<Void>(null, result.getSourceIndexes());
		}
	}

	// -------------------- AGGREGATION --------------------

	private class AggregatingRecordsetAppenderBuilderImpl implements Recordset.AggregatingRecordsetAppenderBuilder
	{
		/**
		 * Maps each field name to its aggregation function; a second aggField call for the same
		 * field replaces the first.
		 */
		private final Map<String, AggFunction<?, ?>> fieldNameAggFunctionMap = new HashMap<>();

		@Override
		public Recordset.AggregatingRecordsetAppenderBuilder aggField(String aggFunction, String fieldName)
		{
			return aggField(aggFunction, fieldName, null);
		}

		/**
		 * elementDataType defaults to the field's own type, and the function found for it must
		 * produce values whose data type name equals the field's. A mismatch raises a
		 * RecordsetException naming both types before anything is recorded.
		 */
		@Override
		public Recordset.AggregatingRecordsetAppenderBuilder aggField(String aggFunctionName, String fieldName, String elementDataType)
		{
			ValidationUtils.checkNull(aggFunctionName);
			ValidationUtils.checkNull(fieldName);

			FieldDef fieldDef = RecordsetImpl.this.getField(fieldName);
			if (elementDataType == null)
			{
				elementDataType = fieldDef.getDataType();
			}

			AggFunction<?, ?> aggFunction = PROVIDER.getAggregationFunction(aggFunctionName, elementDataType);
			if (!fieldDef.getDataType().equals(aggFunction.getAggregatedDataType()))
			{
				throw new RecordsetException(String.format(
						"type mismatch: aggregation function %s(%s) produces aggregated values " +
								"of type %s but field %s requires values of type %s",
						aggFunctionName, elementDataType,
						aggFunction.getAggregatedDataType(),
						fieldName, fieldDef.getDataType()));
			}

			fieldNameAggFunctionMap.put(fieldName, aggFunction);
			return this;
		}

		@Override
		public RecordWriter build()
		{
			List<AggFunction<?, ?>> aggFunctions = new ArrayList<>();
			// Builds one entry per field in structure order, with null where no function was
			// registered, so positions line up with each record's values.
			for (Field field : structure.getFields())
			{
				AggFunction<?, ?> aggFunction = fieldNameAggFunctionMap.get(field.getFieldName());
				aggFunctions.add(aggFunction);
			}

			return new AggregatingRecordsetAppender(structure, records, aggFunctions);
		}
	}
}
