/*
 * Lets components subscribe to advisories and fans each advisory out to them through an
 * EventDispatcher. The dispatcher runs listener calls on SerialExecutors.EDT_EXECUTOR, not on the
 * caller's thread. The manager also holds the advisory dialog. initUiComponents creates it, and
 * getAdvisoryDialog returns null until that first call.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutors;
import static com.melritix.commons.util.ValidationUtils.checkNull;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.client.ui.advisory.AdvisoryDialog;
import com.melritix.lanet.commons.core.advisory.Advisory;
import com.melritix.lanet.commons.core.advisory.AdvisoryListener;

import javax.swing.JFrame;

public class CSPAdvisoryManager {

    private final ClientActions clientActions;

    private AdvisoryDialog advisoryDialog;

    /**
     * Created with the EDT executor, so fireAdvisoryReceived hands listener calls to that
     * executor.
     */
    private final EventDispatcher<AdvisoryListener> eventDispatcher = EventDispatcher
            .makeDispatcher(AdvisoryListener.class, SerialExecutors.EDT_EXECUTOR);

    public CSPAdvisoryManager(final ClientActions clientActions) {
        checkNull(clientActions);
        this.clientActions = clientActions;
    }

    public void initUiComponents(final ClientServices clientServices, final JFrame mainFrame) {
        // Each call builds a new dialog and replaces any earlier one.
        advisoryDialog = new AdvisoryDialog(clientServices, mainFrame, true);
    }

    public AdvisoryDialog getAdvisoryDialog() {
        return advisoryDialog;
    }

    public void addAdvisoryListener(final AdvisoryListener listener) {
        checkNull(listener);
        eventDispatcher.addListener(listener);
    }

    public void removeAdvisoryListener(final AdvisoryListener listener) {
        checkNull(listener);
        eventDispatcher.removeListener(listener);
    }

    public void fireAdvisoryReceived(final Advisory advisory) {
        checkNull(advisory);
        // Goes through the dispatching proxy, so every registered listener's advisoryReceived runs
        // via the dispatcher's executor.
        eventDispatcher.getDispatchingProxy().advisoryReceived(advisory);
    }

}
