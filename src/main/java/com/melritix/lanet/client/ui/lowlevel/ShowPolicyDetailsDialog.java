/*
 * Shows the output of a single device show command that describes one named QoS policy map, in a
 * modal, resizable dialog with one read-only monospaced text area. The static factory checks its
 * arguments, sizes and centers the dialog, starts the fetch and shows it, then disposes it once
 * the user closes it; Refresh repeats the fetch. The commands, textAreas and responses lists are
 * index-aligned. getShowResponses fills responses from the ShowCommandManager in ClientServices,
 * and refreshConsole copies them into the text areas on the event dispatch thread.
 */
package com.melritix.lanet.client.ui.lowlevel;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.swing.MultilineLabel;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ShowPolicyDetailsDialog extends StandardDialog {

    private static final Logger LOGGER = LogManager.getLogger();

    private final ClientServices clientServices;
    private String bannerText;
    /**
     * Copied in the constructor; its size fixes how many text areas are created and how many
     * responses are expected.
     */
    private List<String> commands;
    /**
     * Replies in command order, with null marking a request that failed.
     */
    private List<String> responses;
    /**
     * One text area per command, created up front so refreshConsole can fill them before the
     * content panel is built.
     */
    private List<JTextArea> textAreas;
    private final DeviceSerial deviceSerial;
    private final String policyMapName;

    /**
     * Only a Frame owner is supported here, and the factory always passes modal as true.
     */
    private ShowPolicyDetailsDialog(Frame parent, boolean modal, ClientServices clientServices, DeviceSerial deviceSerial,
            String policyMapName, String bannerText, List<String> commands) {
        super(parent, modal);
        this.clientServices = clientServices;
        this.deviceSerial = deviceSerial;
        this.policyMapName = policyMapName;
        this.bannerText = bannerText;
        this.commands = new ArrayList<String>(commands);
        responses = new ArrayList<String>();
        textAreas = new ArrayList<JTextArea>();
        for (int i = 0; i < this.commands.size(); i++)
            textAreas.add(new JTextArea());
    }

    /**
     * Rejects a null services object, serial or policy name with IllegalArgumentException before
     * building anything.
     */
    public static void showPolicyDetailsDialog(Frame parent, ClientServices clientServices, DeviceSerial deviceSerial, String policyName) {

        if (clientServices == null)
            throw new IllegalArgumentException("clientServices is null");

        if (deviceSerial == null)
            throw new IllegalArgumentException("deviceSerial is null");

        if (policyName == null)
            throw new IllegalArgumentException("interfaceName is null");

        String titleText = "QoS Policy Details";
        String bannerText = "View QoS policy details for " + policyName;
        // Index 0 of this list is paired with the showPolicyMap reply, which getShowResponses
        // appends first.
        List<String> commands = Arrays.asList(
                "show policy-map " + policyName);

        int commandCount = commands.size();
        // With one command the height is 300 * 1 + 65 = 365 pixels. The preferred, minimum and
        // maximum sizes below hold it fixed, while the width ranges from 640 to 840.
        int dialogHeight = 300 * commandCount + 65;

        ShowPolicyDetailsDialog newDialog = new ShowPolicyDetailsDialog(parent, true, clientServices, deviceSerial, policyName, bannerText, commands);
        newDialog.setSize(440, dialogHeight);
        newDialog.setResizable(true);
        newDialog.setPreferredSize(new Dimension(640, dialogHeight));
        newDialog.setMinimumSize(new Dimension(640, dialogHeight));
        newDialog.setMaximumSize(new Dimension(840, dialogHeight));
        newDialog.setTitle(titleText);
        UiUtils.centerWindow(newDialog);
        // Starts the request before the dialog is shown; while this dialog is not yet visible,
        // refreshConsole uses the owner window for the progress display.
        newDialog.refreshConsole();
        // The dialog is modal, so this blocks until it is hidden, and the dispose below then
        // releases it.
        newDialog.setVisible(true);
        newDialog.dispose();
    }

    @Override
    public JComponent createBannerPanel() {
        JPanel bannerPanel = new JPanel();
        bannerPanel.setLayout(new GridBagLayout());
        bannerPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        c.weightx = 1;
        c.insets = new Insets(0, 0, 0, 0);
        c.anchor = GridBagConstraints.WEST;

        MultilineLabel dialogInfo = new MultilineLabel(bannerText);
        dialogInfo.setWrapStyleWord(true);
        dialogInfo.setEditable(false);
        dialogInfo.setAlignmentX(LEFT_ALIGNMENT);
        dialogInfo.setWrapStyleWord(true);
        // Wrapped, read-only text on the dialog's own background, so it reads as a label.
        dialogInfo.setBackground(getBackground());
        dialogInfo.setLineWrap(true);
        bannerPanel.add(dialogInfo, c);

        return bannerPanel;
    }

    @Override
    public ButtonPanel createButtonPanel() {
        ButtonPanel buttonPanel = new ButtonPanel();
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        JButton okButton = new JButton("Close");
        okButton.setName(okButton.getText());
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                dispose();
            }
        });
        buttonPanel.add(okButton, ButtonPanel.CANCEL_BUTTON);

        JButton refreshButton = new JButton("Refresh");
        refreshButton.setName(refreshButton.getText());
        refreshButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                refreshConsole();
            }
        });
        buttonPanel.add(refreshButton, ButtonPanel.AFFIRMATIVE_BUTTON);

        return buttonPanel;
    }

    @SuppressWarnings("nls")
    @Override
    public JComponent createContentPanel() {
        JPanel contentPanel = new JPanel();
        contentPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        contentPanel.setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;

        for (int i = 0; i < commands.size(); i++) {
            c.weightx = 0;
            c.weighty = 0;
            c.gridx = 0;
            c.gridy = i * 2;
            c.insets = i == 0 ? new Insets(2, 6, 2, 6) : new Insets(10, 6, 2, 6);
            c.anchor = GridBagConstraints.LINE_START;
            contentPanel.add(new JLabel(commands.get(i)), c);

            JTextArea textArea = textAreas.get(i);
            textAreas.add(textArea);
            textArea.setFont(new Font("Courier", Font.PLAIN, 12));
            textArea.setEditable(false);
            textArea.setCaretPosition(0);

            JScrollPane scrollPane = new JScrollPane(textArea);
            scrollPane.setMinimumSize(new Dimension(415, 150));
            scrollPane.getVerticalScrollBar().setValue(0);

            c.gridy++;
            c.weightx = 1;
            // Giving weight only to the scroll pane lets it absorb extra space while the label
            // keeps its natural height.
            c.weighty = 1;
            c.insets = new Insets(2, 6, 2, 6);
            contentPanel.add(scrollPane, c);
        }
        return contentPanel;
    }

    /**
     * The progress window is owned by this dialog once it is showing and by its owner before that,
     * as during the first call from the factory. The text updates are posted with
     * SwingUtilities.invokeLater so they run on the event dispatch thread.
     */
    private void refreshConsole() {
        UiUtils.runWithProgressWindow(new Runnable() {
            @Override
            public void run() {
                getShowResponses();
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        for (int i = 0; i < commands.size(); i++) {
                            JTextArea textArea = textAreas.get(i);
                            if (responses.size() >= i) {
                                String response = responses.get(i);
                                // Null shows an error notice, whitespace-only text shows a
                                // no-information notice, and any other reply is shown as received.
                                if (response == null) {
                                    textArea.setText("< An error occured requesting the information >");
                                } else if (response.trim().isEmpty()) {
                                    textArea.setText("< No information available >");
                                } else {
                                    textArea.setText(response);
                                }
                            } else {
                                textArea.setText("< An error occured requesting the information >");
                            }
                        }
                    }
                });
            }
        }, isVisible() ? this : getOwner(), "Retrieving Information");
    }

    /**
     * Clears responses and appends the single policy map reply; returns true if the request
     * completes.
     */
    private boolean getShowResponses() {
        try {
            responses.clear();
            String result = clientServices.getShowCommandManager().showPolicyMap(deviceSerial, policyMapName);
            responses.add(result);
            return true;
        } catch (Exception e) {
            LOGGER.error("Error getting show responses", e);
            while (responses.size() < commands.size())
                responses.add(null);
            return false;
        }
    }
}
