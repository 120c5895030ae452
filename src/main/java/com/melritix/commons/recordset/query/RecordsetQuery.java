/*
 * Builds and runs recordset queries: the static entry points hand out a builder backed by a fresh
 * ExtendedQueryImpl, whose execute method turns the collected builder state into a filled result
 * recordset. Execution first checks the query and maps every select, group-by, join and order-by
 * field to a source in the input recordsets and a column in the result. It then splits the where
 * condition into per-recordset pre-filters and an optional post-filter, and walks the joined rows
 * through a RecordsetIterator chosen by recordset count and join type. Grouped queries fill an
 * intermediate aggregation recordset that the having filter then copies into the result. The
 * iterator's cleanup always runs in a finally block, and temporary indexes, sort columns and rows
 * outside offset/limit are removed only after all rows are written.
 */
package com.melritix.commons.recordset.query;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.function.Function3;
import com.melritix.commons.function.Function4;
import com.melritix.commons.function.Predicate3;
import com.melritix.commons.function.Predicate4;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.QueryResult;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetCursor;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.recordset.ex.DuplicateRecordException;
import com.melritix.commons.recordset.ex.RecordsetException;
import com.melritix.commons.recordset.impl.AggFunction;
import com.melritix.commons.recordset.impl.DataType;
import com.melritix.commons.recordset.impl.InternalRecordReader;
import com.melritix.commons.recordset.impl.QueryResultImpl;
import com.melritix.commons.recordset.impl.RecordsetImpl;
import com.melritix.commons.recordset.impl.RecordsetImplUtils;
import com.melritix.commons.recordset.impl.RecordsetProviderImpl;
import com.melritix.commons.recordset.index.DirectIndexedFieldSpec;
import com.melritix.commons.recordset.index.IndexDef;
import com.melritix.commons.recordset.index.IndexType;
import com.melritix.commons.recordset.index.IndexedFieldSpec;
import com.melritix.commons.recordset.query.impl.CompositeRecordFilter;
import com.melritix.commons.recordset.query.impl.DerivedField;
import com.melritix.commons.recordset.query.impl.DerivedFieldSource;
import com.melritix.commons.recordset.query.impl.DirectField;
import com.melritix.commons.recordset.query.impl.DirectFieldSource;
import com.melritix.commons.recordset.query.impl.DirectFieldTarget;
import com.melritix.commons.recordset.query.impl.ExtendedCondition;
import com.melritix.commons.recordset.query.impl.Field;
import com.melritix.commons.recordset.query.impl.FieldReader;
import com.melritix.commons.recordset.query.impl.FieldSource;
import com.melritix.commons.recordset.query.impl.FieldWriter;
import com.melritix.commons.recordset.query.impl.RecordFilter;
import com.melritix.commons.recordset.query.impl.RecordsetWithAlias;
import com.melritix.commons.recordset.query.impl.basic_cond.AndExpr;
import com.melritix.commons.recordset.query.impl.basic_cond.Expr;
import com.melritix.commons.recordset.query.impl.basic_cond.FalseExpr;
import com.melritix.commons.recordset.query.impl.basic_cond.FieldExpr;
import com.melritix.commons.recordset.query.impl.basic_cond.IsNullExpr;
import com.melritix.commons.recordset.query.impl.basic_cond.OrExpr;
import com.melritix.commons.recordset.query.impl.basic_cond.RelationExpr;
import com.melritix.commons.recordset.query.impl.basic_cond.RelationOp;
import com.melritix.commons.recordset.query.impl.basic_cond.TrueExpr;
import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Fluent API used to build complex recordset queries.
 */
public final class RecordsetQuery {

   /**
    * Holds only static entry points and nested helpers, so it is never instantiated.
    */
   private RecordsetQuery() {
   }

   /**
    * Starts a query that selects the given fields.
    *
    * @param fieldNames the fields to select
    * @return a builder API
    */
   public static ExtendedQuery.SimpleSelectResult select(String... fieldNames) {
      // Each call creates its own ExtendedQueryImpl, so builder state is never shared between
      // queries; EmptyExpr is an inner class and is bound to that new instance.
      return new ExtendedQueryImpl().new EmptyExpr().select(fieldNames);
   }

   /**
    * Same as {@link #select(String...)}, but duplicate result records are dropped.
    */
   public static ExtendedQuery.SimpleSelectResult selectDistinct(String... fieldNames) {
      // Same as select(String...), with the distinct flag set so duplicate result rows are dropped
      // at commit time in execute.
      return new ExtendedQueryImpl().new EmptyExpr().selectDistinct(fieldNames);
   }

   /**
    * Starts a query whose selected fields are specified on the returned builder.
    */
   public static ExtendedQuery.ComplexSelectResult select() {
      return new ExtendedQueryImpl().new EmptyExpr().select();
   }

   /**
    * Same as {@link #select()}, but duplicate result records are dropped.
    */
   public static ExtendedQuery.ComplexSelectResult selectDistinct() {
      return new ExtendedQueryImpl().new EmptyExpr().selectDistinct();
   }

   /**
    * Supplies execute() for the builder state inherited from ExtendedQuery (recordsets with
    * aliases, select, group-by, join, where, having, order-by, distinct, offset and limit).
    */
   private static final class ExtendedQueryImpl extends ExtendedQuery {

