/*
 * Form panel for a new threshold condition: a type selector and a variable field on top, value
 * fields and a rising/falling choice in the middle, and Create and Cancel buttons at the bottom.
 * Choosing a type relabels the fields and shows or hides the second value field and the direction
 * controls. Create builds an MsiThreshold from the current field contents and sends it through the
 * client services' MsiEndpoint service under a progress window. An empty reply disposes the owning
 * window, and any other reply is shown as an error. Cancel and close only dispose the owning
 * window.
 */
package com.melritix.lanet.client.ui.menu.msi.ui.perfmon.threshold;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.JideSwingUtilities;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.msi.MsiEndpoint;
import com.melritix.lanet.commons.core.msi.MsiPerformanceMonitor;
import com.melritix.lanet.commons.core.msi.MsiThreshold;
import com.melritix.lanet.commons.core.msi.xml.mediatrace.base.FlowStatsType;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class MsiThresholdAddPanel extends JPanel {

    private final ClientServices clientServices;
    private MsiPerformanceMonitor perfMon;
    private MsiEndpoint endpoint;

    /**
     * Window passed in by the owner; close, cancel and a successful create all dispose it.
     */
    private Window parentWindow;

    private JComboBox<MsiThreshold.Type> typeSelector;
    private JButton createButton;
    private JComboBox<FlowStatsType> types;
    private JLabel firstValueLabel;
    private JTextField firstValueField;
    private JLabel secondValueLabel;
    private JTextField secondValueField;
    private ButtonGroup directionGroup;
    private JRadioButton risingButton;
    private JRadioButton fallingButton;
    private JLabel directionLabel;

    private JTextField variableField;

    public MsiThresholdAddPanel(Window parentWindow, MsiEndpoint endpoint, ClientServices clientServices, MsiPerformanceMonitor perfMon) {
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(endpoint);
        ValidationUtils.checkNull(parentWindow);
        ValidationUtils.checkNull(perfMon);

        this.parentWindow = parentWindow;
        this.endpoint = endpoint;
        this.clientServices = clientServices;
        this.perfMon = perfMon;

        JideSwingUtilities.setOpaqueRecursively(this, false);

        // Rows are stacked in one growing column: the type/variable panel in cell 0 0, the
        // settings in 0 1 and the buttons in 0 2.
        setLayout(new MigLayout("", "[grow]", ""));
        setBackground(Color.white);

        add(createPanel(), "grow, cell 0 0");
        add(createSettingsPanel(), "growx, cell 0 1");
        add(createButtonPanel(), "growx, cell 0 2");
    }

    private Component createSettingsPanel() {
        JPanel settingsPanel = new JPanel();

        settingsPanel.setLayout(new MigLayout());


        // The first label and field are used by every type; only the label text changes.
        firstValueLabel = new JLabel("Threshold Value:");
        firstValueField = new JTextField(160);

        settingsPanel.add(firstValueLabel, "cell 0 0");
        settingsPanel.add(firstValueField, "cell 1 0");


        // The second row starts hidden with no label text, so the first form shows one value and
        // the direction buttons.
        secondValueLabel = new JLabel();
        secondValueField = new JTextField(160);

        settingsPanel.add(secondValueLabel, "cell 0 1");
        settingsPanel.add(secondValueField, "cell 1 1");

        secondValueLabel.setVisible(false);
        secondValueField.setVisible(false);

        JPanel buttons = new JPanel();
        buttons.setLayout(new MigLayout());

        directionLabel = new JLabel("Direction: ");

        risingButton = new JRadioButton("Rising");
        fallingButton = new JRadioButton("Falling");

        directionGroup = new ButtonGroup();

        directionGroup.add(risingButton);
        directionGroup.add(fallingButton);
        // Rising is selected by default, so a threshold created without touching the buttons gets
        // RISING.
        directionGroup.setSelected(risingButton.getModel(), true);

        settingsPanel.add(directionLabel, "cell 0 2");

        buttons.add(risingButton, "cell 0 0");
        buttons.add(fallingButton, "cell 1 0");

        settingsPanel.add(buttons, "cell 1 2");

        return settingsPanel;
    }

    public ButtonPanel createButtonPanel() {
        ButtonPanel panel = new ButtonPanel();

        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        ActionBean createAction = new ActionBean();
        createAction.setName("Create");
        createAction.setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                createAction();
            }
        });

        createButton = new JButton(createAction);
        createButton.setEnabled(true);
        panel.add(createButton, ButtonPanel.AFFIRMATIVE_BUTTON);


        ActionBean cancelAction = new ActionBean();
        cancelAction.setName("Cancel");
        cancelAction.setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancelAction();
            }
        });
        panel.add(new JButton(cancelAction), ButtonPanel.CANCEL_BUTTON);
        return panel;
    }

    private JPanel createPanel() {
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new MigLayout("", "[grow]", "[grow]"));
        JPanel typePanel = new JPanel();
        typePanel.setLayout(new MigLayout());

        JLabel typeLabel = new JLabel("Type: ");

        typeSelector = new JComboBox<MsiThreshold.Type>();
        // The items are added before the listener is attached, so adding them causes no
        // relabelling; the form keeps the layout built in createSettingsPanel until the user
        // changes the selection.
        for(MsiThreshold.Type item : MsiThreshold.Type.values()) {
            typeSelector.addItem(item);
        }
        typeSelector.setRenderer(new ListTypeRenderer());
        typeSelector.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                final Object selectedItem = typeSelector.getSelectedItem();
                // instanceof also rejects a null selection, which leaves the form unchanged.
                if(selectedItem instanceof MsiThreshold.Type) {
                    MsiThreshold.Type type = (MsiThreshold.Type) selectedItem;
                    switch(type) {
                        // HYSTERESIS and RANGE both show two values and hide the direction
                        // controls; they differ only in the label text.
                        case HYSTERESIS:
                            firstValueLabel.setText("Threshold Value: ");
                            secondValueLabel.setText("Clearing Value: ");
                            secondValueLabel.setVisible(true);
                            secondValueField.setVisible(true);
                            directionLabel.setVisible(false);
                            risingButton.setVisible(false);
                            fallingButton.setVisible(false);
                            break;
                        case RANGE:
                            firstValueLabel.setText("Low Value: ");
                            secondValueLabel.setText("High Value: ");
                            secondValueLabel.setVisible(true);
                            secondValueField.setVisible(true);
                            directionLabel.setVisible(false);
                            risingButton.setVisible(false);
                            fallingButton.setVisible(false);
                            break;
                        // SINGLE_EDGE restores the one-value layout with the direction choice,
                        // which matches the form's starting state.
                        case SINGLE_EDGE:
                            firstValueLabel.setText("Threshold Value: ");
                            secondValueLabel.setVisible(false);
                            secondValueField.setVisible(false);
                            directionLabel.setVisible(true);
                            risingButton.setVisible(true);
                            fallingButton.setVisible(true);
                            break;
                    }
                }
            }
        });

        typePanel.add(typeLabel);
        typePanel.add(typeSelector);


        JPanel varPanel = new JPanel();
        varPanel.setLayout(new MigLayout());

        JLabel varLabel = new JLabel("Variable: ");
        variableField = new JTextField();
        variableField.setColumns(160);
        varPanel.add(varLabel);
        varPanel.add(variableField);

        contentPanel.add(typePanel, "cell 0 0");
        // Type and variable sit side by side in one row, in cells 0 0 and 1 0.
        contentPanel.add(varPanel, "cell 1 0");

        return contentPanel;
    }

    public void close() {
        parentWindow.dispose();
    }

    private void cancelAction() {
        parentWindow.dispose();
    }

    private void createAction() {
        try {
            final MsiThreshold.Direction direction;
            // The direction buttons are read even when hidden, so HYSTERESIS and RANGE thresholds
            // carry whichever direction was last selected, RISING unless it was changed.
            if (risingButton.isSelected()) {
                direction = MsiThreshold.Direction.RISING;
            } else {
                direction = MsiThreshold.Direction.FALLING;
            }

            // The field text is passed unparsed; the second value is sent even when its field is
            // hidden, as an empty string or as whatever was typed earlier; the first argument is
            // null.
            final MsiThreshold threshold = new MsiThreshold(null,
                                                    perfMon.getPerfmonId(),
                                                    (MsiThreshold.Type) typeSelector.getSelectedItem(),
                                                    direction,
                                                    variableField.getText(),
                                                    firstValueField.getText(),
                                                    secondValueField.getText());

            // The create request runs inside runWithProgressWindow, with parentWindow as owner and
            // the message Creating Threshold....
            UiUtils.runWithProgressWindow(new Runnable() {
                @Override
                public void run() {
                    final String errorMesage = clientServices.getMsiEndpointService().createThresholdCondition(endpoint,
                                                                                                      perfMon,
                                                                                                      threshold);
                    // An empty string from createThresholdCondition means success and closes the
                    // owning window; a non-empty string is the message to show, and the form stays
                    // open for correction.
                    if (!errorMesage.isEmpty()) {
                        // The error dialog is queued on the Swing event thread with invokeLater
                        // rather than shown directly from the runnable.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                JOptionPane.showMessageDialog(MsiThresholdAddPanel.this, errorMesage, "Error", JOptionPane.ERROR_MESSAGE);
                            }
                        });
                    } else {
                        close();
                    }
                }
            }, parentWindow, "Creating Threshold...");


        } catch (NumberFormatException e) {
            // Only a NumberFormatException thrown inside this try is caught; it is reported as
            // non-integer input and the form stays open.
            JOptionPane.showMessageDialog(this, "Invalid input: must be an Integer.", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
}
