package com.melritix.commons.management;

/**
 * Holds the fixed metadata of an attribute so subclasses only supply get, and set when writable.
 * Setting an attribute that is not writable throws UnsupportedOperationException.
 */
public abstract class AbstractJmxAttribute<T>
        implements JmxAttribute<T> {

    private final String name;
    private final String description;
    private final Class<T> type;
    private final boolean readable;
    private final boolean writable;

    public AbstractJmxAttribute(String name, String description, Class<T> type, boolean readable, boolean writable) {
        this.name = name;
        this.description = description;
        this.type = type;
        this.readable = readable;
        this.writable = writable;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Class<T> getType() {
        return type;
    }

    @Override
    public boolean isReadable() {
        return readable;
    }

    @Override
    public boolean isWritable() {
        return writable;
    }

    @Override
    public void set(T value) {
        throw new UnsupportedOperationException("attribute is not writable: " + name);
    }

}
