/*
 * Interface that declares no methods, so it imposes no contract on the types that implement it.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

public interface EventPropertyEnum {
}
