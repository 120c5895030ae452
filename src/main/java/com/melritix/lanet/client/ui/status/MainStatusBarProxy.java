package com.melritix.lanet.client.ui.status;

import com.jidesoft.status.ProgressStatusBarItem;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.ui.selection.SelectionEvent;
import com.melritix.commons.ui.selection.SelectionListener;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.selection.SelectionManagerEvent;
import com.melritix.lanet.client.ui.selection.SelectionType;
import com.melritix.lanet.client.ui.technology.TechnologyTabListener;
import com.melritix.lanet.client.ui.wizard.discover.DiscoveryProgressListener;
import com.melritix.lanet.commons.ui.technology.TechnologyType;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.jcip.annotations.GuardedBy;

/**
 * Sends status messages, discovery progress and QoS report progress to the main status bar. Tracks
 * the current StatusMessageSource, which is derived from the technology tab and the view
 * selection.
 */
public class MainStatusBarProxy implements StatusMessageListener, DiscoveryProgressListener,QoSReportingStatusListener, SelectionListener<SelectionManagerEvent>,
        TechnologyTabListener {
    /**
     * Selections of any other type leave the view type and the current source unchanged.
     */
    private final Set<SelectionType> supportedSelectionTypes = EnumSet.of(SelectionType.HOME, SelectionType.DEVICE, SelectionType.INTERFACE, SelectionType.GROUP);

    private final MainStatusBar statusBar;

    /** Represents the last selected status message source as performed by the user. */
    private volatile StatusMessageSource currentSource;

    @GuardedBy("this")
    private volatile TechnologyType technologyType;
    @GuardedBy("this")
    private volatile SelectionType viewSelectionType;

    private final List<MainStatusBarProxyListener> listeners = new CopyOnWriteArrayList<>();

    public MainStatusBarProxy(MainStatusBar statusBar, TechnologyType technologyType, SelectionType viewSelectionType) {
        ValidationUtils.checkNull(statusBar);
        ValidationUtils.checkNull(technologyType);
        ValidationUtils.checkNull(viewSelectionType);

        this.statusBar = statusBar;
        this.technologyType = technologyType;
        this.viewSelectionType = viewSelectionType;

        // This sets the initial source. Listeners are told of a change from null to that source.
        // The source stays null if no source maps to the starting pair.
        selectCurrentSource();
    }

    /**
     * This method should be invoked any time a call that can cause the next status bar source
     * to change is made from within this class, subsequently the {@link #currentSource} value will get
     * updated to the next source.
     */
    private void selectCurrentSource() {
        StatusMessageSource newSource = StatusMessageSource.getSource(technologyType, viewSelectionType);

        // newSource is null when no source maps to the pair. Moving to null still clears the field
        // and notifies listeners.
        if (newSource != currentSource) {
            // The field must be cleared before currentSource is replaced, because
            // clearStatusMessage only writes for the current source.
            clearStatusMessage();

            // Both ends are captured in finals, so the queued task reports this change even if
            // currentSource moves again before it runs.
            final StatusMessageSource previousSource = currentSource;
            currentSource = newSource;
            final StatusMessageSource newSourceFinal = newSource;

            Runnable publishTask = new Runnable() {
                @Override
                public void run() {
                    for (MainStatusBarProxyListener listener : listeners) {
                        listener.statusMessageSourceChanged(previousSource, newSourceFinal);
                    }
                }
            };
            // Listeners are called later on the EDT, not within this synchronized call.
            SerialExecutors.EDT_EXECUTOR.execute(publishTask);
        }
    }

    private void clearStatusMessage() {
        if (currentSource != null) {
            // An empty message blanks the field. Nothing is written while no source is current.
            statusMessageChanged(new StatusMessageEvent(currentSource, ""));
        }
    }

    /**
     * Changes or clears the status field based on the discovered {@code source} value. Note that if
     * the source has been identified as stale, the data will be completely ignored.
     */
    @Override
    public synchronized void statusMessageChanged(StatusMessageEvent statusMessageEvent) {
        // Stale events are dropped: only the current source may write, and nothing is written
        // while the current source is null.
        if (currentSource != null) {
            if (statusMessageEvent.getSource() == currentSource) {
                statusBar.getStatusField().setText(statusMessageEvent.getMessage());
            }
        }
    }

    public void showDiscoveryProgress() {
        ProgressStatusBarItem discoveryProgressItem = statusBar.getDiscoveryProgressItem();
        discoveryProgressItem.clearHistory();
        discoveryProgressItem.setVisible(true);
    }

    public void hideDiscoveryProgress() {
        ProgressStatusBarItem discoveryProgressItem = statusBar.getDiscoveryProgressItem();
        discoveryProgressItem.setVisible(false);
    }

    @Override
    public synchronized void discoveryProgress(String status, int progress) {
        ProgressStatusBarItem discoveryProgressItem = statusBar.getDiscoveryProgressItem();
        // A negative value means the total is unknown, so the bar goes indeterminate. Exactly 100
        // hides the item. The status text is still set in every case.
        if (progress < 0) {
            discoveryProgressItem.setIndeterminate(true);
        } else if (progress == 100) {
            discoveryProgressItem.setVisible(false);
        } else {
            discoveryProgressItem.setIndeterminate(false);
            discoveryProgressItem.setProgress(progress);
        }
        discoveryProgressItem.setProgressStatus(status);
    }

    /**
     * Invoked when the user selects a different view location (i.e. home, device, interface or
     * group). If the selected location changes, the status bar will change to a new source if one
     * is found.
     */
    @Override
    public synchronized void selectionChanged(SelectionEvent<SelectionManagerEvent> e) {
        if (supportedSelectionTypes.contains(e.getNewSelection().getType())) {
            // Re-selecting the same type does nothing. The source is recomputed only when the type
            // changes.
            if (!e.getNewSelection().getType().equals(viewSelectionType)) {
                viewSelectionType = e.getNewSelection().getType();
                selectCurrentSource();
            }
        }
    }

    /**
     * Invoked when the technology tab changes. If the technology tab changes, the status bar will
     * change to a new source if one is found.
     */
    @Override
    public synchronized void technologyTabSelectionChanged(TechnologyType oldType, TechnologyType newType) {
        if (newType != technologyType) {
            technologyType = newType;
            selectCurrentSource();
        }
    }

    public synchronized StatusMessageSource getCurrentSource() {
        return currentSource;
    }

    /**
     * The CopyOnWriteArrayList lets listeners be added or removed while a publish task is
     * iterating.
     */
    public void addStatusSourceListener(MainStatusBarProxyListener listener) {
        ValidationUtils.checkNull(listener);
        listeners.add(listener);
    }

    public void removeStatusSourceListener(MainStatusBarProxyListener listener) {
        ValidationUtils.checkNull(listener);
        listeners.remove(listener);
    }

	@Override
	public void qosReportStatusUpdate(QoSReportStatusEvent event) {
		statusBar.getQosReportingProgressStatusBarItem().getProgressLabel().setText("Running Report...");
		// progress is a fraction: 0.5 becomes 50. The cast truncates, so 0.999 becomes 99.
		int progress = (int)(event.getProgress() * 100);
		statusBar.getQosReportingProgressStatusBarItem().setProgress(progress);
	}

}