      @Override
      protected QueryResult<Recordset> execute() throws RecordsetException {
         // All source recordsets must come from one provider, because the result and aggregation
         // recordsets are created through it and its data types are used for the new columns.
         Set<RecordsetProvider> providers = recordsetsWithAlias.stream()
               .map(recordset -> recordset.getRecordset().getRecordsetProvider())
               .collect(Collectors.toSet());
         if (providers.size() > 1) {
            throw new RecordsetException("can't join recordsets from different providers");
         }
         RecordsetProviderImpl provider = (RecordsetProviderImpl) providers.iterator().next();
         // The aggregation recordset exists only in a grouped query and holds one row per group
         // key before the having step copies rows into the result.
         boolean isGroupBy = !groupByFields.isEmpty();
         Recordset aggRecordset = isGroupBy ? provider.createRecordset() : null;
         Recordset resultRecordset = provider.createRecordset();

         // Only aliases that were actually given are checked; a recordset without an alias is left
         // as is.
         for (RecordsetWithAlias recordset : recordsetsWithAlias) {
            String alias = recordset.getAlias();
            if (alias != null) {
               RecordsetImplUtils.validateRecordsetName(alias);
            }
         }

         // Position 0 is the "from" recordset and position 1 the joined one; the join checks,
         // pre-filter slots and iterators all rely on this order.
         List<Recordset> recordsets = recordsetsWithAlias.stream()
               .map(RecordsetWithAlias::getRecordset)
               .collect(ImmutableCollectors.toImmutableList());
         List<ImmutablePair<FieldSource, DirectFieldTarget>> fieldSourceTargets = new ArrayList<>();
         List<FieldSource> joinFieldSources = new ArrayList<>();
         List<IndexedFieldSpec> orderByFieldSpecs = new ArrayList<>();
         List<String> tempOrderByFieldNames = new ArrayList<>();

         Set<String> resultFieldNames = new HashSet<>();
         Set<FieldSource> groupByFieldSources = new HashSet<>();
         // Group-by fields are turned into sources first so each select field can be matched
         // against them by FieldSource equality, not by name.
         for (Field groupByField : groupByFields) {
            groupByFieldSources.add(groupByField.createFieldSource(recordsetsWithAlias));
         }
         // In a grouped query each selected field must be either grouped or aggregated, never
         // both; without grouping no aggregate is allowed. For example, group by a with select a,
         // sum(b) passes, while adding a plain b, or selecting sum(a), throws.
         for (Field selectField : selectFields) {
            FieldSource fieldSource = selectField.createFieldSource(recordsetsWithAlias);
            if (isGroupBy) {
               boolean isGroupByField = groupByFieldSources.contains(fieldSource);
               boolean isAggField = selectField.getAggFunction() != null;
               if (isGroupByField && isAggField) {
                  throw new RecordsetException("can't group by an aggregated field");
               }
               if (!isGroupByField && !isAggField) {
                  throw new RecordsetException(
                        "can't select a non-aggregated, non-grouped-by field in an aggregation query");
               }
            } else {
               if (selectField.getAggFunction() != null) {
                  throw new RecordsetException(
                        "can't select an aggregated field without performing a \"group by\"");
               }
            }

            // Passing the names already used lets the destination name avoid clashes. Adding the
            // column to both recordsets in the same order keeps column i of the aggregation
            // recordset equal to column i of the result, which the group-by copy loop relies on.
            FieldDef destField =
                  selectField.getDestField(recordsetsWithAlias, resultFieldNames, provider);
            resultRecordset.addField(destField);
            if (isGroupBy) {
               aggRecordset.addField(destField);
            }

            resultFieldNames.add(destField.getFieldName());
            // Each select field becomes a (source, target) pair; the pair list later yields one
            // reader/writer pair per result column.
            DirectFieldTarget fieldTarget = new DirectFieldTarget(destField.getFieldName());
            fieldSourceTargets.add(new ImmutablePair<>(fieldSource, fieldTarget));
         }

         // Group-by fields that are not selected still belong to the group key, so they become
         // extra aggregation columns after the selected ones.
         List<ImmutablePair<FieldSource, DirectFieldTarget>> hiddenGroupBySourceTargets = new ArrayList<>();
         // The set starts with the selected sources, and add returns false for a source already
         // present, so each group-by field that is not selected, and not repeated, gets exactly
         // one hidden column. For select a, sum(x) group by a, b, only b is added, after a and
         // sum(x), in the aggregation recordset alone; its name still enters resultFieldNames so
         // later columns do not clash with it.
         Set<FieldSource> keyFieldSources = fieldSourceTargets.stream()
               .map(ImmutablePair::getFirst)
               .collect(Collectors.toSet());
         for (Field groupByField : groupByFields) {
            FieldSource fieldSource = groupByField.createFieldSource(recordsetsWithAlias);
            if (keyFieldSources.add(fieldSource)) {
               FieldDef destField =
                     groupByField.getDestField(recordsetsWithAlias, resultFieldNames, provider);
               aggRecordset.addField(destField);
               resultFieldNames.add(destField.getFieldName());
               hiddenGroupBySourceTargets.add(
                     new ImmutablePair<>(fieldSource, new DirectFieldTarget(destField.getFieldName())));
            }
         }

         // Join fields form a flat list of pairs: [a1, b1, a2, b2] means a1 = b1 and a2 = b2. In
         // each pair the first field may read only the from recordset, the second only the joined
         // one, and both must report the same data type name. A cross join skips these checks and
         // needs no join fields.
         if (joinType != null && joinType != JoinType.CROSS) {
            if (joinFields.size() % 2 != 0) {
               throw new IllegalArgumentException("must have an even number of join fields");
            }
            for (Field joinField : joinFields) {
               joinFieldSources.add(joinField.createFieldSource(recordsetsWithAlias));
            }
            for (int i = 0; i < joinFieldSources.size(); i += 2) {
               FieldSource field1 = joinFieldSources.get(i);
               FieldSource field2 = joinFieldSources.get(i + 1);
               List<Recordset> join1Recordsets = field1.resolveSourceRecordsets(recordsets);
               List<Recordset> join2Recordsets = field2.resolveSourceRecordsets(recordsets);

               if (!join1Recordsets.equals(Arrays.asList(recordsets.get(0)))) {
                  throw new RecordsetException(
                        "joinField1 must specify a field based on the \"from\" recordset only");
               }
               if (!join2Recordsets.equals(Arrays.asList(recordsets.get(1)))) {
                  throw new RecordsetException(
                        "joinField2 must specify a field based on the \"join\" recordset only");
               }

               String dataType1 = field1.getDataType(recordsets);
               String dataType2 = field2.getDataType(recordsets);
               if (!dataType1.equals(dataType2)) {
                  throw new RecordsetException(String
                        .format("join fields are not of the same data type: %s != %s", dataType1, dataType2));
               }
            }
         }

         // Returns an empty result without scanning when nothing can be produced: no select
         // fields, a zero limit, an empty single source, an empty driving side of an outer join
         // (index 0 for left, index 1 for right), or any empty side of a cross or inner join. The
         // source index list then holds one null entry and the prefiltered flags, present only for
         // joins, are all false.
         if (selectFields.isEmpty() ||
               limit != null && limit == 0 ||
               joinType == null && recordsets.get(0).isEmpty() ||
               joinType == JoinType.LEFT_OUTER && recordsets.get(0).isEmpty() ||
               joinType == JoinType.RIGHT_OUTER && recordsets.get(1).isEmpty() ||
               (joinType == JoinType.CROSS || joinType == JoinType.INNER) &&
                     recordsets.stream().filter(Recordset::isEmpty).findAny().isPresent()) {
            List<IndexDef> sourceIndexes = CollectionUtils.toImmutableList((IndexDef) null);
            boolean[] prefiltered = joinType != null ? new boolean[recordsets.size()] : null;
            return new QueryResultImpl<>(resultRecordset, sourceIndexes, prefiltered);
         }

         // One slot per source recordset; a null slot means that recordset is scanned without a
         // pre-filter.
         List<RecordsetImpl.PreFilter> wherePreFilters = new ArrayList<>(Collections.nCopies(recordsets.size(), null));
         RecordFilter wherePostFilter = null;

         // The basic condition is resolved against the aliased recordsets first, and the resulting
         // filter is then checked for a constant outcome.
         if (basicWhereCondition != null) {
            basicWhereCondition.resolve(recordsetsWithAlias, provider);
            RecordFilter whereFilter = basicWhereCondition.getFilter();
            // A condition that is always false gives an empty result at once; for joins, every
            // recordset is then reported as prefiltered.
            if (whereFilter instanceof FalseExpr) {
               List<IndexDef> sourceIndexes = CollectionUtils.toImmutableList((IndexDef) null);
               boolean[] prefiltered = null;
               if (joinType != null) {
                  prefiltered = new boolean[recordsets.size()];
                  Arrays.fill(prefiltered, true);
               }
               return new QueryResultImpl<>(resultRecordset, sourceIndexes, prefiltered);
            } else if (whereFilter instanceof TrueExpr) {
               // leave filters at null
            } else if (recordsets.size() == 1) {
               wherePreFilters.set(0,
                     new RecordsetImpl.PreFilter(basicWhereCondition.getExpression(), null));
            } else {
               // if the join is an outer join, skip pre-filtering if the where condition depends on
               // fields from all the tables (join field + some non-join field)
               com.melritix.commons.recordset.query.impl.basic_cond.Expr expr = basicWhereCondition.getExpression();
               // getPreFilter keeps only the parts of the condition that read one recordset and
               // turns the rest into TrueExpr. For example, A.x = 1 AND B.y = 2 gives x = 1 for
               // recordset 0 and y = 2 for recordset 1, while A.x = 1 OR B.y = 2 reduces to
               // TrueExpr on both sides and leaves both slots null.
               if (!joinType.isOuter() || !expr.dependsOnAnyField(recordsets, joinFieldSources)) {
                  for (int recordsetIndex = 0; recordsetIndex < recordsets.size(); recordsetIndex++) {
                     com.melritix.commons.recordset.query.impl.basic_cond.Expr preFilter =
                           getPreFilter(expr, recordsetIndex);
                     if (preFilter instanceof TrueExpr) {
                        preFilter = null;
                     }
                     if (preFilter != null) {
                        wherePreFilters.set(recordsetIndex,
                              new RecordsetImpl.PreFilter(preFilter, null));
                     }
                  }
               }

               // A pre-filter only removes rows on one side, so the full expression still runs on
               // every joined row.
               wherePostFilter = expr;
            }
         } else if (extendedWhereCondition != null) {
            extendedWhereCondition.resolve(recordsetsWithAlias);
            if (recordsets.size() == 1) {
               wherePreFilters.set(0,
                     new RecordsetImpl.PreFilter(null, extendedWhereCondition.getPreFilter(0)));
            } else {
               // Tracks whether a pre-filter was placed, because that decides below whether the
               // condition must also run on joined rows.
               boolean hasPreFilter = false;
               // if the join is an outer join, skip pre-filtering if the where condition depends on
               // fields from all the tables (join field + some non-join field)
               if (!joinType.isOuter() || !extendedWhereCondition.dependsOnAnyField(recordsets, joinFieldSources)) {
                  for (int recordsetIndex = 0; recordsetIndex < recordsets.size(); recordsetIndex++) {
                     RecordFilter preFilter = extendedWhereCondition.getPreFilter(recordsetIndex);
                     if (preFilter != null) {
                        wherePreFilters.set(recordsetIndex,
                              new RecordsetImpl.PreFilter(null, preFilter));
                        // stop after the first extractable pre-filter
                        hasPreFilter = true;
                        break;
                     }
                  }
               }

               // If no pre-filter was placed, or the join is outer, the full filter runs on each
               // joined row; after a pre-filter on an inner or cross join, joined rows are not
               // checked again.
               if (!hasPreFilter || joinType.isOuter()) {
                  wherePostFilter = extendedWhereCondition.getFilter();
               }
            }
         }

         // Having conditions are resolved against the aggregation recordset alone, with no alias,
         // so they read grouped and aggregated columns rather than source fields.
         RecordFilter havingFilter = null;

         if (basicHavingCondition != null) {
            basicHavingCondition.resolve(
                  Arrays.asList(new RecordsetWithAlias(aggRecordset, null)), provider);
            havingFilter = basicHavingCondition.getFilter();
            // A having condition that is always false also gives an empty result at once, with the
            // same prefiltered flags as an always-false where condition.
            if (havingFilter instanceof FalseExpr) {
               List<IndexDef> sourceIndexes = CollectionUtils.toImmutableList((IndexDef) null);
               boolean[] prefiltered = null;
               if (joinType != null) {
                  prefiltered = new boolean[recordsets.size()];
                  Arrays.fill(prefiltered, true);
               }
               return new QueryResultImpl<>(resultRecordset, sourceIndexes, prefiltered);
            } else if (havingFilter instanceof TrueExpr) {
               havingFilter = null;
            }
         } else if (extendedHavingCondition != null) {
            extendedHavingCondition.resolve(
                  Arrays.asList(new RecordsetWithAlias(aggRecordset, null)));
            havingFilter = extendedHavingCondition.getFilter();
         }

         // An order-by field equal to a selected source sorts on that result column; a field
         // matching several selected columns adds one sort spec per match.
         for (Field orderByField : orderByFields) {
            FieldSource fieldSource = orderByField.createFieldSource(recordsetsWithAlias);
            boolean foundSource = false;
            for (ImmutablePair<FieldSource, DirectFieldTarget> sourceTarget : fieldSourceTargets) {
               if (sourceTarget.getFirst()
                     .equals(fieldSource)) {
                  foundSource = true;
                  orderByFieldSpecs.add(new DirectIndexedFieldSpec(sourceTarget.getSecond()
                        .getFieldName(), orderByField.isDescending()));
               }
            }
            // An unselected order-by field is allowed only without grouping. It then gets an extra
            // result column filled like any selected field and listed in tempOrderByFieldNames, so
            // it can be removed once the result is complete.
            if (!foundSource) {
               if (isGroupBy) {
                  throw new RecordsetException("can't order by a field which is not also selected, "
                        + "in a group-by query");
               }
               FieldDef destField =
                     orderByField.getDestField(recordsetsWithAlias, resultFieldNames, provider);
               resultRecordset.addField(destField);
               resultFieldNames.add(destField.getFieldName());
               String fieldName = destField.getFieldName();
               DirectFieldTarget fieldTarget = new DirectFieldTarget(fieldName);
               fieldSourceTargets.add(new ImmutablePair<>(fieldSource, fieldTarget));
               orderByFieldSpecs.add(new DirectIndexedFieldSpec(fieldName, orderByField.isDescending()));
               tempOrderByFieldNames.add(fieldName);
            }
         }

         // While rows are appended, the result's primary index is a non-unique sorted index on the
         // order-by columns; it is dropped again once all rows are written.
         if (!orderByFields.isEmpty()) {
            resultRecordset.setPrimaryIndex(new IndexDef("orderBy", orderByFieldSpecs, false,
                  EnumSet.of(IndexType.SORTED)));
         }

         // A unique hashed index over every result column, including any temporary order-by
         // columns added above, makes commit throw DuplicateRecordException for a repeated row,
         // which the fill loop ignores.
         if (distinct) {
            resultRecordset.addSecondaryIndex(IndexDef.createAscendingIndex("distinct",
                  resultRecordset.getFieldNames(), true, EnumSet.of(IndexType.HASHED)));
         }

         // Writers for the selected columns are built from the result recordset, but in a grouped
         // query they write through the aggregating appender; this works because selected columns
         // share positions in both recordsets. Hidden group-by columns exist only in the
         // aggregation recordset, so their writers are built from it.
         List<ImmutablePair<FieldReader, FieldWriter>> readerWriters = new ArrayList<>();
         for (ImmutablePair<FieldSource, DirectFieldTarget> sourceTarget : fieldSourceTargets) {
            FieldSource source = sourceTarget.getFirst();
            DirectFieldTarget target = sourceTarget.getSecond();
            FieldReader reader = source.getFieldReader(recordsets);
            FieldWriter writer = target.getFieldWriter(resultRecordset);
            readerWriters.add(new ImmutablePair<>(reader, writer));
         }
         for (ImmutablePair<FieldSource, DirectFieldTarget> sourceTarget : hiddenGroupBySourceTargets) {
            readerWriters.add(new ImmutablePair<>(sourceTarget.getFirst().getFieldReader(recordsets),
                  sourceTarget.getSecond().getFieldWriter(aggRecordset)));
         }

         // The iterator may add a temporary index to a source recordset, so the finally block
         // below calls cleanup even when execution fails.
         RecordsetIterator iterator =
               makeRecordsetIterator(recordsetsWithAlias, wherePreFilters, joinType, joinFieldSources, provider);
         try {
            List<InternalRecordReader> recordReaders = iterator.getRecordReaders();

            RecordWriter appender;
            if (isGroupBy) {
               List<String> groupByFieldNames = new ArrayList<>();
               // Each selected field is registered either as an aggregate, under the aggregation
               // recordset's column name at the same position, or as part of the group key.
               Recordset.AggregatingRecordsetAppenderBuilder builder = aggRecordset.createAggregatingAppender();
               for (int fieldIndex = 0; fieldIndex < selectFields.size(); fieldIndex++) {
                  Field field = selectFields.get(fieldIndex);
                  String resolvedFieldName = aggRecordset.getFieldNames().get(fieldIndex);
                  AggFunction<?, ?> aggFunction =
                        field.getAggregationFunction(recordsetsWithAlias, provider);
                  if (aggFunction != null) {
                     builder.aggField(aggFunction.getFunctionName(), resolvedFieldName,
                           aggFunction.getElementDataType());
                  } else {
                     groupByFieldNames.add(resolvedFieldName);
                  }
               }
               // Hidden group-by columns follow the selected key columns in the key, so groups are
               // split by them even though they are not returned.
               for (ImmutablePair<FieldSource, DirectFieldTarget> sourceTarget : hiddenGroupBySourceTargets) {
                  groupByFieldNames.add(sourceTarget.getSecond().getFieldName());
               }
               // The key columns form a unique hashed primary index, set before the appender is
               // built, so the aggregation recordset keeps one row per distinct key.
               aggRecordset.setPrimaryIndex(IndexDef.createAscendingIndex("groupBy", groupByFieldNames,
                     true, EnumSet.of(IndexType.HASHED)));

               appender = builder.build();
            } else {
               appender = resultRecordset.createAppender();
            }

            // For each joined row, the post-filter and every field reader receive one reader per
            // source recordset, in from/join order, reading the iterator's current row.
            while (iterator.next()) {
               if (wherePostFilter != null && !wherePostFilter.accept(recordReaders)) {
                  continue;
               }

               for (ImmutablePair<FieldReader, FieldWriter> readerWriter : readerWriters) {
                  FieldReader reader = readerWriter.getFirst();
                  FieldWriter writer = readerWriter.getSecond();
                  Object value = reader.readFieldValue(recordReaders);
                  writer.writeFieldValue(appender::setFieldValue, value);
               }

               // Only duplicate rows are dropped here, so with distinct set the first of several
               // equal rows is kept.
               try {
                  appender.commit();
               } catch (DuplicateRecordException ignored) {
               }
            }

            // Copies each group row that passes the having filter into the result. Only the first
            // selectFields.size() columns are copied, so hidden group-by columns never reach the
            // result.
            if (isGroupBy) {
               RecordsetCursor source = aggRecordset.cursor();
               RecordWriter dest = resultRecordset.createAppender();
               // The having filter was resolved against the aggregation recordset alone, so it
               // gets a single reader over the group cursor's current row.
               List<InternalRecordReader> havingReaders =
                     havingFilter != null ? Arrays.asList(source::getFieldValue) : null;
               while (source.hasNext()) {
                  source.next();
                  if (havingFilter != null && !havingFilter.accept(havingReaders)) {
                     continue;
                  }
                  for (int fieldIndex = 0; fieldIndex < selectFields.size(); fieldIndex++) {
                     dest.setFieldValue(fieldIndex, source.getFieldValue(fieldIndex));
                  }
                  dest.commit();
               }
            }

            // The order-by and distinct indexes are needed only while rows are appended and are
            // removed before the result is returned.
            if (!orderByFields.isEmpty()) {
               resultRecordset.setPrimaryIndex(null);
            }

            if (distinct) {
               resultRecordset.removeSecondaryIndex("distinct");
            }

            // Temporary sort columns are removed after both indexes are dropped; both of those
            // indexes covered these columns.
            for (String fieldName : tempOrderByFieldNames) {
               resultRecordset.removeField(fieldName);
            }

            // Offset and limit are applied after sorting by deleting rows. With 10 rows, offset 3
            // and limit 4, start is 3 and end is 7, so rows 3 to 6 remain. With offset 12, start
            // 12 is not below end 10, so the result is cleared. An offset given without a limit
            // trims nothing.
            if (limit != null) {
               int size = resultRecordset.size();
               int start = offset != null ? offset : 0;
               int end = Math.min(start + limit, size);
               if (start >= end) {
                  resultRecordset.clear();
               } else if (start != 0 || end != size) {
                  RecordsetCursor cursor = resultRecordset.cursor();

                  // remove everything before start
                  cursor.next();
                  // Deleting the row under the cursor start times removes the leading rows while
                  // the cursor stays at the front.
                  for (int i = 0; i < start; i++) {
                     cursor.delete();
                  }

                  // remove everything after end
                  cursor.position(end - start);
                  // Deletes until the cursor has no current row, so every row from position end -
                  // start onward goes.
                  while (cursor.hasCurrent()) {
                     cursor.delete();
                  }
               }
            }

            // Source indexes and prefiltered flags come from the iterator, because only it knows
            // which queries it ran on each source.
            return new QueryResultImpl<>(resultRecordset, iterator.getSourceIndexes(),
                  iterator.getRecordsetsPrefiltered());
         } finally {
            iterator.cleanup();
         }
      }
   }

