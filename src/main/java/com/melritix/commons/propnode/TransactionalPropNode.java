/*
 * Wraps an immutable ModelNode tree in mutable nodes that stage edits and publish them only on
 * commit. Each node reads from its committed model until its first real change. It then copies
 * properties into an ImmutableMapBuilder and children into a LinkedHashMap of child wrappers built
 * on demand. Changes set dirty flags up the parent chain, so commit, always run from the root,
 * walks only dirty branches and rebuilds each ModelNode bottom-up. Rollback drops the root's
 * staged state and flips a validity flag shared across the tree, after which older nodes throw on
 * use.
 */
package com.melritix.commons.propnode;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.lang.MutableBoolean;
import com.melritix.commons.text.CountingNameGenerator;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

/**
 * Represents a node in a hierarchical data structure.
 */
@NotThreadSafe
public final class TransactionalPropNode extends AbstractPropNode implements PropNode {
    /**
     * Null only for a root; commit and rollback climb this link to reach the root.
     */
    private final TransactionalPropNode parent;
    /**
     * Last committed snapshot, replaced on commit; reads use it while no working copy exists.
     */
    private ModelNode model;
    /**
     * Staged copy of the properties, null until the first effective change or entry iteration;
     * frozen into the model on commit.
     */
    private ImmutableMapBuilder<String, Object> workingPropertyMap;
    /**
     * Set only through propertiesChanged, so the parent's dirty chain is updated once per node.
     */
    private boolean dirtyProperties;
    /**
     * Child wrappers built lazily from the model's child map; insertion order decides child order
     * in the committed model.
     */
    private Map<String, TransactionalPropNode> workingChildMap;
    /**
     * True when this node's children or any descendant have staged changes; commitTree descends
     * only where it is set.
     */
    private boolean dirtyChildren;
    /**
     * One instance is shared by a root and every node created beneath it while it is current.
     */
    private MutableBoolean valid;

    public TransactionalPropNode(String name) {
        this(null, new ModelNode(name));
    }

    public TransactionalPropNode(PropNode node) {
        this(null, ModelNode.fromPropNode(node));
    }

    public TransactionalPropNode(ModelNode model) {
        this(null, model);
    }

    /**
     * Children take the parent's current flag object, so nodes made after a rollback share the new
     * flag. Example: root R and child C hold flag F1; rollback sets F1 false and gives R a fresh
     * F2, so C now throws in assertValid while a child created afterward holds F2 and works.
     */
    private TransactionalPropNode(TransactionalPropNode parent, ModelNode model) {
        super(new CountingNameGenerator("anonymous"));
        if (model == null)
            throw new IllegalArgumentException("model is null");
        this.valid = parent != null ? parent.valid : new MutableBoolean(true);
        this.parent = parent;
        this.model = model;
    }

    /**
     * @return Returns the committed model.
     */
    public ModelNode getCommittedModel() {
        return model;
    }

    /**
     * Commits all pending changes in the tree this node belongs to, starting at its root.
     */
    public void commit() {
        // Delegating to the root means committing from any node publishes every staged change in
        // the tree, not only this node's subtree.
        getRoot().commitRoot();
    }

    /**
     * Aborts all pending changes in the tree this node belongs to, starting at its root.
     */
    public void rollback() {
        getRoot().rollbackRoot();
    }

    private TransactionalPropNode getRoot() {
        TransactionalPropNode root = this;
        while (root.parent != null)
            root = root.parent;
        return root;
    }

    private void commitRoot() {
        commitTree();
    }

    /**
     * Only the root's working state is cleared; descendants keep theirs but become unreachable,
     * since the next child access rebuilds wrappers from the committed model.
     */
    private void rollbackRoot() {
        // invalidate all nodes that were previously derived from this node
        invalidateDescendants();

        // discard working state
        workingPropertyMap = null;
        dirtyProperties = false;
        workingChildMap = null;
        dirtyChildren = false;
    }

