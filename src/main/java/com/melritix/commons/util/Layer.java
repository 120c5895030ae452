package com.melritix.commons.util;

import com.melritix.commons.collection.AbstractIterator;
import com.melritix.commons.collection.OrderedCollection;
import com.melritix.commons.collection.OrderedHashSet;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.ex.NoSuchObjectException;

import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import net.jcip.annotations.NotThreadSafe;

/**
 * Reusable structure to implement layering of node instances. A layer holds
 * an ordered set of nodes, each being either an element or a sub-layer, and
 * allows client applications to iterate through the nodes within the layer
 * (and its sub-layers) and to mutate its content (e.g. move the various nodes
 * within the layer).
 * <p>
 * This implementation is based on an {@link OrderedHashSet}; a number of
 * operations are carried out in <i>O(n)</i> to maintain the
 * {@link #elementCount element counts} allocated for each layer.
 * <p>
 * This <code>Layer</code> implementation makes a distinction between the {@link #getSize()} of the
 * layer which corresponds to the number of nodes directly contained in such
 * layer {@link #get(int) by index} and the {@link #getElementCount()} of the
 * same layer which corresponds to the total number of elements within the
 * entire tree starting at this instance. Each layer is also capable of computing
 * the {@link #positionAt(int) absolute position} of any node contained within the
 * tree, based on a consolidated 1-dimensional index of all elements.
 *
 * @param <E> the data type associated with the layer element.
 */
@NotThreadSafe
public class Layer<E> implements Iterable<Object> {
    /**
     * Null for a root layer. Set only by the constructor and cleared by remove().
     */
    private Layer<E> parent;

    /**
     * Being a set, it holds a given element or layer at most once per layer. A duplicate add
     * returns false and changes nothing.
     */
    private final OrderedCollection<Object> nodes = new OrderedHashSet<Object>();
    /**
     * Invariant: the number of element nodes here plus the elementCount of each direct sub-layer.
     * Every change goes through incrementElementCount so ancestors stay in step.
     */
    private int elementCount;

    /**
     * Instantiates a new empty typed layer.
     */
    public Layer() {
    }

    /**
     * Only sets the back-reference. The layer must also be inserted into the parent's nodes, as
     * addLayer does, because positionAt and remove look it up there.
     */
    public Layer(Layer<E> parent) {
        this.parent = parent;
    }

    /**
     * Indicates the immediate parent layer for which the current layer
     * is a direct descendant.
     *
     * @return the parent layer, or <code>null</code> if the current
     * instance does not have a parent (e.g. it is a <i>root</i> layer).
     */
    public Layer<E> getParent() {
        return parent;
    }

    /**
     * Indicates the number of nodes (elements and sub-layers) directly
     * contained within this layer.
     *
     * @return the number of nodes directly maintained within the current layer.
     * <p/>
     * See also: {@link #getElementCount()}
     */
    public int getSize() {
        return nodes.size();
    }

    /**
     * Returns the node stored at the index provided within this layer.
     * <p/>
     * <b>Note:</b> The index value is based on the current immediate layer
     * and does not include the offset of any sibling or parent layers.
     *
     * @param index - the index of the node within this layer.
     * @return the matching node (either an element or a {@link Layer}).
     */
    public Object get(int index) {
        return nodes.get(index);
    }

    /**
     * Indicates the index of a node directly stored within the current layer.
     *
     * @param node - the node to search for within the current layer.
     * @return a non-negative value corresponding to the matched index or a negative
     * value if the node is not found. This method does not traverse sub-layers
     * of the current layer (use {@link #elementIterator()} for that).
     */
    public int indexOf(Object node) {
        return nodes.indexOf(node);
    }

    /**
     * Indicates the total number of elements (leaf level nodes) that
     * are contained within the current layer instance, including sub-layers
     * and excluding the layer instances themselves.
     *
     * @return the number of elements maintained by the entire layer tree.
     * <p/>
     * See also: {@link #getSize()}
     */
    public int getElementCount() {
        return elementCount;
    }

    /**
     * Adds the element provided to the end of the layer instance.
     *
     * @param element - the element to be added at the end of the list of
     *                nodes maintained within the current layer.
     * @return the absolute {@link #positionAt(int) position} of the new element.
     * The position may shift as other operations are carried out, so it should
     * not be cached.
     * @throws IllegalStateException if the element being added
     *                               already exists within the layer.
     */
    public int addElement(E element) {
        return addElement(element, getSize());
    }

