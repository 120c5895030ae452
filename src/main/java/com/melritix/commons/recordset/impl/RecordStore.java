/*
 * Keeps all records of one recordset in a primary container, which is unindexed or indexed by the
 * primary index definition, plus named secondary indexed containers that receive the same Record
 * objects. Inserts, updates, removes and clears go to the primary container and to every secondary
 * one. Inserts and updates run in phases, so that each container can check the change before any
 * container is altered. The hashed and sorted lookup maps are immutable snapshots that are swapped
 * on each index change and rebuilt after deserialization. Temporary indexes and partial containers
 * are tracked through weak references and cleared after each insert, effective update, remove and
 * clear, except a container passed as protected.
 */
package com.melritix.commons.recordset.impl;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.recordset.ex.DuplicateIndexException;
import com.melritix.commons.recordset.ex.DuplicateRecordException;
import com.melritix.commons.recordset.ex.FieldNotFoundException;
import com.melritix.commons.recordset.ex.IndexNotFoundException;
import com.melritix.commons.recordset.ex.RecordNotFoundException;
import com.melritix.commons.recordset.index.DirectIndexedFieldSpec;
import com.melritix.commons.recordset.index.IndexDef;
import com.melritix.commons.recordset.index.IndexType;
import com.melritix.commons.recordset.index.IndexedFieldSpec;
import com.melritix.commons.util.ValidationUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;

/**
 * <p>Stores all recordset data for a single recordset.</p>
 */
@NotThreadSafe
public class RecordStore implements Iterable<Record>, Serializable {
  private final RecordStructure structure;
  private IndexDef primaryIndexDef;
  /**
   * Starts unindexed; it is an IndexedContainer exactly while primaryIndexDef is non-null, which
   * the casts below depend on.
   */
  private RecordContainer primaryContainer = new UnindexedContainer();
  /**
   * Keyed by index name. It never holds the primary index's name, because setPrimaryIndex and
   * addSecondaryIndex each check for the other.
   */
  private final Map<String, Index> secondaryIndexes = new HashMap<>();
  /**
   * Snapshots keyed by index name that include the primary index as well as the secondary ones.
   * They are not serialized, so readObject rebuilds them. Each change replaces the whole map
   * rather than editing it.
   */
  private transient ImmutableMap<String, Index> hashedIndexes = CollectionUtils.emptyImmutableMap();
  private transient ImmutableMap<String, Index> sortedIndexes = CollectionUtils.emptyImmutableMap();
  /**
   * Weak references let unused temporary containers be garbage-collected; stale entries are pruned
   * in invalidateAndRemoveTempContainers.
   */
  private final transient List<WeakReference<IndexedContainer>> tempIndexRefs = new ArrayList<>();
  private final transient List<WeakReference<RecordContainer>> partialContainerRefs = new ArrayList<>();

  public RecordStore(RecordStructure structure) {
    ValidationUtils.checkNull(structure);

    this.structure = structure;
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();

    try {
      // These fields are final and transient, so after default deserialization they are null, and
      // because no constructor or initializer runs they must be set reflectively.
      RecordsetImplUtils.setFinalField(RecordStore.class, this, "tempIndexRefs", new ArrayList<>());
      RecordsetImplUtils.setFinalField(RecordStore.class, this, "partialContainerRefs", new ArrayList<>());

      ImmutableMapBuilder<String, Index> hashedIndexes = new ImmutableMapBuilder<>();
      ImmutableMapBuilder<String, Index> sortedIndexes = new ImmutableMapBuilder<>();

      if (primaryIndexDef != null) {
        // The cast holds because a non-null primary definition always comes with the
        // IndexedContainer that setPrimaryIndex built for it.
        Index primaryIndex = new Index(primaryIndexDef, (IndexedContainer)primaryContainer);

        if (primaryIndexDef.isHashed()) {
          hashedIndexes.put(primaryIndexDef.getIndexName(), primaryIndex);
        }
        if (primaryIndexDef.isSorted()) {
          sortedIndexes.put(primaryIndexDef.getIndexName(), primaryIndex);
        }
      }
      for (Map.Entry<String, Index> entry : secondaryIndexes.entrySet()) {
        Index index = entry.getValue();
        IndexDef indexDef = index.getIndexDef();

        if (indexDef.isHashed()) {
          hashedIndexes.put(entry.getKey(), index);
        }
        if (indexDef.isSorted()) {
          sortedIndexes.put(entry.getKey(), index);
        }
      }

      this.hashedIndexes = hashedIndexes.freeze();
      this.sortedIndexes = sortedIndexes.freeze();

    } catch (Exception e) {
      throw new IOException("failed to reinitialize transient fields", e);
    }
  }

