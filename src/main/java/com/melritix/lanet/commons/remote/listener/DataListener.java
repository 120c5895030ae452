/*
 * A Serializable callback with a single method, dataFired, which is passed a value of the
 * listener's type parameter.
 */
package com.melritix.lanet.commons.remote.listener;

import java.io.Serializable;

public interface DataListener<T> extends Serializable {

    void dataFired(T data);
}
