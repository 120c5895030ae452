/*
 * Gives access to a value of type T through one get method.
 */
package com.melritix.lanet.server.akka.util.bridge;

public interface FutureValue<T> {
    T get();
}