  public void setPrimaryIndex(IndexDef indexDef) throws FieldNotFoundException, DuplicateRecordException {
    // Passing the current definition again does nothing; passing null switches back to an
    // unindexed container.
    if (!Objects.equals(primaryIndexDef, indexDef)) {
      // Only secondary names are checked, since the current primary name is being replaced and may
      // be reused.
      if (indexDef != null && secondaryIndexes.containsKey(indexDef.getIndexName())) {
        throw new DuplicateIndexException("index already exists: " + indexDef.getIndexName());
      }

      RecordContainer c = indexDef != null ? makeIndexedContainer(structure, indexDef) : new UnindexedContainer();

      // The new container is filled before any field changes, so a duplicate under a unique
      // definition throws and leaves the old primary index fully in place.
      c.prepareAndInsertAll(primaryContainer);

      // The old entries are removed before the new ones are added; in the other order, a new index
      // with the same name would be dropped again.
      if (primaryIndexDef != null) {
        if (primaryIndexDef.isHashed()) {
          hashedIndexes = CollectionUtils.immutableRemove(hashedIndexes, primaryIndexDef.getIndexName());
        }
        if (primaryIndexDef.isSorted()) {
          sortedIndexes = CollectionUtils.immutableRemove(sortedIndexes, primaryIndexDef.getIndexName());
        }
      }

      if (indexDef != null) {
        Index primaryIndex = new Index(indexDef, (IndexedContainer)c);

        if (indexDef.isHashed()) {
          hashedIndexes = CollectionUtils.immutablePut(hashedIndexes, indexDef.getIndexName(), primaryIndex);
        }
        if (indexDef.isSorted()) {
          sortedIndexes = CollectionUtils.immutablePut(sortedIndexes, indexDef.getIndexName(), primaryIndex);
        }
      }

      primaryIndexDef = indexDef;
      primaryContainer = c;
    }
  }

  public boolean hasIndex(String indexName) {
    ValidationUtils.checkNull(indexName);

    return primaryIndexDef != null && primaryIndexDef.getIndexName().equals(indexName) ||
      secondaryIndexes.values()
        .stream()
        .anyMatch(index -> index.getIndexDef().getIndexName().equals(indexName));
  }

  public IndexDef getPrimaryIndex() {
    return primaryIndexDef;
  }

  public RecordContainer getPrimaryContainer() {
    return primaryContainer;
  }

  public IndexedContainer getIndexedContainer(String indexName) throws IndexNotFoundException {
    ValidationUtils.checkNull(indexName);

    if (primaryIndexDef != null && primaryIndexDef.getIndexName().equals(indexName)) {
      // The cast holds because primaryIndexDef is non-null here.
      return (IndexedContainer)primaryContainer;
    }

    Index index = secondaryIndexes.get(indexName);

    if (index != null) {
      return index.getContainer();
    }

    throw new IndexNotFoundException("no such index: " + indexName);
  }

  public List<IndexDef> getSecondaryIndexes() {
    // The order follows HashMap iteration and is therefore unspecified.
    return secondaryIndexes.values()
      .stream()
      .map(Index::getIndexDef)
      .collect(ImmutableCollectors.toImmutableList());
  }

  public void addSecondaryIndex(IndexDef indexDef) throws DuplicateIndexException, FieldNotFoundException, DuplicateRecordException {
    ValidationUtils.checkNull(indexDef);

    String indexName = indexDef.getIndexName();

    if ((primaryIndexDef != null && primaryIndexDef.getIndexName().equals(indexName)) ||
      secondaryIndexes.containsKey(indexName)) {
      throw new DuplicateIndexException("index already exists: " + indexName);
    }

    Index index = makeIndex(indexDef);

    // The container is filled before it is registered, so a duplicate under a unique definition
    // throws without the index being added.
    index.getContainer().prepareAndInsertAll(primaryContainer);
    secondaryIndexes.put(indexName, index);

    if (indexDef != null) {
      if (indexDef.isHashed()) {
        hashedIndexes = CollectionUtils.immutablePut(hashedIndexes, indexDef.getIndexName(), index);
      }
      if (indexDef.isSorted()) {
        sortedIndexes = CollectionUtils.immutablePut(sortedIndexes, indexDef.getIndexName(), index);
      }
    }
  }

