package com.melritix.commons.io.filewatch;

import com.melritix.commons.concurrent.MemoizingSupplier;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * {@link FileWatchService} implementation that polls the watched directories at a fixed interval
 * and compares each child's existence, modification time and length with the previous poll. Unlike
 * Java's {@link java.nio.file.WatchService} it also works on file systems that send no change
 * notifications, and a directory that does not exist yet (or is deleted and created again) is
 * simply seen as empty. Changes shorter than the poll interval may be missed or merged.
 */
public final class PollingFileWatchService implements FileWatchService {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Default time between two polls.
   */
  private static final long DEFAULT_POLL_INTERVAL_MILLIS = 2000L;

  /**
   * No-op handle for requests that watch nothing, so callers can always call cancel.
   */
  private static final FileWatch NULL_FILE_WATCH = () -> {};

  private static final Supplier<FileWatchService> SHARED_INSTANCE = new MemoizingSupplier<>(
      () -> new PollingFileWatchService("shared", DEFAULT_POLL_INTERVAL_MILLIS));

  /**
   * Returns a shared {@link FileWatchService} instance.
   */
  public static FileWatchService getSharedInstance() {
    return SHARED_INSTANCE.get();
  }

  private final ScheduledExecutorService poller;
  private final CopyOnWriteArrayList<DirWatch> watches = new CopyOnWriteArrayList<>();
  private final AtomicBoolean closed = new AtomicBoolean();

  /**
   * @param name Not {@code null}. Used in the poller thread name.
   * @param pollIntervalMillis time between two polls, greater than zero
   */
  public PollingFileWatchService(String name, long pollIntervalMillis) {
    if (name == null) {
      throw new IllegalArgumentException("name is null");
    }
    if (pollIntervalMillis <= 0) {
      throw new IllegalArgumentException("pollIntervalMillis must be greater than zero");
    }
    poller = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, String.format("PollingFileWatchService[%s].Poller", name));
      // Nothing would stop the shared instance, so its thread must not keep the JVM alive.
      t.setDaemon(true);
      return t;
    });
    poller.scheduleWithFixedDelay(this::poll, pollIntervalMillis, pollIntervalMillis, TimeUnit.MILLISECONDS);
  }

  @Override
  public FileWatch watch(File file, FileWatcher watcher, FileWatchEventType... eventTypes) {
    return watchImpl(file, watcher, copyToSet(Arrays.asList(eventTypes)));
  }

  @Override
  public FileWatch watch(File file, FileWatcher watcher, Set<FileWatchEventType> eventTypes) {
    return watchImpl(file, watcher, copyToSet(eventTypes));
  }

  @Override
  public FileWatch watchChildren(File dir, FileWatcher watcher, FileWatchEventType... eventTypes) {
    return watchChildrenImpl(dir, watcher, copyToSet(Arrays.asList(eventTypes)));
  }

  @Override
  public FileWatch watchChildren(File dir, FileWatcher watcher, Set<FileWatchEventType> eventTypes) {
    return watchChildrenImpl(dir, watcher, copyToSet(eventTypes));
  }

  private FileWatch watchImpl(File file, FileWatcher watcher, Set<FileWatchEventType> eventTypes) {
    if (file == null) {
      throw new IllegalArgumentException("file is null");
    }
    if (watcher == null) {
      throw new IllegalArgumentException("watcher is null");
    }
    // A single file is watched through its parent directory and filtered to its absolute path.
    File absFile = file.getAbsoluteFile();
    File parent = absFile.getParentFile();
    if (parent == null || eventTypes.isEmpty()) {
      return NULL_FILE_WATCH;
    }
    return watchChildrenImpl(parent, new FilteredFileWatcher((event) -> absFile.equals(event.getFile()), watcher), eventTypes);
  }

  private FileWatch watchChildrenImpl(File dir, FileWatcher watcher, Set<FileWatchEventType> eventTypes) {
    if (dir == null) {
      throw new IllegalArgumentException("dir is null");
    }
    if (watcher == null) {
      throw new IllegalArgumentException("watcher is null");
    }
    if (closed.get()) {
      throw new IllegalStateException("file watch service is closed");
    }
    if (eventTypes.isEmpty()) {
      return NULL_FILE_WATCH;
    }
    // The first snapshot is taken now, so only changes after this call are reported.
    DirWatch dirWatch = new DirWatch(dir.getAbsoluteFile(), watcher, eventTypes);
    watches.add(dirWatch);
    return () -> watches.remove(dirWatch);
  }

  @Override
  public void close() {
    if (closed.compareAndSet(false, true)) {
      poller.shutdownNow();
      watches.clear();
    }
  }

  private void poll() {
    for (DirWatch dirWatch : watches) {
      try {
        if (!dirWatch.poll()) {
          watches.remove(dirWatch);
        }
      } catch (RuntimeException re) {
        // One failing watcher must not stop the polling of the others.
        LOGGER.error("file watcher failed for " + dirWatch.dir, re);
      }
    }
  }

  private static Set<FileWatchEventType> copyToSet(Collection<FileWatchEventType> eventTypes) {
    if (eventTypes == null) {
      throw new IllegalArgumentException("eventTypes is null");
    }
    Set<FileWatchEventType> set = EnumSet.noneOf(FileWatchEventType.class);
    set.addAll(eventTypes);
    return set;
  }

  /**
   * What a poll records about one file.
   */
  private static final class FileState {
    private final long lastModified;
    private final long length;

    FileState(File file) {
      this.lastModified = file.lastModified();
      this.length = file.length();
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof FileState)) {
        return false;
      }
      FileState other = (FileState) o;
      return lastModified == other.lastModified && length == other.length;
    }

    @Override
    public int hashCode() {
      return Objects.hash(lastModified, length);
    }
  }

  /**
   * One watched directory with the state of its children at the last poll. Only the poller thread
   * touches the state after construction.
   */
  private static final class DirWatch {
    private final File dir;
    private final FileWatcher watcher;
    private final Set<FileWatchEventType> eventTypes;
    private Map<File, FileState> states;

    DirWatch(File dir, FileWatcher watcher, Set<FileWatchEventType> eventTypes) {
      this.dir = dir;
      this.watcher = watcher;
      this.eventTypes = eventTypes;
      this.states = snapshot();
    }

    private Map<File, FileState> snapshot() {
      Map<File, FileState> snapshot = new HashMap<>();
      File[] children = dir.listFiles();
      if (children != null) {
        for (File child : children) {
          snapshot.put(child, new FileState(child));
        }
      }
      return snapshot;
    }

    /**
     * Reports the changes since the last poll.
     *
     * @return false once the watcher asked for no more events
     */
    boolean poll() {
      Map<File, FileState> previous = states;
      Map<File, FileState> current = snapshot();
      states = current;
      for (Map.Entry<File, FileState> entry : current.entrySet()) {
        FileState before = previous.get(entry.getKey());
        FileWatchEventType type = before == null ? FileWatchEventType.CREATED
            : before.equals(entry.getValue()) ? null : FileWatchEventType.MODIFIED;
        if (type != null && !dispatch(entry.getKey(), type)) {
          return false;
        }
      }
      for (File file : previous.keySet()) {
        if (!current.containsKey(file) && !dispatch(file, FileWatchEventType.DELETED)) {
          return false;
        }
      }
      return true;
    }

    private boolean dispatch(File file, FileWatchEventType type) {
      return !eventTypes.contains(type) || watcher.fileWatchEvent(new FileWatchEvent(file, type));
    }
  }
}
