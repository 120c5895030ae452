package com.melritix.commons.io.filewatch;

import java.io.File;
import java.io.IOException;
import java.util.Set;

/**
 * Provides a simple way to watch for file changes.
 * <p>
 * There are three types of file events: {@link FileWatchEventType#CREATED created}, {@link FileWatchEventType#MODIFIED
 * modified}, and {@link FileWatchEventType#DELETED deleted}. There are two ways to express interest in a file: by
 * directory ({@link #watchChildren(File, FileWatcher, FileWatchEventType...) watchChildren} or {@link #watchChildren(File, FileWatcher, Set)
 * watchChildren}) or by file ({@link #watch(File, FileWatcher, FileWatchEventType...) watch} or {@link #watch(File, FileWatcher, Set)
 * watch}).
 */
public interface FileWatchService {

  /**
   * Returns a shared {@link FileWatchService} instance.
   * 
   * @return See description.
   * @throws IOException
   */
  static FileWatchService getSharedInstance() throws IOException {
    // Delegates to PollingFileWatchService. FileWatchServiceImpl.getSharedInstance is a different
    // entry point and is not what this method returns. Callers get the shared instance and should
    // not close it unless they mean to stop it for everyone, because a closed service cannot be
    // reused. Failures to build it surface as IOException.
    return PollingFileWatchService.getSharedInstance();
  }

  /**
   * Watch requested file for specified events. Each time an event is received the provided {@link FileWatcher} instance
   * is called.
   * 
   * @param file Not {@code null}.
   * @param watcher Not {@code null}.
   * @param eventTypes See {@link #watchChildren(File, FileWatcher, FileWatchEventType...)}.
   * @return See description.
   */
  FileWatch watch(File file, FileWatcher watcher, FileWatchEventType... eventTypes);

  /**
   * Same as {@link #watch(File, FileWatcher, FileWatchEventType...)} but takes set instead. This operation is
   * sometimes more convenient.
   */
  FileWatch watch(File file, FileWatcher watcher, Set<FileWatchEventType> eventTypes);

  /**
   * Watch requested directory (folder) for specified events that occur immediately within it (children). Events
   * occurring in sub-directories are not reported. To receive events on sub-directories register watches for them.
   * 
   * @param dir Not {@code null}.
   * @param watcher Not {@code null}.
   * @param eventTypes Not {@code null}. If empty this method is a noop.
   * @return See description.
   */
  FileWatch watchChildren(File dir, FileWatcher watcher, FileWatchEventType... eventTypes);

  /**
   * Same as
   * {@link #watchChildren(File, com.melritix.commons.io.filewatch.FileWatcher, com.melritix.commons.io.filewatch.FileWatchEventType[])}
   * but takes {@link Set} instead. This operation is sometimes more convenient.
   */
  FileWatch watchChildren(File dir, FileWatcher watcher, Set<FileWatchEventType> eventTypes);

  /**
   * Close this {@link FileWatchService} instance and all its active watches. It is not possible to reuse this instance
   * once it has been closed.
   */
  void close();
}