   /**
    * Rewrites a condition into one that reads only the given recordset. FieldExpr leaves on that
    * recordset are re-indexed to 0, since the pre-filter runs on that recordset alone; leaves on
    * other recordsets become TrueExpr. And/Or nodes are rebuilt from the rewritten children and
    * simplified, so an OR containing a TrueExpr branch can collapse to TrueExpr. Any other node
    * type throws.
    */
   private static Expr getPreFilter(Expr expr, int recordsetIndex) {
      ValidationUtils.checkNull(expr);

      if (expr instanceof FieldExpr) {
         return ((FieldExpr) expr).getRecordsetIndex() == recordsetIndex
               ? ((FieldExpr) expr).withRecordsetIndex(0)
               : TrueExpr.getInstance();
      }

      if (expr instanceof AndExpr) {
         List<Expr> exprs = ((AndExpr) expr).getExprs();
         exprs = exprs.stream()
               .map(e -> getPreFilter(e, recordsetIndex))
               .collect(ImmutableCollectors.toImmutableList());
         return new AndExpr(exprs).simplify();
      }

      if (expr instanceof OrExpr) {
         List<Expr> exprs = ((OrExpr) expr).getExprs();
         exprs = exprs.stream()
               .map(e -> getPreFilter(e, recordsetIndex))
               .collect(ImmutableCollectors.toImmutableList());
         return new OrExpr(exprs).simplify();
      }

      if (expr instanceof TrueExpr || expr instanceof FalseExpr) {
         return expr;
      }

      throw new RuntimeException("unhandled expression type: " + expr.getClass()
            .getName());
   }

