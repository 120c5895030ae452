/*
 * Forwards each progress value to the task given by setProgressor.
 */
package com.melritix.lanet.reporting.ui.action;

public class TestListenerImpl implements TestListener {

    private QosTaskProgressCancellable progressor;

    @Override
    public void doUpdate(double progress) {
        // setProgressor must be called first, or progressor is null and this throws
        // NullPointerException.
        progressor.setProgress(progress);
    }

    @Override
    public void setProgressor(QosTaskProgressCancellable progressor) {
        this.progressor = progressor;
    }

}
