package com.melritix.commons.propnode;

import com.melritix.commons.ex.NoSuchObjectException;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A {@link PropNode} models a tree where each node maps elements to properties
 * based on string keys, maps subordinate nodes by name, and possesses a name of
 * its own. In particular, {@link PropNode} implements the {@link Iterable}
 * interface in order to allow iteration over the node's children.
 */
public interface PropNode extends Iterable<PropNode>, Serializable {

	// ----------------------------------------------------------------------
	// Methods
	// ----------------------------------------------------------------------

	/**
	 * Returns the node's name.
	 */
	public String getName();

	/**
	 * Returns the number of properties mapped to the node.
	 */
	public int getPropertyCount();

	/**
	 * Removes all properties from the node.
	 */
	public void clearProperties();

	/**
	 * Returns a set of the property map's keys.
	 */
	public Set<String> getKeys();

	/**
	 * Returns a set of the property map's keys that correspond to properties of
	 * the given type.
	 */
	public Set<String> getKeys(Class<?> type);

	/**
	 * Returns a map of the node's properties. Changes to the {@link Map} are
	 * reflected in the node's property map, including adding and removing
	 * mappings.
	 */
	public Map<String, Object> getPropertyMap();

	/**
	 * Returns {@code true} if neither the node itself nor its children hold any
	 * data during a prefix traversal.
	 */
	public boolean isEmpty();

	/**
	 * Returns {@code true} if the node contains any properties.
	 */
	public boolean hasProperty();

	/**
	 * Returns {@code true} if the node contains the given property. Note that
	 * {@code null} returns {@code false} even if the key is present;
	 * {@link #getKeys()} can be used instead.
	 * 
	 * @param key
	 *            property key (must be non-{@code null})
	 */
	public boolean hasProperty(String key);

	/**
	 * Returns {@code true} if the node contains the given property and it is
	 * assignable from the type given. Note that {@code null} returns
	 * {@code false} even if the key is present; {@link #getKeys()} can be used
	 * instead. Subclasses of the given type are considered assignable to that
	 * type.
	 * 
	 * @param key
	 *            property key (must be non-{@code null})
	 * @param type
	 *            target property type (must be non-{@code null})
	 */
	public boolean hasProperty(String key, Class<?> type);

	/**
	 * Returns the property with the given key cast to the given type.
	 * 
	 * @param key
	 *            property key (must be non-{@code null})
	 * @param type
	 *            desired {@link Class} for the return type (must be non-
	 *            {@code null})
	 */
	public <T> T getProperty(String key, Class<T> type)
			throws NoSuchObjectException;

	/**
	 * Returns the property with the given key cast to the given type, or a
	 * default value if none is present. If a default value is not given, a
	 * property type's natural default should be used instead: {@code false} for
	 * {@link Boolean}, {@code 0} for any numeric wrapper class (including
	 * {@link Character} and {@code null} otherwise.
	 * 
	 * @param key
	 *            property key (must be non-{@code null})
	 * @param type
	 *            desired {@link Class} for the return type (must be non-
	 *            {@code null})
	 * @param defaultValue
	 *            default value to use if the given key doesn't exist in the
	 *            property map (may be {@code null})
	 */
	public <T> T getProperty(String key, Class<T> type, T defaultValue)
			throws NoSuchObjectException;

	/**
	 * Maps the given property to the given key. If the given property value is
	 * {@code null}, the key should be removed from the property map instead.
	 */
	public void putProperty(String key, Object value);

	/**
	 * Removes the property mapped to the given key.
	 */
	public void removeProperty(String key);

	/**
	 * Removes all properties from the node.
	 */
	public void removeProperties();

	/**
	 * Returns the set of keys that are mapped to {@link String} values by the
	 * node's property map alone.
	 */
	public Set<String> getStringKeys();

	/**
	 * Returns {@code true} if the node contains the given string property. Use
	 * {@link #hasProperty(String)} to detect properties that may be mapped to
	 * {@code null}.
	 * 
	 * @param key
	 *            property key (must be non-{@code null})
	 */
	public boolean hasString(String key);

