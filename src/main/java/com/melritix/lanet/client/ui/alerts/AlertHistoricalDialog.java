/*
 * Provides a top-level window for browsing past alerts. The constructor rejects null services,
 * wraps an AlertHistoricalPanel in a scroll pane, then sizes and centres the frame. The public
 * setters and executeQuery forward to that panel, so a caller can preset the start and end dates,
 * the alert type and the result count before running the query. Closing by the window's close
 * button or by Escape goes through close(), which closes the panel before the frame is disposed.
 */
package com.melritix.lanet.client.ui.alerts;

import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.util.ApplyKeyListener;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreService;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreServiceAsync;

import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JScrollPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlertHistoricalDialog extends JFrame {

    private static final Logger LOGGER = LogManager.getLogger();
    private AlertHistoricalPanel panel;

    public AlertHistoricalDialog(
            final Window parent,
            final AlertStoreService alertStoreService,
            final AlertStoreServiceAsync alertStoreServiceAsync,
            final FileLocations fileLocations,
            final HistoricalDeviceInfoService historicalDeviceInfoService,
            final ClientServices clientServices) {
        ValidationUtils.checkNull(parent);
        ValidationUtils.checkNull(fileLocations);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(alertStoreServiceAsync);
        ValidationUtils.checkNull(alertStoreService);
        ValidationUtils.checkNull(clientServices);

        final String title = "Historical Alerts";
        setTitle(title);
        setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());
        panel = new AlertHistoricalPanel(this, alertStoreService, alertStoreServiceAsync, fileLocations, historicalDeviceInfoService, clientServices);
        getContentPane().add(new JScrollPane(panel));
        // pack() must run before centring, because centring depends on the frame's final size.
        pack();
        UiUtils.centerWindow(this);

        // Key events reach the focused component rather than the frame. The same listener is
        // therefore added to the frame and also handed to ApplyKeyListener for the frame's
        // components, so Escape can close the window wherever focus is.
        EscKeyListener keyListener = new EscKeyListener();
        addKeyListener(keyListener);
        ApplyKeyListener.applyListenerToAllComponents(this, keyListener);

        // Routing the close button through close() makes the panel's cleanup run on every close
        // path, not just on Escape.
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent we) {
                close();
            }
        });
    }

    /**
     * The panel is closed first and the frame disposed afterwards, so the panel is shut down while
     * its window still exists.
     */
    public void close() {
        panel.close();
        dispose();
    }

    public void setStartDate(long startDate) {
        panel.setStartDate(startDate);
    }

    public void setEndDate(long endDate) {
        panel.setEndDate(endDate);
    }

    /**
     * Lets a caller check whether the panel offers an alert type before choosing it with
     * setAlertType.
     */
    public boolean hasAlertType(String alertType) {
        return panel.hasAlertType(alertType);
    }

    public void setAlertType(String alertType) {
        panel.setAlertType(alertType);
    }

    public void setNumResults(long value) {
        panel.setNumResults(value);
    }

    public void executeQuery() {
        panel.executeQuery();
    }

    class EscKeyListener extends KeyAdapter {

        @Override
        public void keyPressed(KeyEvent e) {
            // Escape's key character is 0x1B, the same number as the VK_ESCAPE constant, so
            // comparing the char against it detects Escape.
            if (e.getKeyChar() == KeyEvent.VK_ESCAPE) {
                close();
            }
        }
    }
}
