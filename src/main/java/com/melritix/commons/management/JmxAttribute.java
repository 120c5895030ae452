/*
 * Describes one typed MBean attribute and the get and set access that SimpleDynamicMBean delegates
 * to.
 */
package com.melritix.commons.management;

public interface JmxAttribute<T> {

    String getName();

    String getDescription();

    Class<T> getType();

    boolean isReadable();

    boolean isWritable();

    void set(T value);

    T get();

}
