package com.melritix.commons.debug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ThreadSafe
public final class WarnOnEdtHelper {

  private static final Logger LOGGER = LogManager.getLogger();

  private final String message;

  @GuardedBy("self")
  private final Set<List<StackTraceElement>> seenTraces = new HashSet<>();

  /**
   * Create a configured message which is then logged when checkEdt() is called on the EDT.
   *
   * @param message the message to log if invoked on the EDT
   * @throws IllegalArgumentException if message is null
   */
  public WarnOnEdtHelper(String message) {
    if (message == null) {
      throw new IllegalArgumentException("message is null");
    }

    this.message = message;
  }

  /**
   * Check to see if the calling Thread is the EDT.  If so then log a warning including the trace and remember
   * the warning.  This way we warn only once per invoking trace (each of which would appropriately need to be fixed).
   */
  public void checkEdt() {
    try {
      if (SwingUtilities.isEventDispatchThread()) {
        // Thrown only to capture the caller's stack trace. It is caught right below and never
        // leaves this method.
        throw new Exception(message);
      }
    } catch (Exception e) {
      // Log the messsage here but only once per trace
      boolean isNewTrace;
      synchronized (seenTraces) {
        // a bit of a hack, especially if you have a wrapped exception, but if so there's enough information
        // here to log the exception traces all together.
        List<StackTraceElement> trace = new ArrayList<>();
        Throwable t = e;
        // Follows the cause chain. The exception built above has no cause, so a single trace is
        // collected.
        do {
          trace.addAll(Arrays.asList(t.getStackTrace()));
          t = t.getCause();
        } while (t != null);
        // List equality compares each StackTraceElement, so the same call path is warned about
        // only once. Entries are never removed.
        isNewTrace = seenTraces.add(trace);
      }
      // The warning is logged outside the lock.
      if (isNewTrace) {
        LOGGER.warn(message, e);
      }
    }
  }
}
