/*
 * Kinds of basic filter: entity property, flow field, or the custom entry.
 */
package com.melritix.lanet.commons.core.filter;

public enum FilterType {

    ENTITY,
    FLOW,
    CUSTOM
}
