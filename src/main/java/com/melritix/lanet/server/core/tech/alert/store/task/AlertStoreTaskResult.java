/*
 * Serializable output of an alert store task that can be combined with another result of the same
 * type.
 */
package com.melritix.lanet.server.core.tech.alert.store.task;

import java.io.Serializable;

public interface AlertStoreTaskResult<T> extends Serializable {
  T getResult();

  AlertStoreTaskResult<T> mergeResults(AlertStoreTaskResult<T> otherResult);
}
