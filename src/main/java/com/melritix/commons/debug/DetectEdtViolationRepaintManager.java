package com.melritix.commons.debug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Repaint manager that logs Swing components being changed off the event dispatch thread. Every
 * invalidate and repaint request passes through the repaint manager, so a request made on another
 * thread is the sign of a component touched from that thread. Each offending call path is logged
 * once, with its stack trace.
 */
@ThreadSafe
public final class DetectEdtViolationRepaintManager extends RepaintManager {

  private static final Logger LOGGER = LogManager.getLogger();

  private final boolean checkRepaints;

  @GuardedBy("self")
  private final Set<List<StackTraceElement>> seenTraces = new HashSet<>();

  private DetectEdtViolationRepaintManager(boolean checkRepaints) {
    this.checkRepaints = checkRepaints;
  }

  /**
   * Installs a new instance as the current repaint manager.
   *
   * @param checkRepaints if false, requests made by Component.repaint() are not reported, since
   *                      repaint() is the one Swing call documented as safe on any thread
   */
  public static void install(boolean checkRepaints) {
    RepaintManager.setCurrentManager(new DetectEdtViolationRepaintManager(checkRepaints));
    LOGGER.info("detecting EDT violations" + (checkRepaints ? " (repaint calls included)" : ""));
  }

  @Override
  public synchronized void addInvalidComponent(JComponent component) {
    checkThread(component);
    super.addInvalidComponent(component);
  }

  @Override
  public void addDirtyRegion(JComponent component, int x, int y, int w, int h) {
    checkThread(component);
    super.addDirtyRegion(component, x, y, w, h);
  }

  private void checkThread(JComponent component) {
    if (SwingUtilities.isEventDispatchThread()) {
      return;
    }

    StackTraceElement[] stackTrace = new Throwable().getStackTrace();

    if (!checkRepaints) {
      for (StackTraceElement element : stackTrace) {
        if ("repaint".equals(element.getMethodName())
            && ("java.awt.Component".equals(element.getClassName()) || "javax.swing.JComponent".equals(element.getClassName()))) {
          return;
        }
      }
    }

    boolean isNewTrace;
    synchronized (seenTraces) {
      isNewTrace = seenTraces.add(new ArrayList<>(Arrays.asList(stackTrace)));
    }
    if (isNewTrace) {
      Exception e = new Exception("EDT violation");
      e.setStackTrace(stackTrace);
      LOGGER.warn(String.format("component changed off the event dispatch thread (thread: %s, component: %s)",
          Thread.currentThread().getName(), component.getClass().getName()), e);
    }
  }
}