   /**
    * Splits the flat join field list into parallel lists for each side and picks the iterator by
    * recordset count and join type. A right outer join passes the joined recordset, its pre-filter
    * and its join fields as the driving side and sets swapReaders, so readers still come back in
    * from/join order.
    */
   private static RecordsetIterator makeRecordsetIterator(List<RecordsetWithAlias> recordsets,
                                                          List<RecordsetImpl.PreFilter> preFilters,
                                                          ExtendedQuery.JoinType joinType,
                                                          List<FieldSource> joinFieldSources,
                                                          RecordsetProvider provider) {
      ValidationUtils.checkNull(recordsets);
      ValidationUtils.checkNull(preFilters);
      ValidationUtils.checkNull(joinFieldSources);
      ValidationUtils.checkNull(provider);

      if (recordsets.size() != preFilters.size()) {
         throw new IllegalArgumentException("recordsets and preFilters must be the same size");
      }

      List<FieldSource> joinFieldSources1 = null;
      List<FieldSource> joinFieldSources2 = null;
      // Pair i becomes element i of both lists, so [a1, b1, a2, b2] gives [a1, a2] and [b1, b2].
      if (!joinFieldSources.isEmpty()) {
         int pairs = joinFieldSources.size() / 2;
         joinFieldSources1 = new ArrayList<>(pairs);
         joinFieldSources2 = new ArrayList<>(pairs);
         for (int i = 0; i < joinFieldSources.size(); i += 2) {
            joinFieldSources1.add(joinFieldSources.get(i));
            joinFieldSources2.add(joinFieldSources.get(i + 1));
         }
      }

      switch (recordsets.size()) {
         case 1:
            return new SimpleRecordsetIterator(recordsets.get(0)
                  .getRecordset(),
                  preFilters.get(0));

         case 2:
            ValidationUtils.checkNull(joinType);
            // Only a cross join may have an odd number of join fields, since it does not use them.
            if (joinType != ExtendedQuery.JoinType.CROSS && joinFieldSources.size() % 2 != 0) {
               throw new IllegalArgumentException("must have an even number of join fields");
            }
            switch (joinType) {
               case CROSS:
                  return new CrossJoinRecordsetIterator(recordsets.get(0).getRecordset(),
                        recordsets.get(1).getRecordset(), preFilters.get(0), preFilters.get(1));

               case INNER:
                  return new FieldJoinRecordsetIterator(recordsets.get(0), recordsets.get(1),
                        preFilters.get(0), preFilters.get(1), joinFieldSources1, joinFieldSources2, false, false);

               case LEFT_OUTER:
                  return new FieldJoinRecordsetIterator(recordsets.get(0), recordsets.get(1),
                        preFilters.get(0), preFilters.get(1), joinFieldSources1, joinFieldSources2, true, false);

               case RIGHT_OUTER:
                  return new FieldJoinRecordsetIterator(recordsets.get(1), recordsets.get(0),
                        preFilters.get(1), preFilters.get(0), joinFieldSources2, joinFieldSources1, true, true);

               default:
                  throw new RuntimeException("unsupported join type: " + joinType);
            }

         default:
            throw new RuntimeException("unsupported number of recordsets: " + recordsets.size());
      }
   }

