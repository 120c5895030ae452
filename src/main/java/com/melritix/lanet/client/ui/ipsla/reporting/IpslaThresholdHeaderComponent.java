package com.melritix.lanet.client.ui.ipsla.reporting;

import com.jidesoft.pane.CollapsiblePane;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.report.ReportViewConstants;

import java.awt.Color;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * This class is used to show the header for the entire report tab pane.
 *
 * This header includes
 * 1. Threshold settings for warn and error values
 * 2. Execute button for doing the server call
 */
public class IpslaThresholdHeaderComponent {

    private IpslaThresholdPanel thresholdSettingsPanel;
    private JButton executeButton;
    /**
     * Created before the constructor body runs, so the constructor can style it and fill it.
     */
    private CollapsiblePane thresholdPane = new CollapsiblePane("Warning Thresholds");

    /**
     * Create the component and place the components into it
     */
    public IpslaThresholdHeaderComponent() {
        // Header has a threshold pane for showing the settings
        thresholdPane.setStyle(2);
        thresholdPane.setFocusPainted(false);
        thresholdPane.setForeground(Color.WHITE);
        // The panel where the user can specify threshold settings
        thresholdSettingsPanel = new IpslaThresholdPanel();
        // Non-opaque so that the pane's background shows behind the settings.
        thresholdSettingsPanel.setOpaque(false);
        // Place the settings panel in the threshold pane
        thresholdPane.setContentPane(thresholdSettingsPanel);
        // Create the execute button
        executeButton = new JButton();
        // Under the Windows XP look and feel, the button is drawn without its own background.
        if (UiUtils.isWindowsXpLnFActive()) {
            executeButton.setOpaque(false);
        }
        executeButton.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        // Place execute button on header pane
        thresholdPane.setTitleComponent(executeButton);
    }

    /**
     * Set the settings
     *
     * @param settings to which to be set
     */
    public void setSettings(IpslaThresholdSettings settings) {
        // Null settings are checked before they reach the panel.
        ValidationUtils.checkNull(settings);
        thresholdSettingsPanel.setSettings(settings);
    }

    /**
     * Set the obtained execute button action into the header component
     *
     * @param executeAction described by {@link Action} to run
     */
    public void setExecuteAction(Action executeAction) {
        ValidationUtils.checkNull(executeAction);
        // setAction takes the button's text and enabled state from the action, so the button has
        // no label until this runs.
        executeButton.setAction(executeAction);
    }

    /**
     * Simple getter for the settings
     */
    public IpslaThresholdSettings getThresholdSettings() {
        return thresholdSettingsPanel.getSettings();
    }

    /**
     * Simple getter for the threshold collapsible pane
     */
    public CollapsiblePane getThresholdPane() {
        return thresholdPane;
    }

    /**
     * Simple getter for the threshold settings panel
     */
    public IpslaThresholdPanel getThresholdSettingsPanel() {
        return thresholdSettingsPanel;
    }

    /**
     * Simple getter for the execute button
     */
    public JButton getExecuteButton() {
        return executeButton;
    }

    /**
     * API to lock and unlock the header component
     */
    public void setComponentsEnabled(boolean isEnabled) {
        // Keeps the settings and the execute button in the same enabled state, so a run cannot
        // start while the settings are locked.
        thresholdSettingsPanel.setComponentsEnabled(isEnabled);
        executeButton.setEnabled(isEnabled);
    }
}
