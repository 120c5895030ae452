/*
 * Shows the time reported by a TimeService in a status bar label, refreshed once a second. A
 * scheduler thread fetches the date, and the event dispatch thread sets the formatted time as the
 * label text and the formatted date as its tooltip. Scheduling starts in the constructor, stops on
 * removeNotify and resumes on addNotify.
 */
package com.melritix.lanet.client.ui.status;

import com.jidesoft.status.LabelStatusBarItem;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.remote.service.TimeService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

public class TimeServiceTimeStatusBarItem extends LabelStatusBarItem {

    private final TimeService timeService;
    /**
     * The thread is a daemon, so this schedule does not keep the JVM alive.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "TimeServiceTimeStatusBarItem");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Runnable task;
    private ScheduledFuture<?> future;

    /**
     * SimpleDateFormat is not thread-safe; these shared instances are used only on the event
     * dispatch thread.
     */
    private static final DateFormat TIME_FORMAT = new SimpleDateFormat("hh:mm:ss aa zzz");
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("MMM dd, yyyy");

    public TimeServiceTimeStatusBarItem(TimeService timeService) {
        ValidationUtils.checkNull(timeService);

        this.timeService = timeService;
        task = new Runnable() {
            @Override
            public void run() {
                SwingUtilities.invokeLater(new Runnable() {
                    // Fetched on the scheduler thread, formatted on the EDT
                    final Date currentDate = TimeServiceTimeStatusBarItem.this.timeService.getCurrentDate();

                    @Override
                    public void run() {
                        TimeServiceTimeStatusBarItem.this.setText(TIME_FORMAT.format(currentDate));
                        TimeServiceTimeStatusBarItem.this.setToolTipText(DATE_FORMAT.format(currentDate));
                    }
                });
            }
        };
        // Starts at once with a one-second period. Runs never overlap, and if a run throws, the
        // executor suppresses all later runs.
        future = executor.scheduleAtFixedRate(task, 0, 1, TimeUnit.SECONDS);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Reschedules only after removeNotify has cancelled the future, so a first addNotify keeps
        // the constructor's schedule.
        if (future.isCancelled()) {
            future = executor.scheduleAtFixedRate(task, 0, 1, TimeUnit.SECONDS);
        }
    }

    @Override
    public void removeNotify() {
        // Passing false lets a run already in progress finish.
        future.cancel(false);
        super.removeNotify();
    }

}