   /**
    * getRecordReaders is called once before the loop and returns readers that always read the
    * current row; next moves to the following combined row and returns false at the end; cleanup
    * by default does nothing.
    */
   private interface RecordsetIterator {

      List<InternalRecordReader> getRecordReaders();

      boolean next();

      List<IndexDef> getSourceIndexes();

      boolean[] getRecordsetsPrefiltered();

      default void cleanup() {
      }
   }

   /**
    * Scans one recordset with its optional pre-filter through a single basic query.
    */
   private static class SimpleRecordsetIterator implements RecordsetIterator {

      private final RecordsetCursor cursor;
      private final IndexDef index;
      private final boolean prefiltered;

      public SimpleRecordsetIterator(Recordset recordset, RecordsetImpl.PreFilter preFilter) {
         ValidationUtils.checkNull(recordset);

         QueryResult<RecordsetCursor> result = ((RecordsetImpl) recordset).new BasicQueryBuilder()
               .setPreFilter(preFilter)
               .build()
               .execute();
         this.cursor = result.getResult();
         this.index = result.getSourceIndex();
         // A recordset counts as prefiltered exactly when a pre-filter object was passed, even if
         // that object holds no condition.
         this.prefiltered = preFilter != null;
      }

      @Override
      public List<InternalRecordReader> getRecordReaders() {
         // The reader is bound to the cursor, so it always reads the row the cursor is currently
         // on.
         return Arrays.asList(cursor::getFieldValue);
      }

