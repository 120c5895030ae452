/*
 * Two-value direction of a flow segment, either IN or OUT.
 */
package com.melritix.lanet.server.rest.flow;

public enum FlowSegmentDirection {
    IN,
    OUT
}