  public void removeSecondaryIndex(String indexName) {
    ValidationUtils.checkNull(indexName);

    if (!secondaryIndexes.containsKey(indexName)) {
      throw new IndexNotFoundException("no such index: " + indexName);
    }

    Index index = secondaryIndexes.remove(indexName);
    IndexDef indexDef = index.getIndexDef();

    if (indexDef.isHashed()) {
      hashedIndexes = CollectionUtils.immutableRemove(hashedIndexes, indexDef.getIndexName());
    }
    if (indexDef.isSorted()) {
      sortedIndexes = CollectionUtils.immutableRemove(sortedIndexes, indexDef.getIndexName());
    }

    // The container is cleared after it leaves the maps, which also empties any reference that
    // getIndexedContainer handed out earlier.
    index.getContainer().clear();
  }

  public Collection<Index> getHashedIndexes() {
    return hashedIndexes.values();
  }

  public Collection<Index> getSortedIndexes() {
    return sortedIndexes.values();
  }

  public ImmutablePair<IndexedContainer, IndexDef> findHashedIndex(List<String> fieldNames) {
    ValidationUtils.checkNull(fieldNames);

    for (Index index : hashedIndexes.values()) {
      IndexDef indexDef = index.getIndexDef();

      // Only indexes made entirely of direct field specs qualify, and names are compared as sets,
      // so an index on (a, b) matches [b, a]. A list such as [a, a] has size 2 but set {a}, so it
      // matches neither a one-field nor a two-field index. The first match in snapshot order wins.
      if (indexDef.getFields().size() == fieldNames.size() &&
        indexDef.getFields().stream().allMatch(DirectIndexedFieldSpec.class::isInstance) &&
        indexDef.getFields().stream().map(f -> ((DirectIndexedFieldSpec)f).getFieldName()).collect(Collectors.toSet()).equals(new HashSet<>(fieldNames))) {
        return new ImmutablePair<>(index.getContainer(), index.getIndexDef());
      }
    }

    return null;
  }

  public ImmutablePair<IndexedContainer, IndexDef> findSortedIndexForOrdering(List<IndexedFieldSpec> fields) {
    ValidationUtils.checkEmptyCollection(fields);

    for (Index index : sortedIndexes.values()) {
      IndexDef indexDef = index.getIndexDef();

      // The first sorted index that CollectionUtils.startsWith accepts against the requested specs
      // is returned.
      if (CollectionUtils.startsWith(indexDef.getFields(), fields)) {
        return new ImmutablePair<>(index.getContainer(), index.getIndexDef());
      }
    }

    return null;
  }

  public ImmutablePair<IndexedContainer, IndexDef> findSortedIndexForFiltering(List<String> fieldNames) {
    ValidationUtils.checkEmptyCollection(fieldNames);

    if (sortedIndexes.isEmpty()) {
      return null;
    }

    final Set<String> uniqueFieldNames = new HashSet<>(fieldNames);

    for (Index index : sortedIndexes.values()) {
      IndexDef indexDef = index.getIndexDef();
      List<IndexedFieldSpec> fields = indexDef.getFields();

      // An index with fewer fields than there are distinct requested names cannot cover them all.
      if (fields.size() < uniqueFieldNames.size()) {
        continue;
      }

      Set<String> remainingFieldNames = new HashSet<>(uniqueFieldNames);

      for (int i = 0;  i < fields.size();  i++) {
        IndexedFieldSpec field = fields.get(i);

        // The requested names must fill a leading run of the index's fields in any order, and the
        // scan stops at the first non-direct spec or unwanted name. For example, names [b, a]
        // against (a, b, c) remove a and then b and return at i = 1, whereas against (a, c, b) the
        // scan stops at c and the index is skipped.
        if (!(field instanceof DirectIndexedFieldSpec) || !remainingFieldNames.remove(((DirectIndexedFieldSpec)field).getFieldName())) {
          break;
        }

        if (remainingFieldNames.isEmpty()) {
          return new ImmutablePair<>(index.getContainer(), index.getIndexDef());
        }
      }
    }

    return null;
  }

