package com.melritix.commons.io.filewatch;

/**
 * Used to conditionally process file events.
 */
public final class FilteredFileWatcher implements FileWatcher {

  private final FileWatchEventFilter filter;
  private final FileWatcher delegate;

  /**
   * Constructor.
   * 
   * @param filter Not {@code null}.
   * @param delegate Not {@code null}.
   */
  public FilteredFileWatcher(FileWatchEventFilter filter, FileWatcher delegate) {
    if (filter == null) {
      throw new IllegalArgumentException("filter is null");
    }
    if (delegate == null) {
      throw new IllegalArgumentException("delegate is null");
    }
    this.filter = filter;
    this.delegate = delegate;
  }

  /**
   * Only calls {@link #delegate} if provided {@link #filter} accepts the event.
   */
  @Override
  public boolean fileWatchEvent(FileWatchEvent event) {
    // A rejected event returns true, so filtering never ends the watch. Only the delegate
    // returning false does.
    return !filter.accept(event) || delegate.fileWatchEvent(event);
  }
}
