package com.melritix.commons.io.filewatch;

import com.melritix.commons.concurrent.ExecutorLatch;
import com.melritix.commons.concurrent.MemoizingSupplier;
import com.melritix.commons.io.IoUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * {@link FileWatchService} implementation. This class uses Java {@link WatchService} underneath and implements
 * support for replacing watches that inadvertently terminate.
 * 
 * @see ExecutorLatch
 */
@Deprecated
public final class FileWatchServiceImpl implements FileWatchService {
  /**
   * Work to run once a directory exists. dirCreated is true only when the directory appeared after
   * waiting, which triggers CREATED events for its current children.
   */
  private static interface DirTask {
    TaskHandle run(boolean dirCreated);
  }

  /**
   * Handle to a scheduled task.
   */
  private static interface TaskHandle extends FileWatch {
    @Override
    public void cancel();
  }

  private static final Logger LOGGER = LogManager.getLogger();
  /**
   * Each failed register call retries with one fewer, so a directory gets at most 21 attempts
   * before the failure is logged.
   */
  private static final int MAX_WATCH_RETRIES = 20;

  /**
   * No-op handles for requests that watch nothing, so callers can always call cancel.
   */
  private static final FileWatch NULL_FILE_WATCH = () -> {};

  private static final TaskHandle NULL_TASK_HANDLE = () -> {};

  /**
   * Returns a shared {@link FileWatchService} instance.
   * 
   * @throws IOException
   * @see MemoizingSupplier
   */
  public static FileWatchService getSharedInstance() throws IOException {
    // The factory below wraps constructor failures in a RuntimeException. This unwraps it so a
    // constructor IOException reaches the caller as itself.
    try {
      return SHARED_INSTANCE.get();
    } catch (Exception e) {
      Throwable cause = e.getCause();
      if (cause == null) {
        throw new IOException("", e);
      } else if (cause instanceof IOException) {
        throw (IOException) cause;
      } else {
        throw new IOException("", cause);
      }
    }
  }

  private static final Supplier<FileWatchService> SHARED_INSTANCE = new MemoizingSupplier<>(() -> {
    try {
      return new FileWatchServiceImpl("shared");
    } catch (Exception e) {
      throw new RuntimeException("", e);
    }
  });

  /**
   * Underlying watch service.
   */
  private final WatchService watchService;

  /**
   * Watched directories by watch key.
   */
  private final Map<WatchKey, DirWatch> watchMap = new ConcurrentHashMap<>();

  /**
   * Guards joining and leaving a watch key that several watches share.
   */
  private final Object keyLock = new Object();

  /**
   * Used to detect whether this instance has been closed.
   */
  private final AtomicBoolean closed = new AtomicBoolean();

  /**
   * Dispatcher thread.
   */
  private final Thread dispatcherThread;

  /**
   * Constructor.
   * 
   * @see #FileWatchServiceImpl(String)
   * @throws IOException
   */
  public FileWatchServiceImpl() throws IOException {
    this("anon");
  }

  /**
   * Public constructor.
   * 
   * @param name Not {@code null}. Used in thread names
   * @throws IOException
   */
  public FileWatchServiceImpl(String name) throws IOException {
    if (name == null) {
      throw new IllegalArgumentException("name is null");
    }
    watchService = FileSystems.getDefault().newWatchService();
    // The dispatcher runs until close sets the flag and interrupts it, or the closed service makes
    // take throw.
    dispatcherThread = new Thread(() -> processEvents(), String.format("FileWatchServiceImpl[%s].EventDispatcher", name));
    dispatcherThread.start();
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
    if (eventTypes == null) {
      throw new IllegalArgumentException("eventTypes is null");
    }
    if (eventTypes.isEmpty()) {
      return NULL_FILE_WATCH;
    }

    // A single file is watched through its parent directory and filtered to this absolute path.
    // Dispatched files are resolved against the absolute directory, so equals can match.
    File absFile = file.getAbsoluteFile();
    File parent = absFile.getParentFile();
    // A root path has no parent and cannot be watched this way.
    if (parent == null) {
      return NULL_FILE_WATCH;
    }

    return watchChildren(parent, new FilteredFileWatcher((event) -> absFile.equals(event.getFile()), watcher), eventTypes);
  }

