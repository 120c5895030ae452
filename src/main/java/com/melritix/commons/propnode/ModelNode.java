package com.melritix.commons.propnode;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * An immutable representation of a node in a tree or graph mapping elements to
 * properties based on string keys, subordinate nodes keyed by name, and a name
 * for the node itself.
 */
@Immutable
public final class ModelNode {

	// ----------------------------------------------------------------------
	// Instance Variables
	// ----------------------------------------------------------------------

	private final String name;
	/**
	 * These maps are stored as given, without copying, so the setters below can compare them by
	 * identity.
	 */
	private final ImmutableMap<String, Object> propertyMap;
	private final ImmutableMap<String, ModelNode> childMap;

	// ----------------------------------------------------------------------
	// Constructors
	// ----------------------------------------------------------------------

	/**
	 * Creates a {@link ModelNode} with the given name, no properties and no
	 * children.
	 * 
	 * @param name
	 *            {@link ModelNode} name (must be non-{@code null})
	 */
	public ModelNode(String name) {
		this(name, CollectionUtils.emptyImmutableMap(), CollectionUtils.emptyImmutableMap());
	}

	/**
	 * Creates a {@link ModelNode} with the given name, properties and children.
	 * 
	 * @param name
	 *            node name (must be non-{@code null})
	 * @param propertyMap
	 *            map of properties (must be non-{@code null})
	 * @param childMap
	 *            map of subordinate nodes keyed by name (must be non-
	 *            {@code null})
	 */
	public ModelNode(String name, ImmutableMap<String, Object> propertyMap,
			ImmutableMap<String, ModelNode> childMap) {
		if (name == null)
			throw new IllegalArgumentException("name is null");
		if (propertyMap == null)
			throw new IllegalArgumentException("propertyMap is null");
		if (childMap == null)
			throw new IllegalArgumentException("childMap is null");

		this.name = name;
		this.propertyMap = propertyMap;
		this.childMap = childMap;
	}

	// ----------------------------------------------------------------------
	// Methods
	// ----------------------------------------------------------------------

	/**
	 * Returns a new {@link ModelNode} object reflecting the current state of
	 * the given {@link PropNode} at the time of invocation. If the given node
	 * is a {@link SnapshotPropNode}, its model is returned directly.
	 * 
	 * @param propNode
	 *            {@link PropNode} to be modeled (must be non-{@code null})
	 * @return model for the given {@link PropNode}
	 */
	public static ModelNode fromPropNode(PropNode propNode) {
		if (propNode == null)
			throw new IllegalArgumentException("propNode is null");

		// A snapshot already holds its model, so it is returned without walking the tree again.
		if (propNode instanceof SnapshotPropNode)
			return ((SnapshotPropNode) propNode).getModel();

		ImmutableMap<String, Object> properties;
		// Empty nodes share the empty immutable map instead of building a copy.
		if (propNode.hasProperty())
			properties = CollectionUtils.toImmutableMap(propNode.getPropertyMap());
		else
			properties = CollectionUtils.emptyImmutableMap();

		ImmutableMap<String, ModelNode> children;
		if (propNode.hasChildren()) {
			ImmutableMapBuilder<String, ModelNode> builder = new ImmutableMapBuilder<>(
					true);
			for (Map.Entry<String, PropNode> entry : propNode.getChildMap()
					.entrySet())
				builder.put(entry.getKey(), fromPropNode(entry.getValue()));
			children = builder.freeze();
		} else
			children = CollectionUtils.emptyImmutableMap();

		return new ModelNode(propNode.getName(), properties, children);
	}

	/**
	 * Returns the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns a map of properties.
	 */
	public ImmutableMap<String, Object> getPropertyMap() {
		return propertyMap;
	}

	/**
	 * Sets a map of properties and returns the modified {@link ModelNode}.
	 * 
	 * @param propertyMap
	 *            {@link ImmutableMap} of properties (must be non-{@code null})
	 */
	public ModelNode setPropertyMap(ImmutableMap<String, Object> propertyMap) {
		if (propertyMap == null)
			throw new IllegalArgumentException("propertyMap is null");

		// Only the very same map instance returns this node; an equal but distinct map still
		// yields a new ModelNode.
		if (this.propertyMap == propertyMap)
			return this;

		return new ModelNode(name, propertyMap, childMap);
	}

	/**
	 * Returns a map of children.
	 */
	public ImmutableMap<String, ModelNode> getChildMap() {
		return childMap;
	}

	/**
	 * Sets a map of children and returns the modified {@link ModelNode}.
	 * 
	 * @param childMap
	 *            (must be non-{@code null})
	 */
	public ModelNode setChildMap(ImmutableMap<String, ModelNode> childMap) {
		if (childMap == null)
			throw new IllegalArgumentException("childMap is null");

		// Same identity rule as setPropertyMap: only the same instance returns this node.
		if (this.childMap == childMap)
			return this;

		return new ModelNode(name, propertyMap, childMap);
	}

}