	/**
	 * Returns the {@link String} property mapped to the given key.
	 * 
	 * @param key
	 *            key mapped to the desired value (must be non-{@code null})
	 */
	public String getString(String key) throws NoSuchObjectException;

	/**
	 * Returns the {@link String} property mapped to the given key, or a default
	 * value if none is present.
	 * 
	 * @param key
	 *            key mapped to the desired value (must be non-{@code null})
	 * @param defaultValue
	 *            default value to use if the given key doesn't exist in the
	 *            property map (may be {@code null})
	 */
	public String getString(String key, String defaultValue)
			throws NoSuchObjectException;

	/**
	 * Maps the given {@link String} property to the given key.
	 */
	public void putString(String key, String value);

	/**
	 * Returns the set of keys that are mapped to {@link Boolean} values by the
	 * node's property map alone.
	 */
	public Set<String> getBooleanKeys();

	/**
	 * Returns {@code true} if the node contains the given {@link Boolean}
	 * property. Use {@link #hasProperty(String)} to detect properties that may
	 * be mapped to {@code null}.
	 * 
	 * @param key
	 *            property key (must be non-{@code null})
	 */
	public boolean hasBoolean(String key);

	/**
	 * Returns the {@link Boolean} property mapped to the given key.
	 * 
	 * @param key
	 *            key mapped to the desired value (must be non-{@code null})
	 */
	public boolean getBoolean(String key) throws NoSuchObjectException;

	/**
	 * Returns a {@link Boolean} property mapped to the given key, or a default
	 * value if none is present.
	 * 
	 * @param key
	 *            key mapped to the desired value (must be non-{@code null})
	 * @param defaultValue
	 *            default value to use if the given key doesn't exist in the
	 *            property map
	 */
	public boolean getBoolean(String key, boolean defaultValue)
			throws NoSuchObjectException;

	/**
	 * Returns a {@link Boolean} property mapped to the given key, or a default
	 * value if none is present. The value returned may be {@code null}
	 * regardless of the {@code defaultValue}.
	 * 
	 * @param key
	 *            key mapped to the desired value (must be non-{@code null})
	 * @param defaultValue
	 *            default value to use if the given key doesn't exist in the
	 *            property map (may be {@code null})
	 */
	public Boolean getBoolean(String key, Boolean defaultValue)
			throws NoSuchObjectException;

	/**
	 * Maps the given {@link Boolean} property to the given key.
	 */
	public void putBoolean(String key, boolean value);

	/**
	 * Maps the given {@link Boolean} property to the given key. The value may
	 * be {@code null}.
	 */
	public void putBoolean(String key, Boolean value);

	/**
	 * Returns the set of keys that are mapped to {@link Character} values by
	 * the node's property map alone.
	 */
	public Set<String> getCharKeys();

	/**
	 * Returns {@code true} if the node contains the given {@link Character}
	 * property. Use {@link #hasProperty(String)} to detect properties that may
	 * be mapped to {@code null}.
	 * 
	 * @param key
	 *            property key (must be non-{@code null})
	 */
	public boolean hasChar(String key);

	/**
	 * Returns the {@link Character} property mapped to the given key.
	 * 
	 * @param key
	 *            key mapped to the desired value (must be non-{@code null})
	 */
	public char getChar(String key) throws NoSuchObjectException;

	/**
	 * Returns the {@link Character} property mapped to the given key, or a
	 * default value if none is present.
	 * 
	 * @param key
	 *            key mapped to the desired value (must be non-{@code null})
	 * @param defaultValue
	 *            default value to use if the given key doesn't exist in the
	 *            property map
	 */
	public char getChar(String key, char defaultValue)
			throws NoSuchObjectException;

