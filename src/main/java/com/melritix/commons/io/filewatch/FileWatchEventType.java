package com.melritix.commons.io.filewatch;

import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;

/**
 * File event types.
 */
public enum FileWatchEventType {
  /**
   * Event type for created files.
   */
  CREATED(StandardWatchEventKinds.ENTRY_CREATE), //

  /**
   * Event type for deleted files.
   */
  DELETED(StandardWatchEventKinds.ENTRY_DELETE), //

  /**
   * Event type for modified files.
   */
  MODIFIED(StandardWatchEventKinds.ENTRY_MODIFY);

  /**
   * Underlying WatchEvent.Kind instance.
   */
  private final WatchEvent.Kind<?> watchEventKind;

  /**
   * Constructor.
   * 
   * @param watchEventKind See {@link #watchEventKind}.
   */
  private FileWatchEventType(WatchEvent.Kind<?> watchEventKind) {
    // Every constant needs a kind, because getEnumOrNullFor matches constants to incoming kinds
    // with equals.
    if (watchEventKind == null) {
      throw new IllegalArgumentException("watchEventKind is null");
    }
    this.watchEventKind = watchEventKind;
  }

  /**
   * Returns the field of the same name.
   * 
   * @return Not {@code null}.
   */
  WatchEvent.Kind<?> getWatchEventKind() {
    return watchEventKind;
  }

  /**
   * Return enum corresponding to provided {@link WatchEvent.Kind} instance if one exists or {@code null} otherwise.
   * 
   * @param watchEventKind Not {@code null}.
   * @return See description.
   */
  static FileWatchEventType getEnumOrNullFor(WatchEvent.Kind<?> watchEventKind) {
    // Linear scan over the three constants. Kinds not mapped here, such as OVERFLOW, give null,
    // and the dispatcher skips those events.
    for (FileWatchEventType eventType : values()) {
      if (eventType.getWatchEventKind().equals(watchEventKind)) {
        return eventType;
      }
    }
    return null;
  }
}
