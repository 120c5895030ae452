/*
 * Shows incoming alerts in an in-app frame and, depending on two general preferences, beeps and
 * brings that frame to the front. The constructor reads the preferences and builds the frame on
 * the EDT, subscribes to changes of both preference keys, and registers an alert listener on the
 * async alert source. Each time the current user changes, the frame is cleared and the listener is
 * replaced with one that filters alerts by that user's view-access devices. Alert handling and
 * preference updates are wrapped with ExecutorProxy's async().onEdt().
 */
package com.melritix.lanet.client.core.alerts;

import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.CSPAlertStoreService;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.client.ui.alerts.InAppAlertsFrame;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.AlertListener;
import com.melritix.lanet.commons.core.alerts.AlertSourceAsync;
import com.melritix.lanet.commons.core.alerts.AlertsManagerService;
import com.melritix.lanet.commons.core.alerts.alert.Alert;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.user.CurrentUserManager;
import com.melritix.lanet.commons.core.user.CurrentUserManagerEvent;
import com.melritix.lanet.commons.core.user.CurrentUserManagerListener;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreServiceAsync;

import java.awt.Frame;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InAppAlertController {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Minimum gap in milliseconds between beeps. Alert batches that arrive closer together than
     * this produce one beep.
     */
    private final long BEEP_DELAY = 500L;
    private InAppAlertsFrame alertsFrame;
    private final ClientPreferences clientPreferences;
    /**
     * Starts at 0, so the first alert batch with beeping enabled always beeps.
     */
    private long lastBeepTime;
    private boolean isBringToFront;
    private boolean isBeep;
    /**
     * The listener currently registered on the alert source. It is null until the constructor's
     * first createAlertListener call and is replaced on every user change.
     */
    private AlertListener alertListener;

    public InAppAlertController(ClientActions clientActions,
                                ClientPreferences clientPreferences,
                                AlertsManagerService alertsManagerService,
                                AlertSourceAsync inAppAlertSourceAsync,
                                CSPAlertStoreService cspEpicAlertStoreEndpointService,
                                AlertStoreServiceAsync alertStoreServiceAsync,
                                FileLocations fileLocations,
                                HistoricalDeviceInfoService historicalDeviceInfoService,
                                CurrentUserManager currentUserManager) {

        // Only these two services are null-checked; the other arguments are used as given.
        ValidationUtils.checkNull(cspEpicAlertStoreEndpointService);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        this.clientPreferences = clientPreferences;

        PreferenceChangeListener prefslistener = new PreferenceChangeListener() {
            @Override
            public void preferenceChange(PreferenceChangeEvent evt) {
                updatePrefs();
            }
        };
        // The wrapped proxy is the instance registered for both preference keys below.
        prefslistener = ExecutorProxy.wrap(prefslistener).async().
                onEdt();
        clientPreferences.addGeneralPreferencesListener(prefslistener, "alertInAppBringToFront");
        clientPreferences.addGeneralPreferencesListener(prefslistener, "alertInAppBeep");

        try {
            // invokeAndWait blocks until the frame and preference flags exist, before any listener
            // that uses them is registered. Any checked failure is rethrown as a RuntimeException.
            // Swing throws an Error if this is called from the EDT itself, so the constructor must
            // run on another thread.
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    updatePrefs();
                    alertsFrame = new InAppAlertsFrame(clientActions, clientPreferences, alertsManagerService, cspEpicAlertStoreEndpointService, alertStoreServiceAsync, fileLocations, historicalDeviceInfoService);

                }
            });
        } catch (Exception e) {
            throw new RuntimeException("failed to invoke on edt", e);
        }

        // Passing the current alertListener lets createAlertListener deregister the old listener
        // before it registers one built for the new user's access.
        currentUserManager.addCurrentUserManagerListener(new CurrentUserManagerListener() {
            @Override
            public void currentUserManagerEvent(CurrentUserManagerEvent event) {
                alertsFrame.clearAlerts();
                Set<DeviceSerial> viewAccessDevices = null;
                if (!currentUserManager.getDeviceAccess().getEffectiveAllViewAccess()) {
                    viewAccessDevices = new HashSet<>(currentUserManager.getDeviceAccess().getViewDevices());
                }

                final Set<DeviceSerial> finalViewAccessDevices = viewAccessDevices;

                createAlertListener(inAppAlertSourceAsync, alertListener, finalViewAccessDevices);
            }
        });

        // Null means the user has effective view access to all devices, so alerts are not
        // filtered. Otherwise the set is a copy of the view devices taken now, and later changes
        // to the user's access are picked up only on the next user event.
        Set<DeviceSerial> viewAccessDevices = null;
        if (!currentUserManager.getDeviceAccess().getEffectiveAllViewAccess()) {
            viewAccessDevices = new HashSet<>(currentUserManager.getDeviceAccess().getViewDevices());
        }

        final Set<DeviceSerial> finalViewAccessDevices = viewAccessDevices;

        // On this first call alertListener is still null, so nothing is removed.
        createAlertListener(inAppAlertSourceAsync, alertListener, finalViewAccessDevices);
    }

    private void createAlertListener(AlertSourceAsync inAppAlertSourceAsync, final AlertListener currentAlertListener, final Set<DeviceSerial> finalViewAccessDevices) {
        if (currentAlertListener != null) {

            // The null second argument passes no completion callback, so the outcome of the
            // removal is not observed.
            inAppAlertSourceAsync.removeAlertListener(currentAlertListener, null);
        }

        AlertListener newAlertListener = new AlertListener() {
            @Override
            public void alertsDispatched(List<Alert> alerts) {
                if (finalViewAccessDevices == null) {
                    alertsGenerated(alerts);
                } else {
                    // Example: a batch from devices A, B and C with view access {A} forwards only
                    // A's alert.
                    List<Alert> filteredAlerts = new ArrayList<>();

                    for (Alert alert : alerts) {
                        try {
                            // Alerts whose exporter id cannot be resolved are dropped. An empty
                            // filtered list is not passed on.
                            if (finalViewAccessDevices.contains(alert.getDataRecord().getExporterId().toDeviceSerial())) {
                                filteredAlerts.add(alert);
                            }

                        } catch (InvalidDataException ex) {
                            // Do nothing
                        }
                    }

                    if (!filteredAlerts.isEmpty()) {
                        alertsGenerated(filteredAlerts);
                    }
                }
            }
        };

        // The wrapped proxy is both stored and registered, so it is the same instance that a later
        // user change passes to removeAlertListener.
        newAlertListener = ExecutorProxy.wrap(newAlertListener).async().
                onEdt();
        alertListener = newAlertListener;
        inAppAlertSourceAsync.addAlertListener(alertListener, null);
    }

    /**
     * Called with a non-empty or unfiltered batch. The alerts are added to the frame, the frame
     * may be raised, and a beep is throttled by BEEP_DELAY.
     */
    private void alertsGenerated(List<Alert> alerts) {
        alertsFrame.addAlerts(alerts);

        if (isBringToFront) {
            alertsFrame.setVisible(true);
            // Setting the state to NORMAL restores the frame if it was minimized, so toFront has a
            // visible window to raise.
            alertsFrame.setState(Frame.NORMAL);
            alertsFrame.toFront();
        }

        if (isBeep) {
            long now = System.currentTimeMillis();
            // Example: a beep at t=1000 sets lastBeepTime to 1000. A batch at 1400 does not beep
            // because 1500 < 1400 is false. A batch at 1600 beeps.
            if (lastBeepTime + BEEP_DELAY < now) {
                Toolkit.getDefaultToolkit().beep();
                lastBeepTime = now;
            }
        }

    }

    /**
     * Runs once during construction and again whenever either of the two preference keys changes.
     */
    private void updatePrefs() {
        isBeep = clientPreferences.getGeneralBooleanPreference("alertInAppBeep");
        isBringToFront = clientPreferences.getGeneralBooleanPreference("alertInAppBringToFront");
    }

    public InAppAlertsFrame getAlertsFrame() {
        return this.alertsFrame;
    }

    public void setClientServices(ClientServices clientServices) {
        // alertsFrame is always set once the constructor has returned, because it is created
        // inside invokeAndWait.
        this.alertsFrame.setClientServices(clientServices);
    }
}
