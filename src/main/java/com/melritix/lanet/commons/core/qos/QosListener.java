package com.melritix.lanet.commons.core.qos;

/**
 * All listeners of QoS query events must extend this interface. The specific listener type
 * is determined by the type of query event selected by the listener.
 *
 */
public interface QosListener {
}