      /**
       * Advances only when another row exists, so a false return leaves the cursor where it was.
       */
      @Override
      public boolean next() {
         boolean hasNext = cursor.hasNext();
         if (hasNext) {
            cursor.next();
         }
         return hasNext;
      }

      @Override
      public List<IndexDef> getSourceIndexes() {
         return CollectionUtils.toImmutableList(index);
      }

      @Override
      public boolean[] getRecordsetsPrefiltered() {
         return new boolean[]{prefiltered};
      }
   }

   /**
    * Nested-loop product of two pre-filtered scans: for 2 and 3 rows it yields 6 combinations in
    * the order (r1,s1), (r1,s2), (r1,s3), (r2,s1) and so on.
    */
   private static class CrossJoinRecordsetIterator implements RecordsetIterator {

      private final RecordsetCursor cursor1;
      private final RecordsetCursor cursor2;
      private final IndexDef index1;
      private final IndexDef index2;
      private final boolean prefiltered1;
      private final boolean prefiltered2;

      public CrossJoinRecordsetIterator(Recordset recordset1, Recordset recordset2,
                                        RecordsetImpl.PreFilter preFilter1, RecordsetImpl.PreFilter preFilter2) {
         ValidationUtils.checkNull(recordset1);
         ValidationUtils.checkNull(recordset2);

         QueryResult<RecordsetCursor> result1 = ((RecordsetImpl) recordset1).new BasicQueryBuilder()
               .setPreFilter(preFilter1)
               .build()
               .execute();
         QueryResult<RecordsetCursor> result2 = ((RecordsetImpl) recordset2).new BasicQueryBuilder()
               .setPreFilter(preFilter2)
               .build()
               .execute();
         this.cursor1 = result1.getResult();
         this.cursor2 = result2.getResult();
         this.index1 = result1.getSourceIndex();
         this.index2 = result2.getSourceIndex();
         this.prefiltered1 = preFilter1 != null;
         this.prefiltered2 = preFilter2 != null;
         // The outer cursor is placed on its first row here, because next treats a current outer
         // row as the start condition and only steps the inner cursor.
         cursor1.next();
      }

      @Override
      public List<InternalRecordReader> getRecordReaders() {
         return Arrays.asList(cursor1::getFieldValue, cursor2::getFieldValue);
      }

      @Override
      public boolean next() {
         // When the inner cursor is exhausted, the outer cursor moves on and the inner one
         // rewinds; the loop ends once the outer cursor has no current row, which also covers an
         // empty outer side.
         while (cursor1.hasCurrent()) {
            if (cursor2.hasNext()) {
               cursor2.next();
               return true;
            }
            cursor1.next();
            cursor2.beforeFirst();
         }
         return false;
      }

      @Override
      public List<IndexDef> getSourceIndexes() {
         return CollectionUtils.toImmutableList(index1, index2);
      }

      @Override
      public boolean[] getRecordsetsPrefiltered() {
         return new boolean[]{prefiltered1, prefiltered2};
      }
   }

   /**
    * Joins on field equality: the driving recordset is scanned sorted by its join fields, and for
    * each row the other recordset is queried for rows whose join fields equal the driving row's
    * values. Sorting keeps equal keys next to each other, so a repeated key reuses the previous
    * lookup by rewinding it. For an outer join, a driving row without matches is emitted once with
    * nulls on the other side.
    */
   private static class FieldJoinRecordsetIterator implements RecordsetIterator {

      private final RecordsetCursor cursor1;
      private final IndexDef index1;
      private final boolean prefiltered1;
      private final List<Supplier<Object>> joinFieldReaders1;
      /**
       * Join key of the last lookup; null until the first driving row, so the first row always
       * runs a query.
       */
      private List<Object> joinFieldValues1;
      private final Recordset recordset2;
      private final RecordsetImpl.PreFilter preFilter2;
      /**
       * Null until the first lookup in next; replaced by each new query when the join key changes.
       */
      private RecordsetCursor cursor2;
      /**
       * Set from the first lookup only, and null if the driving side has no rows.
       */
      private IndexDef index2;
      private boolean prefiltered2;
      private final List<FieldSource> joinFieldSources2;
      /**
       * True while the current output row is a driving row without matches, so every field of the
       * other side reads as null.
       */
      private boolean emitEmptyOuterRecord;
      private final boolean leftOuterJoin;
      private final boolean swapReaders;
      /**
       * Name of the temporary index added to the second recordset, or null if none was added;
       * cleanup removes it.
       */
      private final String recordset2TempIndexName;