    /**
     * Adds the element provided at the index provided within the current layer.
     *
     * @param element - the element to be added.
     * @param index   - an index relative to the nodes currently within the layer.
     * @return the absolute {@link #positionAt(int) position} of the new element.
     * The position may shift as other operations are carried out, so it should
     * not be cached.
     * @throws IllegalStateException if the element being added
     *                               already exists within the layer.
     */
    public int addElement(E element, int index) {
        // Counts change only after a successful insert, so a duplicate leaves the tree untouched.
        // Example: for [a, L(2 elements), b], adding c at index 2 returns 3 plus this layer's
        // offset in its parents.
        if (!nodes.add(element, index))
            throw new IllegalStateException("element already exists");
        incrementElementCount(1);
        return positionAt(index);
    }

    /**
     * Removes a single element from the current layer.
     *
     * @param element - the element to be removed from the layer.
     * @return <code>true</code> if the matching instance was found and removed.
     * @see #remove() to remove an entire branch from its parent layer
     */
    public boolean removeElement(E element) {
        // Counts are adjusted only when a node was actually removed.
        if (!nodes.remove(element))
            return false;

        incrementElementCount(-1);

        return true;
    }

    /**
     * Adds a new layer instance to the current layer as the <i>last</i> node.
     *
     * @return the new sub-layer.
     */
    public Layer<E> addLayer() {
        return addLayer(getSize());
    }

    /**
     * Adds a new layer instance to the current layer at the index provided.
     *
     * @param index - the index, local to the current layer, at which the
     *              new layer should be inserted.
     * @return the new sub-layer.
     */
    public Layer<E> addLayer(int index) {
        final Layer<E> layer = new Layer<E>(this);
        // A new layer has no elements, so no count update is needed. The add result is ignored
        // because a fresh instance cannot be a duplicate.
        nodes.add(layer, index);
        return layer;
    }

    /**
     * Removes the current layer from its parent.
     */
    public void remove() {
        // No-op on a root. The detached layer keeps its children and its own count, and becomes a
        // root of its own.
        if (parent != null) {
            parent.nodes.remove(this);
            // The whole branch's elements are subtracted from the parent and every ancestor.
            parent.incrementElementCount(-elementCount);
            parent = null;
        }
    }

    /*
     * Applies the element count change to this layer and all its ancestors.
     */
    private void incrementElementCount(final int n) {
        // do-while so this layer is always updated before walking up to the root; cost grows with
        // tree depth.
        Layer<E> layer = this;
        do {
            layer.elementCount += n;
            layer = layer.getParent();
        } while (layer != null);
    }

    /**
     * Calculates the absolute position of the node provided.
     *
     * @param node - a node directly stored within the current layer.
     * @return the absolute position of the node, or <i>-1</i> if the node
     * does not exist within the current layer.
     * @see #positionAt(int)
     * @see #indexOf(Object)
     */
    public int positionOf(final Object node) {
        // Only direct nodes are found; a node inside a sub-layer yields -1.
        final int index = indexOf(node);
        return index >= 0 ? positionAt(index) : -1;
    }

    /**
     * Calculates the absolute position corresponding to the index provided
     * within the current layer, i.e. the number of elements preceding it in the
     * whole tree. The position should never be cached as it may change over time
     * as add/remove/move operations take place within the layers.
     *
     * @param index - an index within the current layer.
     * @return the absolute position within the tree.
     */
    public int positionAt(final int index) {
        // Zero-based count of elements before the index across the whole tree. Example: root [x,
        // L[y, z], w]; L.positionAt(1) = 1 for y, plus root.positionAt(1) = 1 for x, giving 2 for
        // z.
        int precedingElements = 0;
        // Iterate over the nodes before the index & count their elements
        for (int i = 0; i < index; ++i) {
            Object node = nodes.get(i);
            // A sub-layer counts as all its elements; a leaf counts as one.
            if (node instanceof Layer) {
                precedingElements += ((Layer<?>) node).elementCount;
            } else {
                ++precedingElements;
            }
        }
        // Adds the offset of this layer within its ancestors, recursing up to the root.
        if (parent != null) {
            int indexInParent = parent.indexOf(this);
            precedingElements += parent.positionAt(indexInParent);
        }
        return precedingElements;
    }

    /**
     * Moves an element contained within the current layer to another index.
     *
     * @param element - the element to be moved within the current layer
     * @param index   - the target index within the current layer
     * @return the absolute {@link #positionAt(int) position} of the element after the move.
     * @throws NoSuchObjectException if the element does not exist within the current layer
     */
    public int moveElement(E element, int index) {
        final int fromIndex = nodes.indexOf(element);
        if (fromIndex == -1)
            throw new NoSuchObjectException();

        // Moving does not change any element count, so no update is needed. The result is read at
        // the target index after the move.
        if (fromIndex != index) {
            nodes.move(fromIndex, index);
        }
        return positionAt(index);
    }

