package com.melritix.commons.ui.swing;

import com.melritix.commons.concurrent.SequentialNameThreadFactory;
import com.melritix.commons.util.ValidationUtils;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles mouse events on <code>AbstractButton</code> components to programmatically repeat the click.
 * <p>
 * The implementation uses a single thread for all usages of this class so be sure to do the expected work in the click and
 * return promptly.
 * </p>
 */
public final class ButtonRepeater extends MouseAdapter {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * One thread is shared by every repeater, so a slow click delays the repeat of all buttons.
     */
    private static final ScheduledThreadPoolExecutor EXECUTOR = new ScheduledThreadPoolExecutor(1, new SequentialNameThreadFactory("ButtonRepeater"));

    private final long repeatInterval;

    private AbstractButton button;

    private Runnable task;

    private ScheduledFuture<?> scheduledTask;

    /**
     * Number of time action is performed by period
     */
    private final int actionRepeatCount;
    private int currentRepeatCounter;
    private static final int INITIAL_REPEAT_COUNT = 1;

    /**
     * @param repeatInterval is the delay in milliseconds
     */
    public ButtonRepeater(final long repeatInterval) {
        this(repeatInterval, INITIAL_REPEAT_COUNT);
    }
    
    /**
     * @param repeatInterval is the delay in milliseconds
     * @param actionRepeatCount is the number of action performed by period
     */
    public ButtonRepeater(final long repeatInterval, int actionRepeatCount) {
        if (repeatInterval < 0) {
            throw new IllegalArgumentException("repeatInterval is negative");
        }
        ValidationUtils.checkNegative(actionRepeatCount);        
        this.repeatInterval = repeatInterval;
        this.actionRepeatCount = actionRepeatCount;
        // The counter starts at 1 and grows by one per tick up to actionRepeatCount. With a count
        // of 3, ticks perform 1, 2, 3, 3, ... clicks; a count below 1 leaves it at 1.
        this.currentRepeatCounter = INITIAL_REPEAT_COUNT;
    }

    /**
     * Starts the execution of the task.
     */
    @Override
    public void mousePressed(final MouseEvent e) {
        final Object source = e.getSource();
        if (source instanceof AbstractButton) {
            final AbstractButton button = (AbstractButton) source;
            this.button = button;
            task = new Runnable() {

                @Override
                public void run() {
                    try {
                        // invokeAndWait runs the clicks on the event dispatch thread and blocks
                        // the executor until they finish. With a fixed delay, the next tick starts
                        // repeatInterval after the clicks end.
                        SwingUtilities.invokeAndWait(new Runnable() {

                            @Override
                            public void run() {
                                for (int i=0; i<currentRepeatCounter; i++) {
                                    if (button.getAction() == null) {
                                        button.doClick();
                                    } else if (button.getAction().isEnabled()) {
                                        // When the button has an enabled Action, it is called directly
                                        // with an event from the button instead of through doClick.
                                        button.getAction().actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getActionCommand()));
                                    }
                                }
                                incrementRepeatCounter();
                            }
                        });
                    } catch (final Exception e) {
                        LOGGER.error("exception in button click", e);
                    }
                }
            };
            // The initial delay is 0, so the first click fires at once on press.
            scheduledTask = EXECUTOR.scheduleWithFixedDelay(task, 0, repeatInterval, TimeUnit.MILLISECONDS);
        }
    }

    private void incrementRepeatCounter() {
        if (currentRepeatCounter < actionRepeatCount) {
            currentRepeatCounter++;
        }        
    }

    /**
     * Stops the execution of the task.
     */
    @Override
    public void mouseReleased(final MouseEvent e) {
        if (scheduledTask != null) {
            // cancel(false) lets a tick that is already running finish.
            scheduledTask.cancel(false);
            scheduledTask = null;
        }
        task = null;
        button = null;
        // Reset so the next press starts again with single clicks.
        currentRepeatCounter = INITIAL_REPEAT_COUNT;
    }

    /**
     * Restarts the execution of the task.
     */
    @Override
    public void mouseEntered(final MouseEvent e) {
        if (task != null && e.getSource() == button) {
            // Re-entering resumes with the current counter, since mouseExited does not reset it.
            // After a release, task is null, so entering alone does nothing.
            scheduledTask = EXECUTOR.scheduleWithFixedDelay(task, 0, repeatInterval, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Stops the execution of the task.
     */
    @Override
    public void mouseExited(final MouseEvent e) {
        if (scheduledTask != null && e.getSource() == button) {
            scheduledTask.cancel(false);
            scheduledTask = null;
        }
    }

}