    /**
     * Setting the old flag false disables every node holding it, including wrappers handed out
     * earlier; replacing the root's flag keeps the root itself usable.
     */
    private void invalidateDescendants() {
        valid.set(false);
        valid = new MutableBoolean(true);
    }

    /**
     * Rebuilds bottom-up: each child commits first so its model is final before it goes into this
     * node's new child map, then this node's model is replaced. Clean children are still visited
     * but return at once with their unchanged model, and children are keyed by their model names.
     * A node whose dirtyChildren is false keeps its existing child map untouched.
     */
    private void commitTree() {
        // commit this node's working state
        if (dirtyProperties) {
            model = model.setPropertyMap(workingPropertyMap.freeze());
            workingPropertyMap = null;
            dirtyProperties = false;
        }

        // and recursively commit all of its children
        if (dirtyChildren) {
            ImmutableMapBuilder<String, ModelNode> childMap = new ImmutableMapBuilder<>(true);
            for (TransactionalPropNode child : workingChildMap.values()) {
                child.commitTree();
                childMap.put(child.model.getName(), child.model);
            }
            model = model.setChildMap(childMap.freeze());
            dirtyChildren = false;
        }
    }

    /**
     * Every public read or write checks this first, so nodes disabled by a rollback fail instead
     * of returning stale state.
     */
    private void assertValid() {
        if (!valid.get())
            throw new IllegalStateException("node cannot be used after rollback");
    }

    /**{@inheritDoc}*/
    @Override
    public String getName() {
        assertValid();
        return model.getName();
    }

    /**{@inheritDoc}*/
    @Override
    public Map<String, Object> getPropertyMap() {
        assertValid();
        return new PropMap();
    }

    /**{@inheritDoc}*/
    @Override
    public void putProperty(String key, Object value) {
        if (key == null) {
            throw new IllegalArgumentException("value is null");
        }
        assertValid();
        // Without a working copy, a value equal to the committed one, or null for an absent key,
        // returns before any copy is made. Example: with committed {a=1}, putProperty(a, 1)
        // returns at once; putProperty(a, 2) copies the map, stores 2 and marks the node dirty.
        if (workingPropertyMap == null) {
            if (Objects.equals(model.getPropertyMap().get(key), value))
                return;
            workingPropertyMap = new ImmutableMapBuilder<String, Object>(model.getPropertyMap());
            // A null value means removal, so null is never stored through this method.
            if (value != null)
                workingPropertyMap.put(key, value);
            else
                workingPropertyMap.remove(key);
            propertiesChanged();
        }
        else {
            // Both put and remove return the previous value, and the node is marked dirty only
            // when it differs from the new one.
            Object old = (value != null) ? workingPropertyMap.put(key, value) : workingPropertyMap.remove(key);
            if (!dirtyProperties && !Objects.equals(old, value))
                propertiesChanged();
        }
    }

    /**{@inheritDoc}*/
    @Override
    public Map<String, PropNode> getChildMap() {
        assertValid();
        return new ChildMap();
    }

    /**{@inheritDoc}*/
    @Override
    public TransactionalPropNode addOrReplaceChild(String name) {
        if (name == null)
            throw new IllegalArgumentException("name is null");
        assertValid();

        // The new child starts from an empty model, so an existing child of the same name is
        // replaced with its whole subtree. getWorkingChildMap wraps the other committed children
        // so they survive the commit.
        TransactionalPropNode newChild = new TransactionalPropNode(this, new ModelNode(name));
        getWorkingChildMap().put(name, newChild);
        childrenChanged();

        return newChild;
    }

    /**
     * Marks the parent's children dirty rather than this node's, which is what lets commitTree
     * reach this node from the root; the guard keeps repeated edits from redoing the walk.
     */
    private void propertiesChanged() {
        if (!dirtyProperties) {
            dirtyProperties = true;
            if (parent != null)
                parent.childrenChanged();
        }
    }

