/*
 * Turns one getter value into display text; a null result drops the field.
 */
package com.melritix.lanet.server.core.alerts2.formatters.displayfields;

@FunctionalInterface
public interface ToDisplayString {

    String toDisplayString(Object value);
}
