/*
 * JMX management interface that exposes EpicTaskTracer's enabled flag as an Enabled attribute.
 */
package com.melritix.epic.impl.monitor;

public interface EpicTaskTracerMBean {
    boolean isEnabled();
    void setEnabled(boolean enabled);
}