    /**
     * Moves a sub-layer of the current layer to another index.
     *
     * @param layer - a sub-layer directly contained within the current layer
     * @param index - the target index within the current layer
     * @throws IllegalArgumentException if the layer is <code>null</code>
     * @throws NoSuchObjectException    if the layer does not exist within the current layer
     */
    public void moveLayer(final Layer<E> layer, final int index) {
        moveLayer(layer, index, null);
    }

    /**
     * Moves a sub-layer of the current layer to another index, optionally
     * reporting the resulting element moves.
     *
     * @param layer - a sub-layer directly contained within the current layer
     * @param index - the target index within the current layer
     * @param moves - an optional list to which the element moves are appended, as
     *              pairs of absolute source and destination positions, each move to be
     *              applied one after the other.
     * @throws IllegalArgumentException if the layer is <code>null</code>
     * @throws NoSuchObjectException    if the layer does not exist within the current layer
     */
    public void moveLayer(final Layer<E> layer, final int index, final List<ImmutablePair<Integer, Integer>> moves) {
        if (layer == null)
            throw new IllegalArgumentException("layer is null");

        final int fromIndex = nodes.indexOf(layer);
        if (fromIndex == -1)
            throw new NoSuchObjectException();

        if (fromIndex != index) {
            // Moves are computed only when the caller asked for them and the layer holds elements;
            // otherwise only the order changes.
            if ((moves != null) && (layer.elementCount > 0)) {
                // Source is read before the move and destination after it, since both depend on
                // node order.
                final int sourcePosition = positionAt(fromIndex);
                nodes.move(fromIndex, index);
                final int destPosition = positionAt(index);

                // If the source and dest position are the same, nothing to report
                if (sourcePosition != destPosition) {
                    // One single-element move per element of the layer, applied sequentially
                    for (int i = 0; i < layer.elementCount; ++i) {
                        final int sourceOffset;
                        final int destOffset;
                        // Moving earlier: elements at 5..7 moved to 2 give (5,2),(6,3),(7,4).
                        // Moving later: for [L(3), a, b, c, d] with L moved to index 3, dest is 3
                        // and each of three moves is (0,5), since every move shifts the rest left.
                        if (sourcePosition > destPosition) {
                            sourceOffset = i;
                            destOffset = i;
                        } else {
                            sourceOffset = 0;
                            destOffset = layer.elementCount - 1;
                        }
                        moves.add(ImmutablePair.makePair(sourcePosition + sourceOffset, destPosition + destOffset));
                    }
                }
            } else {
                nodes.move(fromIndex, index);
            }
        }
    }

    /**
     * Iterates through the nodes directly contained within the current layer.
     * Sub-layers are returned as {@link Layer} instances and are not traversed.
     * Removing a node through the iterator updates the element counts.
     *
     * @return an iterator over the nodes of the current layer.
     */
    public Iterator<Object> iterator() {
        final Iterator<Object> iterator = nodes.iterator();
        return new Iterator<Object>() {
            private Object currentElement;

            public boolean hasNext() {
                return iterator.hasNext();
            }

            public Object next() {
                currentElement = iterator.next();
                return currentElement;
            }

            public void remove() {
                iterator.remove();
                // A removed sub-layer takes all its elements off this layer's and its ancestors'
                // counts.
                final int elementsRemoved = (currentElement instanceof Layer<?>) ?
                        ((Layer<?>) currentElement).elementCount : 1;
                incrementElementCount(-elementsRemoved);
                if (currentElement instanceof Layer<?>)
                    ((Layer<?>) currentElement).parent = null;
            }
        };
    }

    /**
     * Returns a depth-first iterator over all the elements of the current layer
     * and its sub-layers.
     *
     * @return an {@link Iterator iterator} over elements of type <code>E</code>.
     */
    public Iterator<E> elementIterator() {
        // Stack of node iterators, one per layer being traversed
        final Stack<Iterator<Object>> nodeIteratorStack = new Stack<>();
        // Depth-first: a sub-layer's iterator is pushed when reached and popped when exhausted, so
        // elements come in tree order.
        nodeIteratorStack.push(nodes.iterator());

        return new AbstractIterator<E>() {
            public ImmutableSingleton<E> fetchNext() {
                while (!nodeIteratorStack.isEmpty()) {
                    final Iterator<Object> nodeIterator = nodeIteratorStack.peek();
                    if (nodeIterator.hasNext()) {
                        final Object node = nodeIterator.next();
                        if (node instanceof Layer) {
                            // An empty sub-layer is pushed and then popped on the next pass
                            // without yielding anything.
                            nodeIteratorStack.push(((Layer<?>) node).iterator());
                        } else {
                            // leaf element
                            return new ImmutableSingleton<E>((E) node);
                        }
                    } else {
                        // No more nodes in current layer
                        nodeIteratorStack.pop();
                    }
                }
                // no more elements
                return null;
            }
        };
    }
}