    /**
     * Climbs toward the root and stops at the first ancestor already marked, since a marked node's
     * ancestors were marked when it was.
     */
    private void childrenChanged() {
        for (TransactionalPropNode node = this; node != null && !node.dirtyChildren; node = node.parent)
            node.dirtyChildren = true;
    }

    /**
     * Used by entry iteration, so even a read-only iteration creates a working copy, though it
     * does not mark the node dirty.
     */
    private Map<String, Object> getWorkingPropertyMap() {
        if (workingPropertyMap == null)
            workingPropertyMap = new ImmutableMapBuilder<String, Object>(model.getPropertyMap());
        return workingPropertyMap;
    }

    /**
     * Wraps each committed child in a node sharing this tree's flag; once built, these wrappers
     * are the objects get and iteration return.
     */
    private Map<String, TransactionalPropNode> getWorkingChildMap() {
        if (workingChildMap == null) {
            workingChildMap = new LinkedHashMap<String, TransactionalPropNode>();
            for (Map.Entry<String, ModelNode> entry : model.getChildMap().entrySet())
                workingChildMap.put(entry.getKey(), new TransactionalPropNode(this, entry.getValue()));
        }
        return workingChildMap;
    }

    /**
     * Each call reads the working copy if one exists, otherwise the committed model, so a view
     * obtained earlier follows later edits.
     */
    class PropMap extends AbstractMap<String, Object> {
        @Override
        public boolean containsKey(Object key) {
            assertValid();
            return workingPropertyMap != null ? workingPropertyMap.containsKey(key) : model.getPropertyMap().containsKey(key);
        }

        @Override
        public Object get(Object key) {
            assertValid();
            return workingPropertyMap != null ? workingPropertyMap.get(key) : model.getPropertyMap().get(key);
        }

        @Override
        public Object remove(Object key) {
            assertValid();
            if (workingPropertyMap == null) {
                // Don't initialize the working set if it will have no affect.
                if (!model.getPropertyMap().containsKey(key))
                    return null;
                // Initialize the working set.
                workingPropertyMap = new ImmutableMapBuilder<>(model.getPropertyMap());
            }
            Object old = workingPropertyMap.remove(key);
            // A null result is treated as no change, leaving the dirty flag as it was.
            if (old != null)
                propertiesChanged();
            return old;
        }

        @Override
        public void clear() {
            assertValid();
            // Don't initialize the working set if it will have no affect.
            if (workingPropertyMap != null) {
                if (!workingPropertyMap.isEmpty()) {
                    workingPropertyMap.clear();
                    propertiesChanged();
                }
            }
            else {
                // A fresh empty builder becomes the working copy, so committed entries are never
                // copied only to be dropped.
                if (!model.getPropertyMap().isEmpty()) {
                    workingPropertyMap = new ImmutableMapBuilder<>();
                    propertiesChanged();
                }
            }
        }

        @Override
        public int size() {
            assertValid();
            return workingPropertyMap != null ? workingPropertyMap.size() : model.getPropertyMap().size();
        }

        @Override
        public Set<Entry<String, Object>> entrySet() {
            assertValid();
            return new AbstractSet<Entry<String, Object>>() {
                // Removes only when the current value equals the entry's value, following the Map
                // entry-set contract; a key mapped to something else is left alone.
                @Override
                public boolean remove(Object key) {
                    if (!(key instanceof Entry))
                        return false;
                    Entry<?, ?> entry = (Entry<?, ?>) key;
                    if (!Objects.equals(PropMap.this.get(entry.getKey()), entry.getValue()))
                        return false;
                    return PropMap.this.remove(entry.getKey()) != null;
                }

                @Override
                public void clear() {
                    PropMap.this.clear();
                }

                @Override
                public int size() {
                    return PropMap.this.size();
                }

                @Override
                public Iterator<Entry<String, Object>> iterator() {
                    assertValid();
                    return new Iterator<Entry<String, Object>>() {
                        // Iterates the working copy, creating it if needed, so removal through the
                        // iterator edits staged state rather than the committed model.
                        private Iterator<Entry<String, Object>> iterator = getWorkingPropertyMap().entrySet().iterator();

                        @Override
                        public boolean hasNext() {
                            assertValid();
                            return iterator.hasNext();
                        }

                        @Override
                        public Entry<String, Object> next() {
                            assertValid();
                            return iterator.next();
                        }

                        @Override
                        public void remove() {
                            assertValid();
                            iterator.remove();
                            propertiesChanged();
                        }
                    };
                }
            };
        }
    }

