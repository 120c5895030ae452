package com.melritix.commons.propnode;

import com.melritix.commons.collection.OverlayMap;
import com.melritix.commons.collection.RemoveOnlyMap;

import java.util.Map;
import java.util.function.Function;

import net.jcip.annotations.NotThreadSafe;

/**
 * A {@link PropNode} wrapper that keeps its properties and children in
 * {@link OverlayMap}s layered over the property and child maps of the wrapped
 * {@link PropNode}. Children of the wrapped node are themselves exposed as
 * {@link OverlayPropNode}s. The maps returned by {@link #getPropertyMap()} and
 * {@link #getChildMap()} are {@link RemoveOnlyMap}s over the overlay maps.
 */
@NotThreadSafe
public class OverlayPropNode extends AbstractPropNode {

	// ----------------------------------------------------------------------
	// Class Variables
	// ----------------------------------------------------------------------

	private final static Function<PropNode, PropNode> PROP_NODE_WRAPPING_FUNCTION = propNode -> new OverlayPropNode(propNode);

	// ----------------------------------------------------------------------
	// Instance Variables
	// ----------------------------------------------------------------------

	private final PropNode node;
	private final Map<String, Object> propertyMap;
	private final Map<String, PropNode> childMap;

	// ----------------------------------------------------------------------
	// Constructors
	// ----------------------------------------------------------------------

	/**
	 * Creates a stacked {@link PropNode}.
	 * 
	 * @param node
	 *            The {@link PropNode} object to wrap (must be non-
	 *            {@code null})
	 */
	public OverlayPropNode(PropNode node) {
		if (node == null)
			throw new IllegalArgumentException("node is null");
		this.node = node;
		// The overlay sits over the maps the wrapped node returns at construction time.
		propertyMap = new OverlayMap<>(node.getPropertyMap());
		// Children of the wrapped node are wrapped as OverlayPropNodes, so the layering reaches
		// every level of the tree.
		childMap = new OverlayMap<>(node.getChildMap(),
				PROP_NODE_WRAPPING_FUNCTION, true);
	}

	// ----------------------------------------------------------------------
	// Methods
	// ----------------------------------------------------------------------

	@Override
	public String getName() {
		return node.getName();
	}

	@Override
	public Map<String, Object> getPropertyMap() {
		// A new view is built on every call, but all of them share one overlay map.
		return new RemoveOnlyMap<>(propertyMap);
	}

	@Override
	public Map<String, PropNode> getChildMap() {
		return new RemoveOnlyMap<>(childMap);
	}

	@Override
	public void putProperty(String key, Object value) {
		if (key == null)
			throw new IllegalArgumentException("key is null");
		// A null value removes the key, following the putProperty contract.
		if (value == null)
			propertyMap.remove(key);
		else
			propertyMap.put(key, value);
	}

	@Override
	public PropNode addOrReplaceChild(String name) {
		// The new child is a plain PropNodeImpl placed in the overlay only; the wrapped node's
		// children stay unchanged.
		PropNode child = new PropNodeImpl(name);
		childMap.put(name, child);
		return child;
	}

}
