package com.melritix.commons.io.filewatch;

/**
 * Responsible of processing file events.
 * 
 * @see FileWatchService
 */
public interface FileWatcher {

  /**
   * Called when an event occurs.
   * 
   * @param event Not {@code null}.
   * @return Return {@code true} to continue receiving events and {@code false} otherwise.
   */
  boolean fileWatchEvent(FileWatchEvent event);
}