	/**
	 * Returns a {@link Character} property mapped to the given key, or a
	 * default value if none is present. The value returned may be {@code null}
	 * regardless of the {@code defaultValue}.
	 * 
	 * @param key
	 *            key mapped to the desired value (must be non-{@code null})
	 * @param defaultValue
	 *            default value to use if the given key doesn't exist in the
	 *            property map (may be {@code null})
	 */
	public Character getChar(String key, Character defaultValue)
			throws NoSuchObjectException;

	/**
	 * Maps the given {@link Character} property to the given key.
	 */
	public void putChar(String key, char value);

	/**
	 * Maps the given {@link Character} property to the given key. The value may
	 * be {@code null}.
	 */
	public void putChar(String key, Character value);

	/**
	 * Returns the set of keys that are mapped to {@link Byte} values by the
	 * node's property map alone.
	 */
	public Set<String> getByteKeys();

	/**
	 * Returns {@code true} if the node contains the given {@link Byte}
	 * property. Use {@link #hasProperty(String)} to detect properties that may
	 * be mapped to {@code null}.
	 * 
	 * @param key
	 *            property key (must be non-{@code null})
	 */
	public boolean hasByte(String key);

	/**
	 * Returns the {@link Byte} property mapped to the given key.
	 * 
	 * @param key
	 *            key mapped to the desired value (must be non-{@code null})
	 */
	public byte getByte(String key) throws NoSuchObjectException;

	/**
	 * Returns the {@link Byte} property mapped to the given key, or a default
	 * value if none is present.
	 * 
	 * @param key
	 *            key mapped to the desired value (must be non-{@code null})
	 * @param defaultValue
	 *            default value to use if the given key doesn't exist in the
	 *            property map
	 */
	public byte getByte(String key, byte defaultValue)
			throws NoSuchObjectException;

	/**
	 * Returns a {@link Byte} property mapped to the given key, or a default
	 * value if none is present. The value returned may be {@code null}
	 * regardless of the {@code defaultValue}.
	 * 
	 * @param key
	 *            key mapped to the desired value (must be non-{@code null})
	 * @param defaultValue
	 *            default value to use if the given key doesn't exist in the
	 *            property map (may be {@code null})
	 */
	public Byte getByte(String key, Byte defaultValue)
			throws NoSuchObjectException;

	/**
	 * Maps the given {@link Byte} property to the given key.
	 */
	public void putByte(String key, byte value);

	/**
	 * Maps the given {@link Byte} property to the given key. The value may be
	 * {@code null}.
	 */
	public void putByte(String key, Byte value);

	/**
	 * Returns the set of keys that are mapped to {@link Short} values by the
	 * node's property map alone.
	 */
	public Set<String> getShortKeys();

	/**
	 * Returns {@code true} if the node contains the given {@link Short}
	 * property. Use {@link #hasProperty(String)} to detect properties that may
	 * be mapped to {@code null}.
	 * 
	 * @param key
	 *            property key (must be non-{@code null})
	 */
	public boolean hasShort(String key);

	/**
	 * Returns the {@link Short} property mapped to the given key.
	 * 
	 * @param key
	 *            key mapped to the desired value (must be non-{@code null})
	 */
	public short getShort(String key) throws NoSuchObjectException;

	/**
	 * Returns the {@link Short} property mapped to the given key, or a default
	 * value if none is present.
	 * 
	 * @param key
	 *            key mapped to the desired value (must be non-{@code null})
	 * @param defaultValue
	 *            default value to use if the given key doesn't exist in the
	 *            property map
	 */
	public short getShort(String key, short defaultValue)
			throws NoSuchObjectException;

	/**
	 * Returns a {@link Short} property mapped to the given key, or a default
	 * value if none is present. The value returned may be {@code null}
	 * regardless of the {@code defaultValue}.
	 * 
	 * @param key
	 *            key mapped to the desired value (must be non-{@code null})
	 * @param defaultValue
	 *            default value to use if the given key doesn't exist in the
	 *            property map (may be {@code null})
	 */
	public Short getShort(String key, Short defaultValue)
			throws NoSuchObjectException;

