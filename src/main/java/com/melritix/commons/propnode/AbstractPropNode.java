/*
 * Implements the PropNode contract on top of two maps that subclasses supply: getPropertyMap holds
 * key-to-value properties and getChildMap holds name-to-child nodes. Each typed accessor (String,
 * Boolean, Character and the numeric wrappers) funnels into the generic getKeys, hasProperty and
 * getProperty methods, which match a stored value by its runtime class, and each typed put funnels
 * into putProperty. Child creation checks the child map first and then hands the name to
 * addOrReplaceChild, with names from the node's NameGenerator for unnamed children. Counts,
 * emptiness, iteration, equality and copying all read the same two maps, so they see each other's
 * changes directly.
 */
package com.melritix.commons.propnode;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.FilteredSet;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.text.CountingNameGenerator;
import com.melritix.commons.text.NameGenerator;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

/**
 * Skeleton {@linkplain PropNode} implementation that delegates all property and
 * child operations to abstract methods that actually operate on the map
 * implementations.
 */
@NotThreadSafe
public abstract class AbstractPropNode implements PropNode {
    /**
     * Used only by addChild() to invent names for unnamed children; being transient, it is skipped
     * by Java serialization of the node.
     */
    private final transient NameGenerator nameGenerator;

    /**
     * Constructs a new node with a {@linkplain CountingNameGenerator}.
     * 
     *@see CountingNameGenerator
     */
    public AbstractPropNode() {
        // Each node gets its own generator, so names are drawn independently per node; uniqueness
        // among siblings comes from the containsKey loop in addChild(), not from the generator.
        this(new CountingNameGenerator("anonymous"));
    }