  private FileWatch watchChildrenImpl(File dir, FileWatcher watcher, Set<FileWatchEventType> eventTypes) {
    return watchChildrenImpl(dir, watcher, eventTypes, false, MAX_WATCH_RETRIES);
  }

  private TaskHandle watchChildrenImpl(File dir, FileWatcher watcher, Set<FileWatchEventType> eventTypes,
      boolean generateCreatedEventForExistingFiles, int maxRetries) {
    if (dir == null) {
      throw new IllegalArgumentException("dir is null");
    }
    if (watcher == null) {
      throw new IllegalArgumentException("watcher is null");
    }
    if (eventTypes == null) {
      throw new IllegalArgumentException("eventTypes is null");
    }
    if (eventTypes.isEmpty()) {
      return NULL_TASK_HANDLE;
    }

    File absDir = dir.getAbsoluteFile();
    // A missing directory defers registration until it appears. The returned handle cancels either
    // the wait or the eventual watch.
    return onDirExists(absDir, (wasCreated) -> {
      WatchKey watchKey;
      try {
        // Registering a directory again returns its existing key, so every kind is registered and
        // events are filtered per watch in dispatchToSharers.
        WatchEvent.Kind<?>[] kinds = //
            EnumSet.allOf(FileWatchEventType.class).stream() //
                .map((type) -> type.getWatchEventKind()) //
                .toArray((size) -> new WatchEvent.Kind<?>[size]);
        watchKey = absDir.toPath().register(watchService, kinds);
      } catch (ClosedWatchServiceException cwse) {
        // watchService was probably closed while we were waiting for directory to be created...
        return NULL_TASK_HANDLE;
      } catch (Exception e) {
        // A retry goes back through onDirExists, so a directory that vanished in the meantime is
        // waited for again.
        if (maxRetries > 0) {
          return watchChildrenImpl(absDir, watcher, eventTypes, generateCreatedEventForExistingFiles, maxRetries - 1);
        } else {
          LOGGER.info(String.format("failed to register underlying watch for %s", absDir), e);
          return NULL_TASK_HANDLE;
        }
      }

      // Children that already exist produce no watch events. When the directory was just created,
      // or the caller asks, they are reported as CREATED. A child created between register and
      // listFiles may be reported twice.
      if ((wasCreated || generateCreatedEventForExistingFiles) //
          && eventTypes.contains(FileWatchEventType.CREATED)) {

        File[] files = absDir.listFiles();
        if (files == null) {
          // directory was probably deleted shortly after being created
        } else {
          for (File file : Arrays.asList(files)) {
            // A false result here cancels the key unless watches already in watchMap share it.
            boolean keepProcessing = dispatchEvent(watcher, file, FileWatchEventType.CREATED);
            if (!keepProcessing) {
              synchronized (keyLock) {
                if (!watchMap.containsKey(watchKey)) {
                  watchKey.cancel();
                }
              }
              return NULL_TASK_HANDLE;
            }
          }
        }
      }

      DirWatch dirWatch = new DirWatch(absDir, watcher, eventTypes, watchKey);
      DirWatch keyWatch = join(dirWatch);
      if (keyWatch == null) {
        // A watch sharing the key cancelled it meanwhile, so registering again gives a new key.
        return watchChildrenImpl(absDir, watcher, eventTypes, generateCreatedEventForExistingFiles, maxRetries);
      }

      // Once the last watch sharing the key leaves, processEvents cancels any later signal for it
      // instead of dispatching that signal.
      return () -> {
        leave(keyWatch, dirWatch);
        dirWatch.release();
      };
    });
  }

  @Override
  public void close() {
    // compareAndSet makes close idempotent. Only the first call closes the service, clears the map
    // and interrupts the dispatcher.
    if (closed.compareAndSet(false, true)) {
      IoUtils.tryClose(watchService);
      watchMap.clear();
      dispatcherThread.interrupt();
    }
  }