    /**
     * Same live-view pattern as PropMap, but lookups return child wrappers, so get and iteration
     * build the working child map when the key exists in the model.
     */
    class ChildMap extends AbstractMap<String, PropNode> {
        @Override
        public boolean containsKey(Object key) {
            assertValid();
            return workingChildMap != null ? workingChildMap.containsKey(key) : model.getChildMap().containsKey(key);
        }

        @Override
        public PropNode get(Object key) {
            assertValid();
            // Don't initialize the working set if it will have no affect.
            if (workingChildMap == null && !model.getChildMap().containsKey(key))
                return null;
            // Returns the wrapper stored in the working map, so repeated gets for one name yield
            // the same node and its edits are staged under this parent.
            return getWorkingChildMap().get(key);
        }

        @Override
        public PropNode remove(Object key) {
            assertValid();
            // Don't initialize the working set if it will have no affect.
            if (workingChildMap == null && !model.getChildMap().containsKey(key))
                return null;
            @SuppressWarnings("SuspiciousMethodCalls")
            TransactionalPropNode old = getWorkingChildMap().remove(key);
            if (old != null)
                childrenChanged();
            return old;
        }

        @Override
        public void clear() {
            assertValid();
            // Don't initialize the working set if it will have no affect.
            if (workingChildMap != null) {
                if (!workingChildMap.isEmpty()) {
                    workingChildMap.clear();
                    childrenChanged();
                }
            }
            else {
                if (!model.getChildMap().isEmpty()) {
                    // An empty working map replaces the committed children without wrapping them
                    // first.
                    workingChildMap = new LinkedHashMap<>();
                    childrenChanged();
                }
            }
        }

        @Override
        public int size() {
            assertValid();
            return workingChildMap != null ? workingChildMap.size() : model.getChildMap().size();
        }

        @Override
        public Set<Entry<String, PropNode>> entrySet() {
            assertValid();
            return new AbstractSet<Entry<String, PropNode>>() {
                @Override
                public boolean remove(Object key) {
                    if (!(key instanceof Entry))
                        return false;
                    Entry<?, ?> entry = (Entry<?, ?>) key;
                    if (!Objects.equals(ChildMap.this.get(entry.getKey()), entry.getValue()))
                        return false;
                    return ChildMap.this.remove(entry.getKey()) != null;
                }

                @Override
                public void clear() {
                    ChildMap.this.clear();
                }

                @Override
                public int size() {
                    return ChildMap.this.size();
                }

                @Override
                public Iterator<Entry<String, PropNode>> iterator() {
                    assertValid();
                    return new Iterator<Entry<String, PropNode>>() {
                        private Iterator<Entry<String, TransactionalPropNode>> iterator = getWorkingChildMap().entrySet().iterator();

                        @Override
                        public boolean hasNext() {
                            assertValid();
                            return iterator.hasNext();
                        }

                        @Override
                        @SuppressWarnings("unchecked")
                        public Entry<String, PropNode> next() {
                            assertValid();
                            // Casts through a wildcard entry type because TransactionalPropNode
                            // implements PropNode; the entry returned is the working map's own.
                            return (Entry<String, PropNode>)(Entry<?, ?>)iterator.next();
                        }

                        @Override
                        public void remove() {
                            assertValid();
                            iterator.remove();
                            childrenChanged();
                        }
                    };
                }
            };
        }
    }
}
