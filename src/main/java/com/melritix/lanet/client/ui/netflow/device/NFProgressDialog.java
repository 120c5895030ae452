package com.melritix.lanet.client.ui.netflow.device;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.netflow.command.NFCommandId;
import com.melritix.lanet.client.core.netflow.controller.NFController;

import java.awt.Dialog;
import java.awt.Window;
import java.util.concurrent.CountDownLatch;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A simple class to show an indeterminate Netflow progress bar and call
 * {@link NFController#cancelCommand(NFCommandId)} if the user decides to
 * cancel the operation.
 */
public class NFProgressDialog implements Cancellable<Object> {

    // The logger
    private static final Logger LOGGER = LogManager.getLogger();

    private final NFController controller;
    private final NFCommandId commandId;

    private Window parentFrame;
    private String title;
    private Thread backgroundThread = null;
    private final boolean allowCancel;
    private final Dialog.ModalityType modality;

    /**
     * This is true only when the dialog comes from depecatedProgressDialog. In that case cancel()
     * also releases the latch, which ends call() at once. Otherwise the dialog waits for
     * doStopRunning() or closeDialog().
     */
    private final boolean oldCancelWay;

    private volatile CountDownLatch countDownLatch = new CountDownLatch(1);

    /**
     * Create a new progress dialog using the old cancellation behaviour
     * @param controller The controller on which to cancel
     * @param commandId  The id of the command that was submitted
     * @param parentFrame As per {@link UiUtils#runWithFlexibleModalityProgressWindow}
     * @param title As per {@link UiUtils#runWithFlexibleModalityProgressWindow}
     * @param allowCancel As per {@link UiUtils#runWithFlexibleModalityProgressWindow}
     * @return the new progress dialog
     */
    public static NFProgressDialog depecatedProgressDialog(
            NFController controller,
            NFCommandId commandId,
            Window parentFrame,
            String title,
            boolean allowCancel) {

        return new NFProgressDialog(controller, commandId, parentFrame, title, allowCancel);
    }


    /**
     * Creates a dialog with application modality and the old cancellation behaviour.
     */
    private NFProgressDialog(
            NFController controller,
            NFCommandId commandId,
            Window parentFrame,
            String title,
            boolean allowCancel) {
        this.controller = controller;
        this.commandId = commandId;
        this.parentFrame = parentFrame;
        this.title = title;
        this.allowCancel = allowCancel;
        this.modality = Dialog.ModalityType.APPLICATION_MODAL;
        this.oldCancelWay = true;
    }

    /**
     * With this constructor, cancel() only cancels the command; the dialog stays open until
     * doStopRunning() or closeDialog() is called.
     */
    public NFProgressDialog(
            NFController controller,
            NFCommandId commandId,
            Window parentFrame,
            String title,
            boolean allowCancel,
            Dialog.ModalityType modality) {
        this.controller = controller;
        this.commandId = commandId;
        this.parentFrame = parentFrame;
        this.title = title;
        this.allowCancel = allowCancel;
        this.modality = modality;
        this.oldCancelWay = false;
    }

    /**
     * @return the commandId for this dialog.
     */
    public NFCommandId getCommandId() {
        return commandId;
    }

    /**
     * This method cancels the command in the controller.
     */
    @Override
    public void cancel() {
        // The latch is null after call() has returned; then there is nothing to release.
        if (oldCancelWay && countDownLatch != null) {
            countDownLatch.countDown();
        }

        // Cancel the NetFlow queries
        controller.cancelCommand(commandId);
    }

    /**
     * The latch has a count of 1, so the first call releases call() and any further calls have no
     * effect.
     */
    public void doStopRunning() {
        if (countDownLatch != null) {
            countDownLatch.countDown();
        }
    }

    /**
     * This method shows the dialog to block user interaction until the job is
     * complete.  The user is able to click 'Cancel' to abort the running job,
     * which will cause the dialog to disappear.
     */
    public void showDialog() {
        try {
            // This object is passed as the task, and its call() blocks until the latch is
            // released.
            UiUtils.runWithFlexibleModalityProgressWindow(
                this,
                parentFrame,
                title,
                allowCancel,
                modality);
        } catch (Exception e) {
            LOGGER.error("", e);
        }
    }

    /**
     * This releases the latch first, then interrupts the thread that ran call(), if call() has
     * started.
     */
    public void closeDialog() {
        // stop latch
        doStopRunning();

        // Interrupt blocking thread
        if (backgroundThread != null) {
            backgroundThread.interrupt();
        }
    }

    @Override
    public Object call() throws Exception {
        // Keep track of the thread used
        backgroundThread = Thread.currentThread();

        // Create the latch unless one is already waiting to be released
        if (countDownLatch == null) {
            countDownLatch = new CountDownLatch(1);
        }

        // Block the thread
        ThreadUtils.awaitUninterruptibly(countDownLatch);

        // Null out to prevent + avoid weird lost events
        countDownLatch = null;

        // Close the dialog
        closeDialog();

        return null;
    }
}
