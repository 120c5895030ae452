package com.melritix.lanet.client.ui.ipsla.teststatus;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.preferences.ClientPreferencesUtils;
import com.melritix.lanet.client.ui.topology.system.IpslaSystemTopologyController;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;

/**
 * This class provides the frame to hold the master IP SLA test status panel.
 */
public class IpslaTestStatusFrame extends JFrame {
    // The title of the frame.
    private final String TITLE = "IP SLA Test Status";
    // The main JFrame.
    private static IpslaTestStatusFrame frame = null;
    // The panel containing the test status.
    private IpslaTestStatusPanel testStatusPanel;

    /**
     * Method used to make the JFrame visible assuming it has been already been created.  If the JFrame
     * hasn't been created then a new one is created and made visible.
     */
    public static void showIpslaTestStatusFrame(ClientServices services, IpslaSystemTopologyController topologyController) {
        // Only one frame exists at a time. windowClosing resets the static field, so the next call
        // builds a fresh frame and panel.
        if (frame == null) {
            frame = new IpslaTestStatusFrame(services, topologyController);
            frame.setMinimumSize(new Dimension(600, 200));
        }
        frame.setVisible(true);
        // Setting NORMAL restores a minimized frame, but it also clears a maximized state.
        frame.setExtendedState(Frame.NORMAL);
        frame.setVisible(true);
        frame.toFront();
    }

    /**
     * Private, so the frame is only created through showIpslaTestStatusFrame.
     */
    private IpslaTestStatusFrame(ClientServices services, IpslaSystemTopologyController topologyController) {

        setTitle(TITLE);
        // createContentPane also assigns testStatusPanel, which the closing handler relies on to
        // close the panel.
        setContentPane(createContentPane(services, topologyController));

        // Set the icon for this frame.
        setIconImage(SDFIconsFactory.getImageIcon(
                "/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());

        // The windowClosing listener below runs before the dispose that this setting triggers.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        final ClientPreferences preferences = services.getClientPreferences();

        ClientPreferencesUtils.loadWindowPreferences(preferences, this);

        WindowAdapter windowListener = new WindowAdapter() {
            @Override
            public void windowStateChanged(WindowEvent e) {
                super.windowStateChanged(e);
                ClientPreferencesUtils.saveWindowPreference(preferences, IpslaTestStatusFrame.this);
            }

            @Override
            public void windowClosing(WindowEvent e) {
                super.windowClosing(e);

                // The window bounds are saved before the frame is disposed and the static
                // reference cleared.
                ClientPreferencesUtils.saveWindowPreference(preferences, IpslaTestStatusFrame.this);

                if (testStatusPanel != null) {

                    // The panel is closed and dropped so that a disposed frame does not keep it
                    // alive.
                    testStatusPanel.close();
                    testStatusPanel = null;
                }

                if (frame != null) {
                    frame.dispose();
                }

                frame = null;
            }
        };

        addWindowListener(windowListener);
        addWindowStateListener(windowListener);

        // Every move or resize writes the window preferences, so the last bounds persist even
        // without a clean close.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                ClientPreferencesUtils.saveWindowPreference(preferences, IpslaTestStatusFrame.this);
            }

            @Override
            public void componentMoved(ComponentEvent e) {
                ClientPreferencesUtils.saveWindowPreference(preferences, IpslaTestStatusFrame.this);
            }
        });
    }

    /**
     * Method used get the panel to set as the content pane for this frame.
     */
    private JComponent createContentPane(ClientServices services, IpslaSystemTopologyController topologyController) {

        // Create the master panel to display the content.
        testStatusPanel = new IpslaTestStatusPanel(this, services, topologyController);

        // Set the test status panel as the main display panel for this frame.
        return testStatusPanel;
    }
}
