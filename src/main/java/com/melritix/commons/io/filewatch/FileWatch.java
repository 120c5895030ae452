package com.melritix.commons.io.filewatch;

/**
 * Handle returned by every watch call; cancel stops further callbacks to its watcher.
 */
public interface FileWatch {
  /**
   * Cancel this watch. The {@link FileWatcher} will not receive any more events.
   */
  public void cancel();
}
