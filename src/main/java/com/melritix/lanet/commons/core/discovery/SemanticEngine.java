/*
 * Generic single-method contract that turns a value of type T into a T with semantic tagging
 * populated.
 */
package com.melritix.lanet.commons.core.discovery;

public interface SemanticEngine<T> {

    T populateSemanticTagging(T t);
}
