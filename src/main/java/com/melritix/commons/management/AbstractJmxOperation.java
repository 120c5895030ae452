/*
 * Holds the descriptive metadata of a JMX operation (name, description, parameter signature,
 * result type and impact), so a subclass supplies only perform. SimpleDynamicMBean reads these
 * values through the JmxOperation getters to build its MBeanOperationInfo entries.
 */
package com.melritix.commons.management;

import javax.management.MBeanParameterInfo;

public abstract class AbstractJmxOperation<T>
        implements JmxOperation<T> {

    private final String name;
    private final String description;
    private final MBeanParameterInfo[] signature;
    private final Class<T> type;
    /**
     * Reported as it is as the operation's impact in MBeanOperationInfo.
     */
    private final int impact;

    public AbstractJmxOperation(String name, String description, MBeanParameterInfo[] signature, Class<T> type, int impact) {
        this.name = name;
        this.description = description;
        this.signature = signature;
        this.type = type;
        this.impact = impact;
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
    public MBeanParameterInfo[] getSignature() {
        return signature;
    }

    @Override
    public Class<T> getType() {
        return type;
    }

    @Override
    public int getImpact() {
        return impact;
    }

}
