/*
 * Kinds of stored structure: raw packets, flow and options templates, their template records, and
 * data records.
 */
package com.melritix.lanet.server.core.tech.flow.store;

public enum StructureType {
    RAW_FLOW_PACKET,
    FLOW_TEMPLATE_RECORD,
    OPTIONS_TEMPLATE_RECORD,
    FLOW_TEMPLATE,
    OPTIONS_TEMPLATE,
    FLOW_RECORD,
    OPTIONS_RECORD;
}