  /**
   * If {@code dir} is a directory notify task immediately and synchronously. If {@code dir} isn't a directory wait
   * for it to be created (watching its parent) and then notify task (still synchronous).
   */
  private TaskHandle onDirExists(File dir, DirTask task) {
    if (dir == null) {
      throw new IllegalArgumentException("dir is null");
    }
    if (task == null) {
      throw new IllegalArgumentException("task is null");
    }

    if (dir.exists() && dir.isDirectory()) {
      // dir exists notify immediately
      return task.run(false);
    }

    // The wait watches the parent, which may itself be missing and waited for in turn, up to the
    // root.
    File parent = dir.getAbsoluteFile().getParentFile();
    if (parent == null) {
      return NULL_TASK_HANDLE;
    }

    ExecutorLatch cancelledLatch = new ExecutorLatch();
    AtomicBoolean cancelled = new AtomicBoolean();

    FileWatcher onDirCreationExecuteOnce = new FilteredFileWatcher(//
        (watchEvent) -> {
          File file = watchEvent.getFile();
          // Existence is checked again because the directory may already be gone when the event is
          // handled.
          return file.equals(dir) && file.exists() && file.isDirectory();
        }, //
        (event) -> {
          if (!cancelled.get()) {
            // cancelled may become true here but it's fine as we already checked
            // and if task.run(...) completes then the following cancel will be
            // immediate.
            TaskHandle taskHandle = task.run(true);
            cancelledLatch.onRelease(() -> taskHandle.cancel());
          }
          // Returning false after the first match stops the parent watch, so the task runs at most
          // once.
          return false;
        });

    // true here makes the listing catch a directory created between the exists check above and
    // registration on the parent.
    TaskHandle parentWatchTask = watchChildrenImpl(parent, onDirCreationExecuteOnce, EnumSet.of(FileWatchEventType.CREATED), true, MAX_WATCH_RETRIES);
    cancelledLatch.onRelease(() -> {
      cancelled.set(true);
      parentWatchTask.cancel();
    });
    return () -> cancelledLatch.release();
  }

  /**
   * Adds dirWatch to the watches sharing its key. Returns the watch held in watchMap for the key, or
   * null if the key was cancelled.
   */
  private DirWatch join(DirWatch dirWatch) {
    synchronized (keyLock) {
      if (!dirWatch.watchKey.isValid()) {
        return null;
      }
      DirWatch keyWatch = watchMap.computeIfAbsent(dirWatch.watchKey, (key) -> dirWatch);
      keyWatch.getSharers().add(dirWatch);
      return keyWatch;
    }
  }

  /**
   * Removes dirWatch from the watches sharing keyWatch's key, and cancels the key once none is left.
   */
  private void leave(DirWatch keyWatch, DirWatch dirWatch) {
    synchronized (keyLock) {
      keyWatch.getSharers().remove(dirWatch);
      if (keyWatch.getSharers().isEmpty()) {
        watchMap.remove(keyWatch.watchKey, keyWatch);
        keyWatch.watchKey.cancel();
        // drain pending events of the cancelled key
        keyWatch.watchKey.pollEvents();
      }
    }
  }

  /**
   * Dispatches an event to each watch sharing keyWatch's key that wants its type. Returns false once
   * none is left.
   */
  private boolean dispatchToSharers(DirWatch keyWatch, File file, FileWatchEventType eventType) {
    for (DirWatch sharer : keyWatch.getSharers()) {
      if (sharer.getEventTypes().contains(eventType) && !dispatchEvent(sharer.getWatcher(), file, eventType)) {
        leave(keyWatch, sharer);
      }
    }
    return !keyWatch.getSharers().isEmpty();
  }

