/*
 * Describes one MBean operation: SimpleDynamicMBean reads its metadata for MBeanInfo and calls
 * perform with the caller's arguments on invoke.
 */
package com.melritix.commons.management;

import javax.management.MBeanParameterInfo;

public interface JmxOperation<T> {

    String getName();

    String getDescription();

    MBeanParameterInfo[] getSignature();

    Class<T> getType();

    int getImpact();

    T perform(Object[] params);

}
