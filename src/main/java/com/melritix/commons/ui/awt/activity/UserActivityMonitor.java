/*
 * Turns AWT input into a small set of user activity notifications for registered listeners: a
 * first input event after an idle period fires USER_ACTIVE and starts a timer, and later input
 * only records its time. When the timer fires it compares the last input time with the last event
 * time to decide between continuing and firing USER_INACTIVE. Public calls only queue work on
 * edtExecutor, and the scheduler's timer runs are handed to edtExecutor as well. In interval mode
 * the timer repeats and fires USER_ACTIVE_INTERVAL each period with input; otherwise it is
 * rescheduled one-shot until a full interval passes without input.
 */
package com.melritix.commons.ui.awt.activity;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.Log4jUtils;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Monitor user activity (AWT events).
 * <p/>
 * This class is thread-safe.
 */
@ThreadSafe
public class UserActivityMonitor {
   private static final Logger LOGGER = LogManager.getLogger();

   /**
    * One shared instance per type is passed to listeners on every notification of that type.
    */
   private static final UserActivityEvent STARTED_EVENT = new UserActivityEvent(UserActivityEvent.Type.MONITOR_STARTED);
   private static final UserActivityEvent STOPPED_EVENT = new UserActivityEvent(UserActivityEvent.Type.MONITOR_STOPPED);
   private static final UserActivityEvent ACTIVE_EVENT = new UserActivityEvent(UserActivityEvent.Type.USER_ACTIVE);
   private static final UserActivityEvent ACTIVE_INTERVAL_EVENT = new UserActivityEvent(UserActivityEvent.Type.USER_ACTIVE_INTERVAL);
   private static final UserActivityEvent INACTIVE_EVENT = new UserActivityEvent(UserActivityEvent.Type.USER_INACTIVE);

   /**
    * Only key, mouse button, mouse motion and input method events count as activity; mouse wheel
    * and window events do not.
    */
   private static final long ACTIVITY_EVENT_MASK = AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK
         | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.INPUT_METHOD_EVENT_MASK;

   private final AwtActivityListener activityListener = new AwtActivityListener();
   /**
    * The shared scheduler thread only measures time. Each timer run is handed back to edtExecutor
    * before any state is touched.
    */
   private final ScheduledExecutorService scheduler = ThreadManagement.getSharedScheduledExecutorService();
   private final SerialExecutor edtExecutor = SerialExecutors.EDT_EXECUTOR;
   /**
    * Listener calls go through this dispatcher, which was built with edtExecutor.
    */
   private final EventDispatcher<UserActivityListener> dispatcher = new EventDispatcher<>(UserActivityListener.class, edtExecutor);
   /**
    * Chooses between a repeating timer with an event each period and a one-shot timer that is
    * rescheduled.
    */
   private final boolean intervalMode;

   private long timerInterval;
   private boolean started;
   /**
    * Time of the last USER_ACTIVE or USER_ACTIVE_INTERVAL event, or of the last timer check that
    * found input; used as the start of the current interval.
    */
   private long lastActiveEventTime;
   /**
    * Time of the most recent input seen while a timer runs; 0 until then, which setTimerInterval
    * uses to tell "no input yet".
    */
   private long lastActivityTime;
   /**
    * Non-null exactly while the user counts as active; null means the next input fires
    * USER_ACTIVE.
    */
   private TimerTask timerTask;

   /**
    * Create new instance
    *
    * @param timerInterval timer interval in milliseconds, must be positive
    */
   public UserActivityMonitor(long timerInterval) {
      this(timerInterval, false);
   }

   /**
    * Create new instance
    *
    * <p>Two modes:
    *
    * - One event per interval (intervalMode == true): one event is sent after all interval elapsed
    * - At least one interval between two events (intervalMode == false): a minimum of interval has to elapse between two
    * events
    *
    * @param timerInterval timer interval in milliseconds, must be positive
    * @param intervalMode one event per interval if true else at least one interval between events
    */
   public UserActivityMonitor(long timerInterval, boolean intervalMode) {
      this.intervalMode = intervalMode;
      // At construction no timer exists, so this only queues storing the interval.
      setTimerInterval(timerInterval);
   }

   /**
    * Add listener
    *
    * @param listener listener
    */
   public void addActivityListener(UserActivityListener listener) {
      if (listener == null) {
         throw new IllegalArgumentException("listener is null");
      }
      dispatcher.addListener(listener);
   }

   /**
    * Remove listener
    * @param listener listener
    */
   public void removeActivityListener(UserActivityListener listener) {
      if (listener == null) {
         throw new IllegalArgumentException("listener is null");
      }
      dispatcher.removeListener(listener);
   }

