/*
 * Shows the adjacency-neighbors window as a single shared frame: showRoutingAdjacencyFrame creates
 * it on first use, then restores and raises it on every call. The frame wraps one
 * RoutingAdjacencyPanel. It applies window preferences from the client preferences when it is
 * built, and saves them again whenever it is resized, moved, changes state or closes. Closing the
 * window closes the panel and clears the static reference, so the next show call builds a fresh
 * frame and panel.
 */
package com.melritix.lanet.client.ui.routing.adjacency;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.preferences.ClientPreferencesUtils;
import com.melritix.lanet.client.ui.topology.system.RoutingSystemTopologyController;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;

public class RoutingAdjacencyFrame extends JFrame {

    private final String TITLE = "Adjacency Neighbors";

    /**
     * Single shared instance, null until the first show call and null again after the window is
     * closed.
     */
    private static RoutingAdjacencyFrame frame;

    private RoutingAdjacencyPanel routingAdjacencyPanel;

    /**
     * While the frame exists, the arguments are ignored, and the existing frame keeps the services
     * and controller it was built with.
     */
    public static void showRoutingAdjacencyFrame(ClientServices services,
            RoutingSystemTopologyController topologyController) {

        if (frame == null) {
            frame = new RoutingAdjacencyFrame(services, topologyController);
            frame.setMinimumSize(new Dimension(600, 200));
        }

        frame.setVisible(true);
        // NORMAL clears an iconified or maximized state before toFront raises the window above
        // others.
        frame.setExtendedState(JFrame.NORMAL);
        frame.setVisible(true);
        frame.toFront();
    }

    private RoutingAdjacencyFrame(ClientServices services, RoutingSystemTopologyController topologyController) {
        setTitle(TITLE);

        // Also sets routingAdjacencyPanel, which the closing handler later closes.
        setContentPane(createContentPane(services, topologyController));

        setIconImage(SDFIconsFactory
                .getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png")
                .getImage());

        // DISPOSE_ON_CLOSE disposes the window once closing is handled. The listener below also
        // disposes it and clears the static reference.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        final ClientPreferences preferences = services.getClientPreferences();
        // Applies the saved window preferences to this frame before it is first shown.
        ClientPreferencesUtils.loadWindowPreferences(preferences, this);

        // One adapter is registered both as window listener and as window-state listener, so state
        // changes and closing save through the same preferences object.
        WindowAdapter windowListener = new WindowAdapter() {

            @Override
            public void windowStateChanged(WindowEvent e) {
                super.windowStateChanged(e);
                ClientPreferencesUtils.saveWindowPreference(preferences, RoutingAdjacencyFrame.this);
            }

            @Override
            public void windowClosing(WindowEvent e) {
                super.windowClosing(e);
                ClientPreferencesUtils.saveWindowPreference(preferences, RoutingAdjacencyFrame.this);
                // The null checks mean a repeated closing event does not close the panel twice.
                if (routingAdjacencyPanel != null) {
                    routingAdjacencyPanel.close();
                    routingAdjacencyPanel = null;
                }
                // Clearing the static field makes the next showRoutingAdjacencyFrame build a new
                // frame instead of reusing a disposed one.
                if (frame != null) {
                    frame.dispose();
                    frame = null;
                }
            }
        };
        addWindowListener(windowListener);
        addWindowStateListener(windowListener);

        // Saving on every resize and move keeps the stored bounds current with the frame's last
        // position and size.
        addComponentListener(new ComponentAdapter() {

            @Override
            public void componentResized(ComponentEvent e) {
                ClientPreferencesUtils.saveWindowPreference(preferences, RoutingAdjacencyFrame.this);
            }

            @Override
            public void componentMoved(ComponentEvent e) {
                ClientPreferencesUtils.saveWindowPreference(preferences, RoutingAdjacencyFrame.this);
            }
        });
    }

    /**
     * Keeps the panel in a field as well as returning it, because the closing handler needs it.
     */
    private JComponent createContentPane(ClientServices services,
            RoutingSystemTopologyController topologyController) {
        routingAdjacencyPanel = new RoutingAdjacencyPanel(this, services, topologyController);
        return routingAdjacencyPanel;
    }

}