      public FieldJoinRecordsetIterator(RecordsetWithAlias recordset1, RecordsetWithAlias recordset2,
                                        RecordsetImpl.PreFilter preFilter1, RecordsetImpl.PreFilter preFilter2,
                                        List<FieldSource> joinFieldSources1, List<FieldSource> joinFieldSources2,
                                        boolean leftOuterJoin, boolean swapReaders) {
         ValidationUtils.checkNull(recordset1);
         ValidationUtils.checkNull(recordset2);
         ValidationUtils.checkEmptyCollection(joinFieldSources1);
         ValidationUtils.checkEmptyCollection(joinFieldSources2);

         if (joinFieldSources1.size() != joinFieldSources2.size()) {
            throw new IllegalArgumentException(
                  "must have the same number of join fields for each source recordset");
         }

         // Besides the cursor, returns the column positions of the join values in that cursor,
         // which may include computed columns for derived join fields.
         ImmutablePair<QueryResult<RecordsetCursor>, List<Integer>> query1 =
               selectAllOrderBy(recordset1.getRecordset(), preFilter1, joinFieldSources1);
         this.cursor1 = query1.getFirst()
               .getResult();
         this.index1 = query1.getFirst()
               .getSourceIndex();
         List<Integer> joinFieldIndexes1 = query1.getSecond();
         // The suppliers read the cursor's current row, so calling them after cursor1.next()
         // yields the new row's join key.
         this.joinFieldReaders1 = joinFieldIndexes1.stream()
               .map(fieldIndex -> (Supplier<Object>) () -> cursor1.getFieldValue(fieldIndex))
               .collect(Collectors.toList());
         this.prefiltered1 = preFilter1 != null;

         this.recordset2 = recordset2.getRecordset();
         this.preFilter2 = preFilter2;
         this.joinFieldSources2 = joinFieldSources2;
         this.prefiltered2 = preFilter2 != null;

         this.leftOuterJoin = leftOuterJoin;

         this.swapReaders = swapReaders;

         // add a temporary index on the second recordset's join fields when none can serve the lookups
         String tempIndexName = null;
         // A temporary sorted index is added only when more than one driving row will cause
         // lookups, the second side has no pre-filter, every join field of that side is a plain
         // field, and no existing index can serve filtering on those fields. Its name is chosen so
         // it does not clash with an existing index.
         if (cursor1.size() > 1
               && preFilter2 == null
               && joinFieldSources2.stream()
               .allMatch(DirectFieldSource.class::isInstance)) {
            List<String> fieldNames = joinFieldSources2.stream()
                  .map(DirectFieldSource.class::cast)
                  .map(DirectFieldSource::getFieldName)
                  .collect(Collectors.toList());
            RecordsetImpl rs2 = (RecordsetImpl) recordset2.getRecordset();
            if (!rs2.hasIndexForFiltering(fieldNames)) {
               tempIndexName = RecordsetImplUtils.generateUnusedSymbol("tempJoinIndex", rs2::hasIndex);
               List<IndexedFieldSpec> fieldSpecs = fieldNames.stream()
                     .map(IndexedFieldSpec::field)
                     .collect(Collectors.toList());
               rs2.addSecondaryIndex(new IndexDef(tempIndexName, fieldSpecs, false, EnumSet.of(IndexType.SORTED)));
            }
         }
         this.recordset2TempIndexName = tempIndexName;
      }

      @Override
      public List<InternalRecordReader> getRecordReaders() {
         InternalRecordReader reader1 = cursor1::getFieldValue;
         // For an outer join the second reader returns null for every field while an empty outer
         // row is emitted, so the unmatched driving row is joined with nulls.
         InternalRecordReader reader2 = leftOuterJoin
               ? fieldIndex -> emitEmptyOuterRecord ? null : cursor2.getFieldValue(fieldIndex)
               : fieldIndex -> cursor2.getFieldValue(fieldIndex);
         // For a right outer join the driving recordset is the joined one, so swapping puts the
         // from recordset's reader back at position 0, where the post-filter and field readers
         // expect it.
         return swapReaders ? Arrays.asList(reader2, reader1) : Arrays.asList(reader1, reader2);
      }

      @Override
      public boolean next() {
         // Loops until it can return a row: first the remaining matches of the current driving
         // row, then the next driving row with a new or rewound lookup. An inner join skips
         // driving rows without matches.
         while (true) {
            if (cursor2 != null && cursor2.hasNext()) {
               cursor2.next();
               return true;
            }

            if (!cursor1.hasNext()) {
               return false;
            }

            cursor1.next();

            List<Object> values1 =
                  joinFieldReaders1.stream()
                        .map(Supplier::get)
                        .collect(Collectors.toList());
            // Equal keys are adjacent because the driving side is sorted on them, so the previous
            // cursor is rewound instead of querying again. On the first row joinFieldValues1 is
            // null and the lookup always runs.
            if (values1.equals(joinFieldValues1)) {
               cursor2.beforeFirst();
            } else {
               joinFieldValues1 = values1;
               QueryResult<RecordsetCursor> result =
                     selectAllWhereEquals(recordset2, preFilter2, joinFieldSources2, values1);
               cursor2 = result.getResult();
               if (index2 == null) {
                  index2 = result.getSourceIndex();
               }
            }

            // An empty lookup returns the driving row once with the flag set. On the next call the
            // empty cursor has no next row, so iteration moves to the following driving row; a
            // non-empty lookup clears the flag and its first match is returned on the next pass of
            // the loop.
            if (leftOuterJoin) {
               if (cursor2.isEmpty()) {
                  emitEmptyOuterRecord = true;
                  return true;
               } else {
                  emitEmptyOuterRecord = false;
               }
            }
         }
      }

      /**
       * Selects every column of the recordset plus one computed column per derived join field,
       * ordered by all join fields, and returns the join fields' column positions. For fields [id,
       * name] with join fields name and f(id), the selection is [id, name, f] and the positions
       * are [1, 2].
       */
      private static ImmutablePair<QueryResult<RecordsetCursor>, List<Integer>> selectAllOrderBy(
            Recordset recordset, RecordsetImpl.PreFilter preFilter, List<FieldSource> orderByFieldSources) {
         ValidationUtils.checkNull(recordset);
         ValidationUtils.checkNull(orderByFieldSources);

         List<Integer> fieldIndexes = new ArrayList<>(orderByFieldSources.size());

         List<String> existingFieldNames = recordset.getFieldNames();
         ImmutableListBuilder<Field> selectFields =
               new ImmutableListBuilder<>(existingFieldNames.size() + orderByFieldSources.size());
         for (String fieldName : existingFieldNames) {
            selectFields.add(new DirectField(fieldName));
         }

         ImmutableListBuilder<Field> orderByFields = new ImmutableListBuilder<>();
         for (FieldSource orderByFieldSource : orderByFieldSources) {
            if (orderByFieldSource instanceof DirectFieldSource) {
               String fieldName = ((DirectFieldSource) orderByFieldSource).getFieldName();
               orderByFields.add(new DirectField(fieldName));
               fieldIndexes.add(recordset.getFieldIndex(fieldName));
            } else {
               DerivedFieldSource derivedFieldSource = (DerivedFieldSource) orderByFieldSource;

               // Candidate names are "unnamed", then "unnamed2", "unnamed3" and so on until one is
               // not among the existing names.
               String baseName = "unnamed";
               String newFieldName = baseName;
               int i = 2;
               while (existingFieldNames.contains(newFieldName)) {
                  newFieldName = baseName + i;
                  i += 1;
               }
               existingFieldNames.add(newFieldName);

               List<String> sourceFields = derivedFieldSource.getSourceFieldNames();
               String dataType = derivedFieldSource.getDataType();
               Object function = derivedFieldSource.getFunction();
               Field orderByField = new DerivedField(sourceFields, dataType, function);
               selectFields.add(orderByField);
               orderByFields.add(orderByField);
               // A derived column is the last one added so far, so its position is the current
               // select list size minus one.
               fieldIndexes.add(selectFields.size() - 1);
            }
         }

         QueryResult<RecordsetCursor> result = ((RecordsetImpl) recordset).new BasicQueryBuilder()
               .setPreFilter(preFilter)
               .setSelectFields(selectFields.freeze())
               .setOrderByFields(orderByFields.freeze())
               .build()
               .execute();
         return new ImmutablePair<>(result, fieldIndexes);
      }