   /**
    * Set timer interval
    *
    * @param timerInterval interval in milliseconds
    */
   public void setTimerInterval(final long timerInterval) {
      // Checked on the caller's thread so a bad value fails at once rather than inside the queued
      // task.
      if (timerInterval <= 0) {
         throw new IllegalArgumentException("timerInterval must be positive");
      }
      edtExecutor.execute(new Runnable() {
         @Override
         public void run() {
            UserActivityMonitor.this.timerInterval = timerInterval;

            // A running timer was planned with the old interval, so it is cancelled and the
            // current interval is planned again with the new length from lastActiveEventTime.
            if (UserActivityMonitor.this.timerTask != null) {
               UserActivityMonitor.this.timerTask.cancel();
               UserActivityMonitor.this.timerTask = null;

               long now = System.currentTimeMillis();

               // Example: lastActiveEventTime 1000, new interval 500, now 1200 gives end 1500 and
               // 300 ms left; at now 1600 the 100 ms overrun falls through to the activity check
               // below.
               long intervalEndTime = UserActivityMonitor.this.lastActiveEventTime + timerInterval;
               long remainingIntervalTime = intervalEndTime - now;
               if (remainingIntervalTime > 0) {
                  UserActivityMonitor.this.timerTask = new TimerTask();
                  if (UserActivityMonitor.this.intervalMode) {
                     UserActivityMonitor.this.timerTask.future = UserActivityMonitor.this.scheduler.scheduleWithFixedDelay(UserActivityMonitor.this.timerTask, remainingIntervalTime, timerInterval, TimeUnit.MILLISECONDS);
                  } else {
                     // at least one interval elapse between events
                     UserActivityMonitor.this.scheduler.schedule(UserActivityMonitor.this.timerTask, remainingIntervalTime, TimeUnit.MILLISECONDS);
                  }
               } else if (UserActivityMonitor.this.lastActivityTime != 0 && UserActivityMonitor.this.lastActivityTime > UserActivityMonitor.this.lastActiveEventTime) {
                  // The interval is already over and there was input since the last event, so this
                  // acts like a timer run that found activity.
                  UserActivityMonitor.this.lastActiveEventTime = now;
                  UserActivityMonitor.this.timerTask = new TimerTask();
                  if (UserActivityMonitor.this.intervalMode) {
                     UserActivityMonitor.this.fireUserActivityEvent(ACTIVE_INTERVAL_EVENT);
                     UserActivityMonitor.this.timerTask.future = UserActivityMonitor.this.scheduler.scheduleWithFixedDelay(UserActivityMonitor.this.timerTask, timerInterval, timerInterval, TimeUnit.MILLISECONDS);
                  } else {
                     // at least one interval elapse between events
                     long waitUntil = UserActivityMonitor.this.lastActivityTime + timerInterval;
                     // Clamped to 0 when the last input is already more than one interval old.
                     long delay = Math.max(0, waitUntil - now);
                     UserActivityMonitor.this.scheduler.schedule(UserActivityMonitor.this.timerTask, delay, TimeUnit.MILLISECONDS);
                  }
               } else {
                  // was active but is now inactive
                  UserActivityMonitor.this.fireUserActivityEvent(INACTIVE_EVENT);
               }
            }
         }
      });
   }

   /**
    * Start monitor
    */
   public void start() {
      edtExecutor.execute(new Runnable() {
         @Override
         public void run() {
            // Repeated start calls do nothing, so the AWT listener is registered once and STARTED
            // is fired once.
            if (!UserActivityMonitor.this.started) {
               UserActivityMonitor.this.started = true;
               Toolkit.getDefaultToolkit().addAWTEventListener(UserActivityMonitor.this.activityListener, ACTIVITY_EVENT_MASK);
               UserActivityMonitor.this.fireUserActivityEvent(STARTED_EVENT);
            }
         }
      });
   }

   /**
    * Stop monitor
    */
   public void stop() {
      edtExecutor.execute(new Runnable() {
         @Override
         public void run() {
            // The timer is cancelled before the started check, and no USER_INACTIVE is fired on
            // stop.
            if (UserActivityMonitor.this.timerTask != null) {
               UserActivityMonitor.this.timerTask.cancel();
               UserActivityMonitor.this.timerTask = null;
            }
            if (UserActivityMonitor.this.started) {
               UserActivityMonitor.this.started = false;
               Toolkit.getDefaultToolkit().removeAWTEventListener(UserActivityMonitor.this.activityListener);
               UserActivityMonitor.this.fireUserActivityEvent(STOPPED_EVENT);
            }
         }
      });
   }


