/*
 * Runs pxGrid connection attempts on a background thread until the GridConnection reports
 * connected, the thread is interrupted or the retry budget runs out. start() creates the loop
 * thread once, and stop() interrupts it, optionally joins it, and clears the handle so a later
 * start() can launch a new thread. The retry counter and last error message are volatile fields
 * shared between callers and the loop thread. The counter is decremented in place, so a later
 * start() begins with whatever count the previous loop left.
 */
package com.melritix.lanet.server.core.pxgrid.connection;

import com.cisco.pxgrid.GCLException;
import com.cisco.pxgrid.GridConnection;
import com.melritix.commons.util.ValidationUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PxGridReconnectionManager {

    private static final Logger LOGGER = LogManager.getLogger();

    private final GridConnection gridConnection;
    /**
     * Failed attempts still allowed. The loop checks it before each attempt, so a value of zero or
     * less makes run() return without calling connect(). With the default 3 and a server that
     * keeps failing, three attempts run and the loop ends with the counter at 0.
     */
    private volatile int retryCounts = 3;
    private volatile ConnectionLoop loopHandle = null;
    /**
     * Message of the most recent failed attempt. It is reset to null before every attempt, so
     * after a success it stays null. It can also be null after a failure whose exception has no
     * message.
     */
    private volatile String errorMessage = null;

    public PxGridReconnectionManager(GridConnection gridConnection) {
        ValidationUtils.checkNull(gridConnection);
        this.gridConnection = gridConnection;
    }

    /**
     * Synchronized with stop() so only one loop runs at a time. The handle is cleared only by
     * stop(), so a call made after an earlier loop finished by itself does nothing.
     */
    public synchronized void start() {
        LOGGER.debug("Starting pxGrid ReconnectionManager");

        if (loopHandle == null) {
            loopHandle = new ConnectionLoop();
            loopHandle.start();
        }
    }


    /**
     * If the join is interrupted, the error is logged and the handle is still cleared, so the old
     * thread may keep running briefly.
     */
    public synchronized void stop(boolean waitToDie) {
        LOGGER.debug("Stopping pxGrid ReconnectionManager");

        if (loopHandle != null) {
            loopHandle.stopConnectionLoop();
            if (waitToDie) {
                try {
                    loopHandle.join();
                } catch (InterruptedException e) {
                    LOGGER.error("Failed to join pxGrid ReconnectionManager", e);
                }
            }
            loopHandle = null;
        }

        LOGGER.debug("pxGrid ReconnectionManager Stopped");
    }

    /**
     * Returns null before start() and after stop().
     */
    public Thread getThreadInstance(){
        return loopHandle;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    /**
     * The field is volatile, so a running loop sees the new value at its next condition check.
     */
    public void setRetryCounts(int retryCounts){
        this.retryCounts = retryCounts;
    }

    class ConnectionLoop extends Thread {

        public void stopConnectionLoop() {
            interrupt();
        }

        @Override
        public void run() {
            LOGGER.debug("Connecting to ISE");
            // Exits on whichever comes first: a stop request (interrupt), an exhausted retry
            // budget, or a connection that is already up.
            while (!isInterrupted() && retryCounts > 0 && !gridConnection.isConnected()) {
                errorMessage = null;
                try {
                    gridConnection.connect();
                    LOGGER.debug("pxGrid ReconnectionManager Connected");
                    // Interrupts its own thread so the loop exits on the next check. A success
                    // skips the decrement below, so it does not use up a retry.
                    stopConnectionLoop();
                    continue;
                } catch (GCLException e) {
                    // Connection failed
                    LOGGER.error("pxGrid ReconnectionManager connection failed", e);
                    errorMessage = e.getMessage();
                } catch (Exception e) {
                    LOGGER.error("pxGrid ReconnectionManager failed", e);
                    errorMessage = e.getMessage();
                }
                // Reached only after an exception, because the success path jumps to the next
                // condition check first.
                retryCounts--;
            }
        }
    }
}
