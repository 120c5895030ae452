/*
 * Presents a ModelNode tree through the read side of the PropNode interface, taking names and
 * properties straight from the model. Child wrappers are built lazily: ChildMap answers size and
 * containsKey from the model. Only a get on a present key, or iteration, builds the cached
 * childMap of SnapshotPropNodes, one per child model. Both write methods throw
 * UnsupportedOperationException.
 */
package com.melritix.commons.propnode;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

/**
 * An unsynchronized immutable view of the model classes behind a PropNode (root and all children) as of when
 * this class is constructed.  Subsequent changes to descendants are not visible from this class.
 * <p>
 * This implementation of the PropNode interface supports reads, but throws UnsupportedOperationException for writes.
 *
 */
@NotThreadSafe
public final class SnapshotPropNode extends AbstractPropNode {

    private final ModelNode model;
    /**
     * Stays null until first needed; once built, it is reused by every ChildMap this node hands
     * out.
     */
    private ImmutableMap<String, SnapshotPropNode> childMap;


    public SnapshotPropNode(ModelNode model) {
        if (model == null)
            throw new IllegalArgumentException("model is null");

        this.model = model;
    }

    public SnapshotPropNode(PropNode propNode) {
        // Converts the given node with ModelNode.fromPropNode before wrapping it.
        this(ModelNode.fromPropNode(propNode));
    }

    public ModelNode getModel() {
        return model;
    }

    @Override
    public String getName() {
        return model.getName();
    }

    @Override
    public Map<String, Object> getPropertyMap() {
        return model.getPropertyMap();
    }

    @Override
    public void putProperty(String key, Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, PropNode> getChildMap() {
        // A new view is made on each call, but all views share this node's lazily built childMap.
        return new ChildMap();
    }

    @Override
    public PropNode addOrReplaceChild(String name) {
        throw new UnsupportedOperationException();
    }

    private ImmutableMap<String, SnapshotPropNode> getOrCreateChildMap() {
        if (childMap == null) {
            ImmutableMapBuilder<String, SnapshotPropNode> builder = new ImmutableMapBuilder<>(true);

            // Each child wrapper is keyed by its model's own name, and its own children are not
            // built until asked for.
            for (ModelNode model : this.model.getChildMap().values()) {
                builder.put(model.getName(), new SnapshotPropNode(model));
            }

            childMap = builder.freeze();
        }

        return childMap;
    }

    class ChildMap extends AbstractMap<String, PropNode> {

        @Override
        public boolean containsKey(Object key) {
            return model.getChildMap().containsKey(key);
        }

        @Override
        public PropNode get(Object key) {
            // Before the cache exists, a missing key returns null without building it. Once the
            // cache exists, every lookup goes straight to it.
            if (childMap == null && !model.getChildMap().containsKey(key))
                return null;

            return getOrCreateChildMap().get(key);
        }

        @Override
        public int size() {
            return model.getChildMap().size();
        }

        @Override
        public Set<Entry<String, PropNode>> entrySet() {
            return new AbstractSet<Map.Entry<String, PropNode>>() {
                @Override
                public int size() {
                    return ChildMap.this.size();
                }

                @Override
                public Iterator<Entry<String, PropNode>> iterator() {
                    @SuppressWarnings( "unchecked" )
                    final Iterator<Entry<String, PropNode>> i = (Iterator) getOrCreateChildMap().entrySet().iterator();
                    return i;
                }
            };
        }
    }
}
