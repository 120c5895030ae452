/*
 * Wraps a PropNode so that a guard Runnable runs before each overridden operation, then passes the
 * call to the wrapped node. Because the guard runs first, an exception thrown by it skips the
 * delegate call entirely. Maps returned here are wrapped with the same guard through
 * CollectionUtils.asGuardedMap. Child nodes reached through getChildMap or addOrReplaceChild are
 * wrapped in new GuardedPropNode instances that share that guard.
 */
package com.melritix.commons.propnode;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ConvertingMap;

import java.util.Map;

/**
 * A {@link PropNode} implementation that wraps another {@link PropNode} and a
 * guard {@link Runnable} object. The guard is called at the start of every
 * operation involving the underlying node.
 */
public class GuardedPropNode extends AbstractPropNode {

	// ----------------------------------------------------------------------
	// Instance Variables
	// ----------------------------------------------------------------------

	private final PropNode propNode;
	/**
	 * Shared with every child wrapper and guarded map created from this node.
	 */
	private final Runnable guard;

	// ----------------------------------------------------------------------
	// Constructors
	// ----------------------------------------------------------------------

	public GuardedPropNode(PropNode propNode, Runnable guard) {
		if (propNode == null)
			throw new IllegalArgumentException("propNode is null");
		if (guard == null)
			throw new IllegalArgumentException("guard is null");

		this.propNode = propNode;
		this.guard = guard;
	}

	// ----------------------------------------------------------------------
	// Methods
	// ----------------------------------------------------------------------

	@Override
	public String getName() {
		guard.run();
		return propNode.getName();
	}

	@Override
	public Map<String, Object> getPropertyMap() {
		guard.run();

		Map<String, Object> propertyMap = propNode.getPropertyMap();
		propertyMap = CollectionUtils.asGuardedMap(propertyMap, guard);
		return propertyMap;
	}

	@Override
	public void putProperty(String key, Object value) {
		guard.run();
		propNode.putProperty(key, value);
	}

	@Override
	public Map<String, PropNode> getChildMap() {
		guard.run();

		Map<String, PropNode> childMap = propNode.getChildMap();
		// The lambda parameter shadows the propNode field, so it refers to each child value, which
		// is wrapped with the same guard.
		childMap = ConvertingMap.makeMap(childMap,
				propNode -> new GuardedPropNode(propNode, guard));
		childMap = CollectionUtils.asGuardedMap(childMap, guard);
		return childMap;
	}

	@Override
	public PropNode addOrReplaceChild(String name) {
		guard.run();

		PropNode node = propNode.addOrReplaceChild(name);
		// Wrapping the new child keeps later calls on it guarded too.
		node = new GuardedPropNode(node, guard);
		return node;
	}

}