      /**
       * Queries the recordset for rows whose join fields equal the given values, combined with the
       * optional pre-filter. Plain fields become condition expressions, derived fields become
       * record filters, and both groups are handed together as one pre-filter to a single basic
       * query.
       */
      private static QueryResult<RecordsetCursor> selectAllWhereEquals(Recordset recordset,
                                                                       RecordsetImpl.PreFilter preFilter,
                                                                       List<FieldSource> fieldSources,
                                                                       List<Object> values) {
         ValidationUtils.checkNull(recordset);
         ValidationUtils.checkNull(fieldSources);
         ValidationUtils.checkNull(values);

         if (fieldSources.size() != values.size()) {
            throw new IllegalArgumentException("fieldSources and values must have the same length");
         }

         List<Expr> exprs = new ArrayList<>(fieldSources.size() + 1);
         List<RecordFilter> filters = new ArrayList<>(fieldSources.size() + 1);
         boolean hasPreFilterExpr = false;
         if (preFilter != null) {
            if (preFilter.getExpr() != null) {
               exprs.add(preFilter.getExpr());
               hasPreFilterExpr = true;
            }
            if (preFilter.getRecordFilter() != null) {
               filters.add(preFilter.getRecordFilter());
            }
         }

         for (int i = 0; i < fieldSources.size(); i++) {
            FieldSource fieldSource = fieldSources.get(i);
            Object value = values.get(i);

            if (fieldSource instanceof DirectFieldSource) {
               String fieldName = ((DirectFieldSource) fieldSource).getFieldName();
               int fieldIndex = recordset.getFieldIndex(fieldName);
               Expr expr;
               // A non-null value becomes an equality test using the comparator of the column's
               // data type from the provider; a null value becomes an is-null test, so a null join
               // key matches rows whose field is null. For values [5, null] on fields a and b this
               // gives a = 5 and b IS NULL.
               if (value != null) {
                  String dataTypeName = recordset.getFields()
                        .get(fieldIndex)
                        .getDataType();
                  DataType<?> dataType = ((RecordsetProviderImpl) recordset.getRecordsetProvider())
                        .getDataType(dataTypeName);
                  expr = new RelationExpr(fieldName, RelationOp.EQ, value, false, 0, fieldIndex,
                        (Comparator<Object>) dataType.getComparator());
               } else {
                  expr = new IsNullExpr(fieldName, 0, fieldIndex);
               }
               exprs.add(expr);
            } else {
               // A derived join field has a match when its function applied to its source fields
               // equals the value by Objects.equals, so null equals null here as well. Functions
               // of one to four source fields are supported; any other count throws.
               DerivedFieldSource derivedFieldSource = (DerivedFieldSource) fieldSource;
               List<String> sourceFieldNames = derivedFieldSource.getSourceFieldNames();
               Object function = derivedFieldSource.getFunction();
               Object predicate;
               switch (sourceFieldNames.size()) {
                  case 1:
                     predicate =
                           (Predicate<Object>) input -> Objects.equals(value,
                                 ((Function<Object, Object>) function).apply(input));
                     break;

                  case 2:
                     predicate =
                           (BiPredicate<Object, Object>) (input1, input2) -> Objects.equals(value,
                                 ((BiFunction<Object, Object, ?>) function).apply(input1, input2));
                     break;

                  case 3:
                     predicate =
                           (Predicate3<Object, Object, Object>) (input1, input2, input3) -> Objects
                                 .equals(value,
                                       ((Function3<Object, Object, Object, ?>) function).apply(input1, input2,
                                             input3));
                     break;

                  case 4:
                     predicate = (Predicate4<Object, Object, Object, Object>) (input1, input2, input3,
                           input4) -> Objects.equals(value,
                           ((Function4<Object, Object, Object, Object, ?>) function).apply(input1, input2,
                                 input3, input4));
                     break;

                  default:
                     throw new RuntimeException("unsupported arity: " + sourceFieldNames.size());
               }
               // The predicate is resolved against this recordset alone, with no alias, so its
               // source field names refer to this recordset's columns.
               ExtendedCondition extendedCondition =
                     new ExtendedCondition(sourceFieldNames, predicate);
               extendedCondition.resolve(
                     Arrays.asList(new RecordsetWithAlias(recordset, null)));
               filters.add(extendedCondition.getFilter());
            }
         }

         Expr expr = null;
         RecordFilter filter = null;

         // Several expressions are ANDed; the conjunction is normalized only when the pre-filter's
         // own expression is part of it.
         if (!exprs.isEmpty()) {
            expr = exprs.size() == 1 ? exprs.get(0) : new AndExpr(exprs);
            if (hasPreFilterExpr && exprs.size() > 1) {
               expr = expr.normalize();
            }
         }

         // Several record filters are combined in one CompositeRecordFilter, so the pre-filter's
         // filter and each derived-field test all apply.
         if (!filters.isEmpty()) {
            filter = filters.size() == 1 ? filters.get(0) : new CompositeRecordFilter(filters);
         }

         // Both parts travel in one pre-filter, so the lookup query can use an index on the
         // equality fields, such as the temporary one added by the constructor.
         return ((RecordsetImpl) recordset).new BasicQueryBuilder()
               .setPreFilter(new RecordsetImpl.PreFilter(expr, filter))
               .build()
               .execute();
      }

      @Override
      public List<IndexDef> getSourceIndexes() {
         return CollectionUtils.toImmutableList(index1, index2);
      }

      @Override
      public boolean[] getRecordsetsPrefiltered() {
         return new boolean[]{prefiltered1, prefiltered2};
      }

      @Override
      public void cleanup() {
         // Removes only the index this iterator added, leaving the second recordset's own indexes
         // in place.
         if (recordset2TempIndexName != null) {
            recordset2.removeSecondaryIndex(recordset2TempIndexName);
         }
      }
   }
}
