package com.melritix.commons.io.filewatch;

import java.io.File;

import net.jcip.annotations.Immutable;

/**
 * Represents a file event. There are 3 types of file events: created, modified, and deleted.
 */
@Immutable
public final class FileWatchEvent {
  /**
   * Affected file.
   */
  private final File file;

  /**
   * Type of event.
   */
  private final FileWatchEventType eventType;

  /**
   * Constructor.
   * 
   * @param file Not {@code null}.
   * @param eventType Not {@code null}.
   */
  public FileWatchEvent(File file, FileWatchEventType eventType) {
    // Rejecting nulls here lets equals and hashCode use both fields without null checks.
    if (file == null) {
      throw new IllegalArgumentException("file is null");
    }
    if (eventType == null) {
      throw new IllegalArgumentException("eventType is null");
    }
    this.file = file;
    this.eventType = eventType;
  }

  /**
   * Returns the affected file. This file may not exist if eventType is {@link FileWatchEventType#DELETED}.
   * 
   * @return Not {@code null}.
   */
  public File getFile() {
    return file;
  }

  /**
   * Returns the type of event.
   * 
   * @return Not {@code null}.
   */
  public FileWatchEventType getEventType() {
    return eventType;
  }

  /**
   * Return {@code true} if {@code o} is an instance of {@link FileWatchEvent} and all its fields are equal.
   * 
   * @param o The reference object with which to compare.
   * @return {@code true} if this object is the same as the obj argument.
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof FileWatchEvent)) {
      return false;
    }

    FileWatchEvent fwe = (FileWatchEvent) o;
    return file.equals(fwe.file) //
        && eventType.equals(fwe.eventType);
  }

  /**
   * Returns a hash code value for the object.
   * 
   * @return a hash code value for this object.
   */
  @Override
  public int hashCode() {
    // XOR of both field hashes keeps equal events hashing alike, since equals compares exactly
    // these two fields.
    return file.hashCode() ^ eventType.hashCode();
  }

  /**
   * Return a string representation of the object suitable for debugging only.
   * 
   * @return a {@link String} object.
   */
  @Override
  public String toString() {
    return "FileWatchEvent[file=" + file + ",eventType=" + eventType + "]";
  }
}