	/**
	 * Maps the given {@link Short} property to the given key.
	 */
	public void putShort(String key, short value);

	/**
	 * Maps the given {@link Short} property to the given key. The value may be
	 * {@code null}.
	 */
	public void putShort(String key, Short value);

	/**
	 * Returns the set of keys that are mapped to {@link Integer} values by the
	 * node's property map alone.
	 */
	public Set<String> getIntKeys();

	/**
	 * Returns {@code true} if the node contains the given {@link Integer}
	 * property. Use {@link #hasProperty(String)} to detect properties that may
	 * be mapped to {@code null}.
	 * 
	 * @param key
	 *            property key (must be non-{@code null})
	 */
	public boolean hasInt(String key);

	/**
	 * Returns the {@link Integer} property mapped to the given key.
	 * 
	 * @param key
	 *            key mapped to the desired value (must be non-{@code null})
	 */
	public int getInt(String key) throws NoSuchObjectException;

	/**
	 * Returns the {@link Integer} property mapped to the given key, or a
	 * default value if none is present.
	 * 
	 * @param key
	 *            key mapped to the desired value (must be non-{@code null})
	 * @param defaultValue
	 *            default value to use if the given key doesn't exist in the
	 *            property map
	 */
	public int getInt(String key, int defaultValue) throws NoSuchObjectException;

	/**
	 * Returns a {@link Integer} property mapped to the given key, or a default
	 * value if none is present. The value returned may be {@code null}
	 * regardless of the {@code defaultValue}.
	 * 
	 * @param key
	 *            key mapped to the desired value (must be non-{@code null})
	 * @param defaultValue
	 *            default value to use if the given key doesn't exist in the
	 *            property map (may be {@code null})
	 */
	public Integer getInt(String key, Integer defaultValue)
			throws NoSuchObjectException;

	/**
	 * Maps the given {@link Integer} property to the given key.
	 */
	public void putInt(String key, int value);

	/**
	 * Maps the given {@link Integer} property to the given key. The value may
	 * be {@code null}.
	 */
	public void putInt(String key, Integer value);

	/**
	 * Returns the set of keys that are mapped to {@link Long} values by the
	 * node's property map alone.
	 */
	public Set<String> getLongKeys();

	/**
	 * Returns {@code true} if the node contains the given {@link Long}
	 * property. Use {@link #hasProperty(String)} to detect properties that may
	 * be mapped to {@code null}.
	 * 
	 * @param key
	 *            property key (must be non-{@code null})
	 */
	public boolean hasLong(String key);

	/**
	 * Returns the {@link Long} property mapped to the given key.
	 * 
	 * @param key
	 *            key mapped to the desired value (must be non-{@code null})
	 */
	public long getLong(String key) throws NoSuchObjectException;

	/**
	 * Returns the {@link Long} property mapped to the given key, or a default
	 * value if none is present.
	 * 
	 * @param key
	 *            key mapped to the desired value (must be non-{@code null})
	 * @param defaultValue
	 *            default value to use if the given key doesn't exist in the
	 *            property map
	 */
	public long getLong(String key, long defaultValue)
			throws NoSuchObjectException;

	/**
	 * Returns a {@link Long} property mapped to the given key, or a default
	 * value if none is present. The value returned may be {@code null}
	 * regardless of the {@code defaultValue}.
	 * 
	 * @param key
	 *            key mapped to the desired value (must be non-{@code null})
	 * @param defaultValue
	 *            default value to use if the given key doesn't exist in the
	 *            property map (may be {@code null})
	 */
	public Long getLong(String key, Long defaultValue)
			throws NoSuchObjectException;

	/**
	 * Maps the given {@link Long} property to the given key.
	 */
	public void putLong(String key, long value);

	/**
	 * Maps the given {@link Long} property to the given key. The value may be
	 * {@code null}.
	 */
	public void putLong(String key, Long value);