  public IndexedContainer createTempIndex(List<IndexedFieldSpec> fields, Set<IndexType> indexTypes) {
    ValidationUtils.checkNull(fields);
    ValidationUtils.checkNull(indexTypes);

    // Built with an empty name and false where makeIndexedContainer passes isUnique, then filled
    // from the primary container.
    IndexedContainer container = new IndexedContainer(structure, "", fields, false, indexTypes);

    container.prepareAndInsertAll(primaryContainer);
    // Only a weak reference is kept, so the store does not keep the container alive. The next
    // change to the store clears it unless it is passed as the protected container.
    tempIndexRefs.add(new WeakReference<>(container));

    return container;
  }

  public void addPartialContainer(RecordContainer container) {
    ValidationUtils.checkNull(container);

    partialContainerRefs.add(new WeakReference<>(container));
  }

  public boolean isEmpty() {
    return primaryContainer.isEmpty();
  }

  public int size() {
    return primaryContainer.size();
  }

  @Override
  public Iterator<Record> iterator() {
    return primaryContainer.iterator();
  }

  public void insert(List<Object> record) throws DuplicateRecordException {
    ValidationUtils.checkNull(record);

    Record r = new Record(record);

    // Every container checks the record before any container inserts it, so a
    // DuplicateRecordException from any of them leaves all containers unchanged.
    primaryContainer.prepareToInsert(r);

    for (Index index : secondaryIndexes.values()) {
      index.getContainer().prepareToInsert(r);
    }

    primaryContainer.insert(r);

    for (Index index : secondaryIndexes.values()) {
      index.getContainer().insert(r);
    }

    // No container is protected, so every temporary and partial container is cleared.
    invalidateAndRemoveTempContainers(null);
  }

  public void update(Record record, RecordBuffer buffer) throws DuplicateRecordException {
    update(record, buffer, null, false);
  }

  /**
   * If copyBeforeReordering is set and the protected container reports that the update reorders
   * it, an UnindexedContainer copy is made, registered as a partial container, used as the
   * protected container from then on, and returned. Otherwise, and whenever the buffer holds no
   * changes, null is returned.
   */
  public UnindexedContainer update(Record record, RecordBuffer buffer, RecordContainer protectedContainer, boolean copyBeforeReordering) throws DuplicateRecordException {
    ValidationUtils.checkNull(record);
    ValidationUtils.checkNull(buffer);

    UnindexedContainer copiedContainer = null;

    if (buffer.hasChanges()) {
      // The change is first applied to a copy, so containers can compare old and new values while
      // the stored record is still unchanged.
      Record updatedRecord = new Record(new ArrayList<>(record.getFieldValues()));

      buffer.applyChanges(updatedRecord.getFieldValues());

      boolean reordering = primaryContainer.prepareToUpdate(record, updatedRecord);
      // Records whether the protected container already received prepareToUpdate as the primary or
      // as a secondary, so it is not prepared a second time below.
      boolean preparedProtectedContainer = primaryContainer == protectedContainer;

      if (copyBeforeReordering && reordering && primaryContainer == protectedContainer) {
        copiedContainer = new UnindexedContainer(protectedContainer);
        addPartialContainer(copiedContainer);
        protectedContainer = copiedContainer;
      }

      for (Index index : secondaryIndexes.values()) {
        IndexedContainer indexedContainer = index.getContainer();

        // reordering is overwritten for each container, so the copy check below uses only this
        // container's answer.
        reordering = indexedContainer.prepareToUpdate(record, updatedRecord);

        if (indexedContainer == protectedContainer) {
          preparedProtectedContainer = true;
        }

        // The copiedContainer == null test keeps it to at most one copy per update.
        if (copiedContainer == null && copyBeforeReordering && reordering && indexedContainer == protectedContainer) {
          copiedContainer = new UnindexedContainer(protectedContainer);
          addPartialContainer(copiedContainer);
          protectedContainer = copiedContainer;
        }
      }

      // A protected container that is not one of the containers managed by this record store
      // still needs to prepare.
      IndexedContainer unmanagedContainer = null;

      if (protectedContainer != null && !preparedProtectedContainer) {
        reordering = protectedContainer.prepareToUpdate(record, updatedRecord);

        // When a copy is made here, the unmanaged container gets no preUpdate or update call. Only
        // an uncopied IndexedContainer is carried into the steps below.
        if (copiedContainer == null && copyBeforeReordering && reordering) {
          copiedContainer = new UnindexedContainer(protectedContainer);
          addPartialContainer(copiedContainer);
          protectedContainer = copiedContainer;
        } else if (protectedContainer instanceof IndexedContainer) {
          unmanagedContainer = (IndexedContainer)protectedContainer;
        }
      }

      // preUpdate runs on each managed indexed container while the record still holds its old
      // values.
      if (primaryContainer instanceof IndexedContainer) {
        ((IndexedContainer)primaryContainer).preUpdate(record);
      }
      for (Index index : secondaryIndexes.values()) {
        index.getContainer().preUpdate(record);
      }
      if (unmanagedContainer != null) {
        unmanagedContainer.preUpdate(record);
      }

      // Apply the changes only once all containers have been prepared.
      buffer.applyChanges(record.getFieldValues());

      // update runs only after the new values are in the record.
      if (primaryContainer instanceof IndexedContainer) {
        ((IndexedContainer)primaryContainer).update(record);
      }
      for (Index index : secondaryIndexes.values()) {
        index.getContainer().update(record);
      }
      if (unmanagedContainer != null) {
        unmanagedContainer.update(record);
      }

      // Clears every temporary and partial container other than the protected one, which may now
      // be the fresh copy.
      invalidateAndRemoveTempContainers(protectedContainer);
    }

    return copiedContainer;
  }

