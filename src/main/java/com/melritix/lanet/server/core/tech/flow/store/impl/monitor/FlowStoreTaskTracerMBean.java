/*
 * Standard MBean contract exposing one read/write Enabled attribute.
 */
package com.melritix.lanet.server.core.tech.flow.store.impl.monitor;

public interface FlowStoreTaskTracerMBean {
    boolean isEnabled();

    void setEnabled(boolean enabled);
}
