package com.melritix.commons.io.filewatch;

/**
 * Used to conditionally filter file events.
 * 
 * @see FilteredFileWatcher
 */
public interface FileWatchEventFilter {

  /**
   * Return {@code true} if event should be processed and {@code false} otherwise.
   * 
   * @param event Not {@code null}.
   * @return See description.
   */
  boolean accept(FileWatchEvent event);

}