  public void remove(Record record, RecordContainer protectedContainer) {
    ValidationUtils.checkNull(record);

    // There is no prepare step here. A RecordNotFoundException from a managed container is not
    // caught; only the protected container's is ignored.
    primaryContainer.remove(record);

    for (Index index : secondaryIndexes.values()) {
      index.getContainer().remove(record);
    }

    // The protected container may already have dropped the record if it is one of the
    // containers managed by this record store.
    if (protectedContainer != null) {
      try {
        protectedContainer.remove(record);
      } catch (RecordNotFoundException ignored) {
      }
    }

    invalidateAndRemoveTempContainers(protectedContainer);
  }

  public void clear() {
    primaryContainer.clear();

    for (Index index : secondaryIndexes.values()) {
      index.getContainer().clear();
    }

    invalidateAndRemoveTempContainers(null);
  }

  public List<String> getIndexesForField(String fieldName) {
    ValidationUtils.checkNull(fieldName);

    List<String> indexNames = new ArrayList<>();

    // The primary index name comes first, then secondary names in HashMap order. An empty list
    // means no index contains the field.
    if (primaryIndexDef != null) {
      if (primaryIndexDef.containsField(fieldName)) {
        indexNames.add(primaryIndexDef.getIndexName());
      }
    }

    for (Index index : secondaryIndexes.values()) {
      IndexDef indexDef = index.getIndexDef();

      if (indexDef.containsField(fieldName)) {
        indexNames.add(indexDef.getIndexName());
      }
    }

    return indexNames;
  }

  /**
   * Entries whose container has been garbage-collected are pruned. Each live container other than
   * protectedContainer, compared by identity, is cleared and dropped from tracking, so a protected
   * one stays tracked for a later call. Passing null clears them all.
   */
  public void invalidateAndRemoveTempContainers(RecordContainer protectedContainer) {
    for (Iterator<WeakReference<IndexedContainer>> iter = tempIndexRefs.iterator();  iter.hasNext();) {
      IndexedContainer container = iter.next().get();

      if (container == null) {
        iter.remove();
      } else {
        if (container != protectedContainer) {
          container.clear();
          iter.remove();
        }
      }
    }

    for (Iterator<WeakReference<RecordContainer>> iter = partialContainerRefs.iterator();  iter.hasNext();) {
      RecordContainer container = iter.next().get();

      if (container == null) {
        iter.remove();
      } else {
        if (container != protectedContainer) {
          container.clear();
          iter.remove();
        }
      }
    }
  }

  private Index makeIndex(IndexDef indexDef) throws FieldNotFoundException {
    ValidationUtils.checkNull(indexDef);

    return new Index(indexDef, makeIndexedContainer(structure, indexDef));
  }

  private static IndexedContainer makeIndexedContainer(RecordStructure structure, IndexDef indexDef) throws FieldNotFoundException {
    ValidationUtils.checkNull(structure);
    ValidationUtils.checkNull(indexDef);

    return new IndexedContainer(structure, indexDef.getIndexName(), indexDef.getFields(), indexDef.isUnique(), indexDef.getIndexTypes());
  }
}
