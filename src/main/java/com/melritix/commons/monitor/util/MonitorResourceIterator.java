/*
 * Wraps a ResourceIterator so that every hasNext call is timed as a TaskMonitor task carrying the
 * given taskData. The next, remove, dispose and isDisposed methods delegate straight through, and
 * close just disposes.
 */
package com.melritix.commons.monitor.util;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.monitor.TaskMonitor;

public final class MonitorResourceIterator<E> implements ResourceIterator<E> {

  private final ResourceIterator<E> iterator;
  private final TaskMonitor task;
  private final Object taskData;

  public MonitorResourceIterator(ResourceIterator<E> iterator, TaskMonitor task, Object taskData) {
    if (iterator == null) {
      throw new IllegalArgumentException("iterator is null");
    }
    if (task == null) {
      throw new IllegalArgumentException("iteratorTask is null");
    }
    this.iterator = iterator;
    this.task = task;
    this.taskData = taskData;
  }


  @Override
  public boolean hasNext() {
    // The id from start is passed back to stop in the finally block, so the task is stopped even
    // if the wrapped hasNext throws.
    long taskId = task.start(taskData);
    try {
      return iterator.hasNext();
    }
    finally {
      task.stop(taskId, taskData);
    }
  }

  @Override
  public E next() {
    return iterator.next();
  }

  @Override
  public void remove() {
    iterator.remove();
  }

  @Override
  public void dispose() {
    iterator.dispose();
  }

  @Override
  public void close() {
    dispose();
  }

  @Override
  public boolean isDisposed() {
    return iterator.isDisposed();
  }
}