   /**
    * Cancellation sets a flag and cancels a fixed-delay schedule. The flag turns calls already
    * under way into no-ops.
    */
   private class TimerTask implements Runnable {
      /**
       * Read on the scheduler thread and again on edtExecutor, so a run that was queued before
       * cancel still does nothing.
       */
      private boolean cancelled;
      /**
       * Set only for repeating schedules; one-shot runs rely on the flag alone.
       */
      private ScheduledFuture<?> future;

      @Override
      public void run() {
         if (!this.cancelled) {
            UserActivityMonitor.this.edtExecutor.execute(new Runnable() {
               @Override
               public void run() {
                  if (!TimerTask.this.cancelled) {
                     timerEvent();
                  }
               }
            });
         }
      }

      /**
       * Does not interrupt a run in progress; the flag stops it before timerEvent.
       */
      public void cancel() {
         this.cancelled = true;
         if (this.future != null) {
            this.future.cancel(false);
         }
      }
   }

   private void activityEvent() {
      // Input while a timer runs is only recorded; the timer decides what to fire.
      if (this.timerTask != null) {
         this.lastActivityTime = System.currentTimeMillis();
      } else {
         this.lastActiveEventTime = System.currentTimeMillis();
         this.fireUserActivityEvent(ACTIVE_EVENT);
         this.timerTask = new TimerTask();
         if (UserActivityMonitor.this.intervalMode) {
            // Interval mode repeats every timerInterval; the other mode fires once and timerEvent
            // reschedules the same task.
            this.timerTask.future = this.scheduler.scheduleWithFixedDelay(this.timerTask, this.timerInterval, this.timerInterval, TimeUnit.MILLISECONDS);
         } else {
            // at least one interval elapse between events
            this.scheduler.schedule(this.timerTask, this.timerInterval, TimeUnit.MILLISECONDS);
         }
      }
   }

   private void timerEvent() {
      // Example without interval mode, interval 1000: input at 0 fires USER_ACTIVE, input at 700
      // is recorded, the run at 1000 reschedules for 1700, and the run at 1700 sees no newer input
      // and fires USER_INACTIVE.
      if (this.lastActivityTime > this.lastActiveEventTime) {
         long now = System.currentTimeMillis();
         this.lastActiveEventTime = now;
         if (UserActivityMonitor.this.intervalMode) {
            this.fireUserActivityEvent(ACTIVE_INTERVAL_EVENT);
         } else {
            // at least one interval elapse between events
            long waitUntil = this.lastActivityTime + this.timerInterval;
            long delay = Math.max(0, waitUntil - now);
            // The same task object is scheduled again, so a cancel on it still reaches this new
            // run.
            this.scheduler.schedule(this.timerTask, delay, TimeUnit.MILLISECONDS);
         }
      } else {
         // Clearing timerTask makes the next input start a new active period with USER_ACTIVE.
         this.timerTask.cancel();
         this.timerTask = null;

         this.fireUserActivityEvent(INACTIVE_EVENT);
      }
   }

   private void fireUserActivityEvent(UserActivityEvent event) {
      if (event == null) {
         throw new IllegalArgumentException("event is null");
      }
      // Null is rejected so listeners never receive a null event.
      this.dispatcher.getDispatchingProxy().userActivityEvent(event);
   }

   private class AwtActivityListener implements AWTEventListener {
      @Override
      public void eventDispatched(AWTEvent event) {
         // Runs for every event matching ACTIVITY_EVENT_MASK once start has registered this
         // listener.
         activityEvent();
      }
   }

   /**
    * Demo window with Start and Stop buttons that logs each event type, using a 1000 ms interval
    * in interval mode.
    */
   public static void main(String... args) {
      Log4jUtils.configureConsoleAppender(Level.INFO);

      boolean intervalMode = true;

      final UserActivityMonitor timer = new UserActivityMonitor(1000, intervalMode);
      timer.addActivityListener(new UserActivityListener() {
         @Override
         public void userActivityEvent(UserActivityEvent event) {
            LOGGER.info(event.getType() + "");
         }
      });

      JFrame frame = new JFrame();
      frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
      JPanel panel = new JPanel();
      frame.setContentPane(panel);

      JButton startButton = new JButton("Start");
      startButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            timer.start();
         }
      });
      panel.add(startButton);

      JButton stopButton = new JButton("Stop");
      stopButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            timer.stop();
         }
      });
      panel.add(stopButton);

      frame.pack();

      frame.setVisible(true);
   }

}