	/**
	 * Returns the set of keys that are mapped to {@link Float} values by the
	 * node's property map alone.
	 */
	public Set<String> getFloatKeys();

	/**
	 * Returns {@code true} if the node contains the given {@link Float}
	 * property. Use {@link #hasProperty(String)} to detect properties that may
	 * be mapped to {@code null}.
	 * 
	 * @param key
	 *            property key (must be non-{@code null})
	 */
	public boolean hasFloat(String key);

	/**
	 * Returns the {@link Float} property mapped to the given key.
	 * 
	 * @param key
	 *            key mapped to the desired value (must be non-{@code null})
	 */
	public float getFloat(String key) throws NoSuchObjectException;

	/**
	 * Returns the {@link Float} property mapped to the given key, or a default
	 * value if none is present.
	 * 
	 * @param key
	 *            key mapped to the desired value (must be non-{@code null})
	 * @param defaultValue
	 *            default value to use if the given key doesn't exist in the
	 *            property map
	 */
	public float getFloat(String key, float defaultValue)
			throws NoSuchObjectException;

	/**
	 * Returns a {@link Float} property mapped to the given key, or a default
	 * value if none is present. The value returned may be {@code null}
	 * regardless of the {@code defaultValue}.
	 * 
	 * @param key
	 *            key mapped to the desired value (must be non-{@code null})
	 * @param defaultValue
	 *            default value to use if the given key doesn't exist in the
	 *            property map (may be {@code null})
	 */
	public Float getFloat(String key, Float defaultValue)
			throws NoSuchObjectException;

	/**
	 * Maps the given {@link Float} property to the given key.
	 */
	public void putFloat(String key, float value);

	/**
	 * Maps the given {@link Float} property to the given key. The value may be
	 * {@code null}.
	 */
	public void putFloat(String key, Float value);

	/**
	 * Returns the set of keys that are mapped to {@link Double} values by the
	 * node's property map alone.
	 */
	public Set<String> getDoubleKeys();

	/**
	 * Returns {@code true} if the node contains the given {@link Double}
	 * property. Use {@link #hasProperty(String)} to detect properties that may
	 * be mapped to {@code null}.
	 * 
	 * @param key
	 *            property key (must be non-{@code null})
	 */
	public boolean hasDouble(String key);

	/**
	 * Returns the {@link Double} property mapped to the given key.
	 * 
	 * @param key
	 *            key mapped to the desired value (must be non-{@code null})
	 */
	public double getDouble(String key) throws NoSuchObjectException;

	/**
	 * Returns the {@link Double} property mapped to the given key, or a default
	 * value if none is present.
	 * 
	 * @param key
	 *            key mapped to the desired value (must be non-{@code null})
	 * @param defaultValue
	 *            default value to use if the given key doesn't exist in the
	 *            property map
	 */
	public double getDouble(String key, double defaultValue)
			throws NoSuchObjectException;

	/**
	 * Returns a {@link Double} property mapped to the given key, or a default
	 * value if none is present. The value returned may be {@code null}
	 * regardless of the {@code defaultValue}.
	 * 
	 * @param key
	 *            key mapped to the desired value (must be non-{@code null})
	 * @param defaultValue
	 *            default value to use if the given key doesn't exist in the
	 *            property map (may be {@code null})
	 */
	public Double getDouble(String key, Double defaultValue)
			throws NoSuchObjectException;

	/**
	 * Maps the given {@link Double} property to the given key.
	 */
	public void putDouble(String key, double value);

	/**
	 * Maps the given {@link Double} property to the given key. The value may be
	 * {@code null}.
	 */
	public void putDouble(String key, Double value);

	/**
	 * Returns a map of {@link PropNode} children to this node.
	 */
	public Map<String, PropNode> getChildMap();

	/**
	 * Returns the number of children mapped to the node.
	 */
	public int getChildCount();

	/**
	 * Returns a set of the child map's keys.
	 */
	public Set<String> getChildNames();

	/**
	 * Returns a collection of the node's children.
	 */
	public Collection<PropNode> getChildren();

