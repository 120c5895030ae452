/*
 * Contract for a serializable unit of work that is fed alerts one at a time and then produces a
 * mergeable result.
 */
package com.melritix.lanet.server.core.tech.alert.store.task;

import com.melritix.lanet.commons.core.alerts.alert.Alert;

import java.io.Serializable;

public interface AlertStoreTask<T> extends Serializable {
  void processAlert(Alert alert);

  AlertStoreTaskResult<T> completeProcessing();
}