    /**
     * Constructs a new node with the specified name generator.
     * 
     * @param nameGenerator the name generator
     * @throws IllegalArgumentException if <code>nameGenerator == null</code>
     */
    public AbstractPropNode(final NameGenerator nameGenerator) {
        // Rejecting null here lets addChild() call nextName() without a null check.
        if (nameGenerator == null) {
            throw new IllegalArgumentException("nameGenerator is null");
        }

        this.nameGenerator = nameGenerator;
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation delegates to {@link #getPropertyMap} and
     * {@link #getChildMap}.
     * 
     * @see #getPropertyMap
     * @see #getChildMap
     */
    @Override
    public boolean isEmpty() {
        // A node is empty only when both maps are empty; a node whose single child has empty maps
        // is still not empty.
        return !hasProperty() && !hasChildren();
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation delegates to the property map.
     * 
     * @see #getPropertyMap
     */
    @Override
    public boolean hasProperty() {
        return !getPropertyMap().isEmpty();
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation delegates to the child map.
     * 
     * @see #getChildMap
     */
    @Override
    public boolean hasChildren() {
        return !getChildMap().isEmpty();
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation delegates to the property map.
     * 
     * @see #getPropertyMap
     */
    @Override
    public int getPropertyCount() {
        return getPropertyMap().size();
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation delegates to the property map.
     * 
     * @see #getPropertyMap
     */
    @Override
    public void clearProperties() {
        getPropertyMap().clear();
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation delegates to the property map.
     * 
     * @see #getPropertyMap
     */
    @Override
    public Set<String> getKeys() {
        // Returns the property map's key-set view rather than a copy, so under the Map contract it
        // tracks later puts and removals.
        return getPropertyMap().keySet();
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation delegates to the property map.
     * 
     * @see #getPropertyMap
     */
    @Override
    public Set<String> getKeys(final Class<?> type) {
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }

        // keep the keys whose property value is of the requested type
        return new FilteredSet<String>(getPropertyMap().keySet(), key -> {
            // The predicate looks each key's value up again when it tests it, and a null value
            // never matches; matching uses isAssignableFrom, so getKeys(Number.class) keeps keys
            // holding Integer and Double values alike.
            Object value = getPropertyMap().get(key);
            return value != null && type.isAssignableFrom(value.getClass());
        });
    }

    @Override
    public boolean hasProperty(String key) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }

        // Checks presence only, whatever the value's type; hasProperty(key, type) additionally
        // needs a non-null value of that type.
        return getPropertyMap().containsKey(key);
    }

    @Override
    public boolean hasProperty(String key, Class<?> type) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }

        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }

        // Absent keys and null values both yield false; a value whose class is a subclass of type
        // yields true.
        Object value = getPropertyMap().get(key);

        return ((value != null) && type.isAssignableFrom(value.getClass()));
    }

    @Override
    public <T> T getProperty(final String key, final Class<T> type) throws NoSuchObjectException {
        // With a null default, an absent key and a null value both come back as null and are
        // turned into the exception, so this method never returns null.
        T value = getProperty(key, type, null);

        if (value == null) {
            throw new NoSuchObjectException(String.format("no %s property for key: %s", type.getName(), key));
        }

        return value;
    }

    @Override
    public <T> T getProperty(String key, Class<T> type, T defaultValue) throws NoSuchObjectException {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }

        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }

        // A missing key or null value returns defaultValue; e.g. getInt("n", 5) on a node without
        // "n" returns 5.
        Object value = getPropertyMap().get(key);

        if (value == null) {
            return defaultValue;
        }

        // A present value of the wrong type is an error, not a reason to use the default: if
        // "port" holds Integer 8080, getString("port", "x") throws NoSuchObjectException instead
        // of returning "x".
        if (!type.isAssignableFrom(value.getClass())) {
            throw new NoSuchObjectException(String.format("no %s property for key: %s", type, key));
        }

        // The cast cannot fail here because the assignability check just passed.
        return type.cast(value);
    }

    @Override
    public void removeProperty(final String key) {
        // Removal is expressed as storing null; what a null put does to the map is decided by
        // putProperty.
        putProperty(key, null);
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation delegates to the property map.
     * 
     * @see #getPropertyMap
     */
    @Override
    public void removeProperties() {
        // Same effect as clearProperties().
        getPropertyMap().clear();
    }

    @Override
    public Set<String> getStringKeys() {
        return getKeys(String.class);
    }

    @Override
    public boolean hasString(final String key) {
        return this.hasProperty(key, String.class);
    }

    @Override
    public String getString(final String key) throws NoSuchObjectException {
        return getProperty(key, String.class);
    }

    @Override
    public String getString(final String key, final String defaultValue) throws NoSuchObjectException {
        return getProperty(key, String.class, defaultValue);
    }

    @Override
    public void putString(final String key, final String value) {
        putProperty(key, value);
    }

    @Override
    public Set<String> getBooleanKeys() {
        return getKeys(Boolean.class);
    }

    @Override
    public boolean hasBoolean(String key) {
        return this.hasProperty(key, Boolean.class);
    }

    @Override
    public boolean getBoolean(String key) throws NoSuchObjectException {
        // getProperty(key, type) never returns null, so unboxing here cannot throw
        // NullPointerException; absence surfaces as NoSuchObjectException.
        return getProperty(key, Boolean.class).booleanValue();
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) throws NoSuchObjectException {
        // The primitive default is boxed before the call, so the result is never null; a stored
        // value of another wrapper type, such as an Integer under this key, still throws.
        return getProperty(key, Boolean.class, defaultValue).booleanValue();
    }

    @Override
    public Boolean getBoolean(String key, Boolean defaultValue) throws NoSuchObjectException {
        return getProperty(key, Boolean.class, defaultValue);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        // The primitive is autoboxed to Boolean before storing, so hasBoolean and getBoolean find
        // it; the other primitive puts below box the same way.
        putProperty(key, value);
    }

    @Override
    public void putBoolean(String key, Boolean value) {
        putProperty(key, value);
    }

    @Override
    public Set<String> getCharKeys() {
        return getKeys(Character.class);
    }

    @Override
    public boolean hasChar(String key) {
        return this.hasProperty(key, Character.class);
    }

    @Override
    public char getChar(String key) throws NoSuchObjectException {
        return getProperty(key, Character.class).charValue();
    }

    @Override
    public char getChar(String key, char defaultValue) throws NoSuchObjectException {
        return getProperty(key, Character.class, defaultValue).charValue();
    }

    @Override
    public Character getChar(String key, Character defaultValue) throws NoSuchObjectException {
        return getProperty(key, Character.class, defaultValue);
    }

    @Override
    public void putChar(String key, char value) {
        putProperty(key, value);
    }

    @Override
    public void putChar(String key, Character value) {
        putProperty(key, value);
    }

    @Override
    public Set<String> getByteKeys() {
        return getKeys(Byte.class);
    }

    @Override
    public boolean hasByte(String key) {
        return this.hasProperty(key, Byte.class);
    }

    @Override
    public byte getByte(String key) throws NoSuchObjectException {
        return getProperty(key, Byte.class).byteValue();
    }

    @Override
    public byte getByte(String key, byte defaultValue) throws NoSuchObjectException {
        return getProperty(key, Byte.class, defaultValue).byteValue();
    }

    @Override
    public Byte getByte(String key, Byte defaultValue) throws NoSuchObjectException {
        return getProperty(key, Byte.class, defaultValue);
    }

    @Override
    public void putByte(String key, byte value) {
        putProperty(key, value);
    }

    @Override
    public void putByte(String key, Byte value) {
        putProperty(key, value);
    }

    @Override
    public Set<String> getShortKeys() {
        return getKeys(Short.class);
    }

    @Override
    public boolean hasShort(String key) {
        return this.hasProperty(key, Short.class);
    }

    @Override
    public short getShort(String key) throws NoSuchObjectException {
        return getProperty(key, Short.class).shortValue();
    }

    @Override
    public short getShort(String key, short defaultValue) throws NoSuchObjectException {
        return getProperty(key, Short.class, defaultValue).shortValue();
    }

    @Override
    public Short getShort(String key, Short defaultValue) throws NoSuchObjectException {
        return getProperty(key, Short.class, defaultValue);
    }

    @Override
    public void putShort(String key, short value) {
        putProperty(key, value);
    }

    @Override
    public void putShort(String key, Short value) {
        putProperty(key, value);
    }

    @Override
    public Set<String> getIntKeys() {
        return getKeys(Integer.class);
    }

    @Override
    public boolean hasInt(String key) {
        return this.hasProperty(key, Integer.class);
    }

    @Override
    public int getInt(String key) throws NoSuchObjectException {
        return getProperty(key, Integer.class).intValue();
    }

    @Override
    public int getInt(String key, int defaultValue) throws NoSuchObjectException {
        return getProperty(key, Integer.class, defaultValue).intValue();
    }

    @Override
    public Integer getInt(String key, Integer defaultValue) throws NoSuchObjectException {
        return getProperty(key, Integer.class, defaultValue);
    }

    @Override
    public void putInt(String key, int value) {
        // Stored as Integer, so a later getLong on the same key throws NoSuchObjectException:
        // matching is by wrapper class, with no numeric widening.
        putProperty(key, value);
    }

    @Override
    public void putInt(String key, Integer value) {
        putProperty(key, value);
    }

    @Override
    public Set<String> getLongKeys() {
        return getKeys(Long.class);
    }

    @Override
    public boolean hasLong(String key) {
        return this.hasProperty(key, Long.class);
    }

    @Override
    public long getLong(String key) throws NoSuchObjectException {
        return getProperty(key, Long.class).longValue();
    }

    @Override
    public long getLong(String key, long defaultValue) throws NoSuchObjectException {
        return getProperty(key, Long.class, defaultValue).longValue();
    }

    @Override
    public Long getLong(String key, Long defaultValue) throws NoSuchObjectException {
        return getProperty(key, Long.class, defaultValue);
    }

    @Override
    public void putLong(String key, long value) {
        putProperty(key, value);
    }

    @Override
    public void putLong(String key, Long value) {
        putProperty(key, value);
    }

    @Override
    public Set<String> getFloatKeys() {
        return getKeys(Float.class);
    }

    @Override
    public boolean hasFloat(String key) {
        return this.hasProperty(key, Float.class);
    }

    @Override
    public float getFloat(String key) throws NoSuchObjectException {
        return getProperty(key, Float.class).floatValue();
    }

    @Override
    public float getFloat(String key, float defaultValue) throws NoSuchObjectException {
        return getProperty(key, Float.class, defaultValue).floatValue();
    }

    @Override
    public Float getFloat(String key, Float defaultValue) throws NoSuchObjectException {
        return getProperty(key, Float.class, defaultValue);
    }

    @Override
    public void putFloat(String key, float value) {
        putProperty(key, value);
    }

    @Override
    public void putFloat(String key, Float value) {
        putProperty(key, value);
    }

    @Override
    public Set<String> getDoubleKeys() {
        return getKeys(Double.class);
    }

    @Override
    public boolean hasDouble(String key) {
        return this.hasProperty(key, Double.class);
    }

    @Override
    public double getDouble(String key) throws NoSuchObjectException {
        return getProperty(key, Double.class).doubleValue();
    }

    @Override
    public double getDouble(String key, double defaultValue) throws NoSuchObjectException {
        return getProperty(key, Double.class, defaultValue).doubleValue();
    }

    @Override
    public Double getDouble(String key, Double defaultValue) throws NoSuchObjectException {
        return getProperty(key, Double.class, defaultValue);
    }

    @Override
    public void putDouble(String key, double value) {
        putProperty(key, value);
    }

    @Override
    public void putDouble(String key, Double value) {
        putProperty(key, value);
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation delegates to the child map.
     * 
     * @see #getChildMap
     */
    @Override
    public int getChildCount() {
        return getChildMap().size();
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation delegates to the child map.
     * 
     * @see #getChildMap
     */
    @Override
    public Set<String> getChildNames() {
        // Returns the child map's key view, not a copy.
        return getChildMap().keySet();
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation delegates to the child map.
     * 
     * @see #getChildMap
     */
    @Override
    public Collection<PropNode> getChildren() {
        return getChildMap().values();
    }

    @Override
    public boolean hasChild(final String name) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }

        return getChildMap().containsKey(name);
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation delegates to the child map.
     * 
     * @see #getChildMap
     */
    @Override
    public PropNode getChild(final String name) throws NoSuchObjectException {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }

        // A missing name becomes NoSuchObjectException, so callers never receive null from this
        // method.
        PropNode child = getChildMap().get(name);

        if (child == null) {
            throw new NoSuchObjectException("no child node with name: " + name);
        }

        return child;
    }

    @Override
    public PropNode getOrAddChild(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }

        // Only an absent name creates a child; an existing child is returned unchanged with its
        // properties and children intact.
        Map<String, PropNode> childMap = getChildMap();
        PropNode child = childMap.get(name);

        if (child == null) {
            child = addOrReplaceChild(name);
        }

        return child;
    }

    @Override
    public PropNode addChild() {
        Map<String, PropNode> childMap = getChildMap();
        String name;

        // Keeps drawing names until one is unused, so a name already taken, for example by an
        // explicit addChild(name), is skipped instead of replaced; the loop needs the generator to
        // yield a free name eventually.
        do {
            name = nameGenerator.nextName();
        } while (childMap.containsKey(name));

        return addOrReplaceChild(name);
    }

    @Override
    public PropNode addChild(final String name) throws IllegalArgumentException {
        // Each of addChild(name), replaceChild and getOrAddChild reaches addOrReplaceChild only
        // after its own existence rule holds: here the name must be new.
        if (getChildMap().containsKey(name)) {
            throw new IllegalArgumentException("duplicate child node: " + name);
        }

        return addOrReplaceChild(name);
    }

    @Override
    public PropNode replaceChild(String name) throws NoSuchObjectException {
        // Here the name must already exist; it is then passed to addOrReplaceChild, whose result
        // is returned.
        if (!getChildMap().containsKey(name)) {
            throw new NoSuchObjectException("no child node with name: " + name);
        }

        return addOrReplaceChild(name);
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation delegates to the child map.
     * 
     * @see #getChildMap
     */
    @Override
    public void removeChild(final String name) throws NoSuchObjectException {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }

        // Map.remove returning null is taken as absent, so one call both removes the child and
        // detects the missing case.
        if (getChildMap().remove(name) == null) {
            throw new NoSuchObjectException("no child node with name: " + name);
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation delegates to the child map.
     * 
     * @see #getChildMap
     */
    @Override
    public void removeChildren() {
        getChildMap().clear();
    }

    @Override
    public void copyFrom(final PropNode propNode) {
        if (propNode == null) {
            throw new IllegalArgumentException("propNode is null");
        }

        // Properties are copied first, then children; both steps merge, so keys and children
        // already on this node but absent from propNode are kept.
        copyPropertiesFrom(propNode);
        copyChildrenFrom(propNode);
    }

    @Override
    public void copyPropertiesFrom(final PropNode propNode) {
        if (propNode == null) {
            throw new IllegalArgumentException("propNode is null");
        }

        // Each source entry goes through putProperty, so existing keys are overwritten and a null
        // source value follows putProperty's own handling of null.
        for (Map.Entry<String, Object> entry : propNode.getPropertyMap().entrySet()) {
            putProperty(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void copyChildrenFrom(final PropNode propNode) {
        if (propNode == null) {
            throw new IllegalArgumentException("propNode is null");
        }

        // Walks propNode's children, reuses a same-named child here or adds one, then copies
        // recursively: copying a source whose child a holds child b into a node whose child a
        // holds c leaves a holding both b and c.
        for (PropNode theirChild : propNode) {
            PropNode myChild = getOrAddChild(theirChild.getName());

            myChild.copyFrom(theirChild);
        }
    }

    @Override
    public Iterator<PropNode> iterator() {
        // A for-each over a node visits its children, not its properties; property entries come
        // from propertyEntryIterator.
        return childIterator();
    }

    @Override
    public Iterator<Map.Entry<String, Object>> propertyEntryIterator() {
        return getPropertyMap().entrySet().iterator();
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation delegates to the child map.
     * 
     * @see #getChildMap
     */
    @Override
    public Iterator<PropNode> childIterator() {
        return getChildMap().values().iterator();
    }

    @Override
    public int hashCode() {
        // XOR of the hash codes of the name, the property map and the child map.
        return Objects.hashCode(getName())
            ^ Objects.hashCode(getPropertyMap())
            ^ Objects.hashCode(getChildMap());
    }

    /**
     * {@inheritDoc}
     * 
     * Note: This implementation uses
     * {@link CollectionUtils#orderedEquals(Iterator, Iterator)} to compare the
     * child collections. Order matters!
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof PropNode)) {
            return false;
        }

        PropNode p = (PropNode) o;

        // Properties compare as maps, ignoring order, but children compare pairwise in iteration
        // order, so two nodes holding the same children in a different iteration order are
        // unequal.
        return (Objects.equals(getName(), p.getName())
            && Objects.equals(getPropertyMap(), p.getPropertyMap())
            && CollectionUtils.orderedEquals(childIterator(), p.childIterator()));
    }

    @Override
    public String toString() {
        // The maps print through their own toString, which reaches each child node's toString in
        // turn.
        return "PropNode["
            + "name=" + getName()
            + ",propertyMap=" + getPropertyMap()
            + ",childMap=" + getChildMap()
            + "]";
    }
}
