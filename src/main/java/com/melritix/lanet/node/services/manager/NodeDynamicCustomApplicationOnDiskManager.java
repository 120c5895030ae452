/*
 * Declares an empty class with no fields or methods.
 */
package com.melritix.lanet.node.services.manager;

public class NodeDynamicCustomApplicationOnDiskManager {
}