  private void processEvents() {
    while_: while (!closed.get()) {
      try {
        WatchKey watchKey = watchService.take();
        DirWatch watch = watchMap.get(watchKey);
        // Unknown keys were cancelled or stopped. Cancelling and draining them keeps them from
        // signalling again.
        if (watch == null) {
          watchKey.cancel();
          watchKey.pollEvents();
          continue;
        }

        for (WatchEvent<?> event : watchKey.pollEvents()) {
          FileWatchEventType eventType = FileWatchEventType.getEnumOrNullFor(event.kind());
          if (eventType != null) {
            // Relative file as it appears in WatchEvent (may or may not be absolute).
            File file = ((Path) event.context()).toFile();
            if (!file.isAbsolute()) {
              file = new File(watch.getDirectory(), file.getPath());
            }
            boolean keepProcessing = dispatchToSharers(watch, file, eventType);
            if (!keepProcessing) {
              // Every watcher sharing the key asked to stop. The key is not reset, and the rest of
              // this batch is dropped.
              watchMap.remove(watchKey);
              watchKey.cancel();
              watchKey.pollEvents();
              continue while_;
            }
          }
        }

        boolean valid = watchKey.reset();
        if (!valid) {
          // dir got moved or deleted...we'll resurrect it once it's in existence once more
          watchMap.remove(watchKey);

          // Re-registration waits for the directory to reappear. Cancelling the old handle reaches
          // the replacement through onCancel.
          for (DirWatch sharer : watch.getSharers()) {
            TaskHandle newWatch = watchChildrenImpl(sharer.getDirectory(), sharer.getWatcher(), sharer.getEventTypes(), false, MAX_WATCH_RETRIES);

            sharer.onCancel(() -> newWatch.cancel());
          }
        }

      } catch (InterruptedException | ClosedWatchServiceException e) {
        return;
      } catch (Exception e) {
        // Other failures are logged and the loop moves on to the next key.
        LOGGER.error("", e);
      }
    }
  }

  /**
   * Dispatch an event to specified {@link FileWatcher}.
   */
  private boolean dispatchEvent(FileWatcher watcher, //
      File file, FileWatchEventType eventType) {
    if (watcher == null) {
      throw new IllegalArgumentException("watcher is null");
    }
    if (file == null) {
      throw new IllegalArgumentException("file is null");
    }
    if (eventType == null) {
      throw new IllegalArgumentException("eventType is null");
    }
    try {
      FileWatchEvent event = new FileWatchEvent(file, eventType);
      return watcher.fileWatchEvent(event);

    } catch (Exception e) {
      LOGGER.error("exception in file watcher", e);
      // A throwing watcher counts as wanting more events, so one failure does not end its watch.
      return true;
    }
  }

  private static Set<FileWatchEventType> copyToSet(Collection<FileWatchEventType> eventTypes) {
    if (eventTypes == null) {
      throw new IllegalArgumentException("eventTypes is null");
    }
    // The EnumSet copy drops duplicates and is detached from the caller's collection. A null
    // element throws NullPointerException.
    Set<FileWatchEventType> set = EnumSet.noneOf(FileWatchEventType.class);
    set.addAll(eventTypes);
    return set;
  }

  private static class DirWatch {
    /**
     * The directory we're watching.
     */
    private final File dir;
    private final FileWatcher watcher;
    private final Set<FileWatchEventType> eventTypes;
    private final WatchKey watchKey;
    private final ExecutorLatch cancelledLatch = new ExecutorLatch();
    /**
     * Watches receiving this key's events. Only the instance held in watchMap uses it.
     */
    private final Set<DirWatch> sharers = ConcurrentHashMap.newKeySet();

    public DirWatch(File dir, //
        FileWatcher watcher, //
        Set<FileWatchEventType> eventTypes, //
        WatchKey watchKey) {

      if (dir == null) {
        throw new IllegalArgumentException("dir is null");
      }
      if (watcher == null) {
        throw new IllegalArgumentException("watcher is null");
      }
      if (eventTypes == null) {
        throw new IllegalArgumentException("eventTypes is null");
      }
      if (watchKey == null) {
        throw new IllegalArgumentException("watchKey is null");
      }
      this.dir = dir;
      this.watcher = watcher;
      this.eventTypes = eventTypes;
      this.watchKey = watchKey;
    }

    public File getDirectory() {
      return dir;
    }

    public FileWatcher getWatcher() {
      return watcher;
    }

    public Set<FileWatchEventType> getEventTypes() {
      return eventTypes;
    }

    public Set<DirWatch> getSharers() {
      return sharers;
    }

    public void release() {
      // Runs the onCancel tasks without cancelling the key, which other watches may share.
      cancelledLatch.release();
    }

    public void onCancel(Runnable task) {
      if (task == null) {
        throw new IllegalArgumentException("task is null");
      }
      cancelledLatch.onRelease(task);
    }
  }

}
