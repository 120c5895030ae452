/*
 * Four modes a DiscoveryModel is built with, governing its add limits.
 */
package com.melritix.lanet.commons.core.discovery.model;

public enum DiscoveryModelEditMode {

    ADD, ADD_CONFIGURE, CONFIGURE, EDIT
}