	/**
	 * Returns {@code true} if the node maps any children.
	 */
	public boolean hasChildren();

	/**
	 * Returns {@code true} if the node maps a child to the given name.
	 * 
	 * @param name
	 *            child name (must be non-{@code null})
	 */
	public boolean hasChild(String name);

	/**
	 * Returns a {@link PropNode} child mapped to the given name.
	 * 
	 * @param name
	 *            child name (must be non-{@code null})
	 */
	public PropNode getChild(String name) throws NoSuchObjectException;

	/**
	 * Returns a {@link PropNode} child mapped to the given name. If a child
	 * mapped to the given name does not already exist, a new one is created and
	 * returned instead.
	 * 
	 * @param name
	 *            child name (must be non-{@code null})
	 */
	public PropNode getOrAddChild(String name);

	/**
	 * Creates a new child of the current node and returns it.
	 */
	public PropNode addChild();

	/**
	 * Creates a new child of the current node and returns it. {@code null} is
	 * acceptable for the name.
	 * 
	 * @param name
	 *            name of the child node to be added
	 * @throws IllegalArgumentException
	 */
	public PropNode addChild(String name) throws IllegalArgumentException;

	/**
	 * Adds or replaces a child of the current node.
	 * 
	 * @param name
	 *            child name (must be non-{@code null})
	 */
	public PropNode addOrReplaceChild(String name);

	/**
	 * Replaces the {@link PropNode} mapped to the given name with a clean
	 * substitute and returns the latter.
	 * 
	 * @param name
	 *            child name (must be non-{@code null})
	 */
	public PropNode replaceChild(String name) throws NoSuchObjectException;

	/**
	 * Removes a named child from the current node.
	 * 
	 * @param name
	 *            child name (must be non-{@code null})
	 */
	public void removeChild(String name) throws NoSuchObjectException;

	/**
	 * Removes all of the node's children.
	 */
	public void removeChildren();

	/**
	 * Copies all of the source {@link PropNode}'s properties and children into
	 * this node. If the source node is identical to the target, {@link #copyFrom(PropNode)}
	 * does nothing (but no error is triggered).
	 * 
	 * @param source
	 *            source {@link PropNode} (must be non-{@code null})
	 */
	public void copyFrom(PropNode source);

	/**
	 * Copies all of the source {@link PropNode}'s properties into this node.
	 * If the source is this node, nothing needs to be done (but no error is
	 * triggered).
	 * 
	 * @param source
	 *            source {@link PropNode} (must be non-{@code null})
	 */
	public void copyPropertiesFrom(PropNode source);

	/**
	 * Copies all of the source {@link PropNode}'s children into this node. This
	 * {@link PropNode} and the source can be the same object, but it will not
	 * do anything.
	 * 
	 * @param source
	 *            source {@link PropNode} (must be non-{@code null})
	 */
	public void copyChildrenFrom(PropNode source);

	/**
	 * Returns an {@link Iterator} over the node's subordinate nodes.
	 */
	@Override
	public Iterator<PropNode> iterator();

	/**
	 * Return a new property iterator for the {@code entrySet} of the property map.
	 * @return an iterator over the properties
	 */
	public Iterator<Map.Entry<String, Object>> propertyEntryIterator();

	/**
	 * Return a new child iterator for the {@code entrySet} of the child map.
	 * @return an iterator over the children
	 */
	public Iterator<PropNode> childIterator();

	// ----------------------------------------------------------------------
	// Object Overrides
	// ----------------------------------------------------------------------

	/**
	 * Returns the hash code for this {@link PropNode} object.
	 */
	@Override
	public int hashCode();

	/**
	 * Returns {@code true} if this and the other {@link PropNode} object both
	 * have the same name, both have the same properties and both have the same
	 * children. This comparison is based on the full graph.
	 * 
	 * @param other
	 *            {@link PropNode} object to compare to
	 */
	@Override
	public boolean equals(Object other);

}
