/*
 * Shows the output of two device show commands for one named interface in a resizable dialog, with
 * one read-only monospaced text area per command. The static factory checks its arguments, builds
 * the command labels, sizes and centers the dialog, fetches the responses and then shows it, and
 * the Refresh button repeats the fetch. The commands, textAreas and responses lists are
 * index-aligned, so entry i of each belongs to the same command. getShowResponses fills responses
 * through the ShowCommandManager from ClientServices, and refreshConsole copies them into the text
 * areas on the event dispatch thread.
 */
package com.melritix.lanet.client.ui.lowlevel;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.swing.MultilineLabel;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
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

public class ShowInterfaceDetailsDialog extends StandardDialog {

    private static final Logger LOGGER = LogManager.getLogger();

    private final ClientServices clientServices;
    private String bannerText;
    /**
     * Labels shown above each text area, copied in the constructor so later changes to the
     * caller's list do not reach the dialog. Its size sets how many text areas exist and how many
     * responses are expected.
     */
    private List<String> commands;
    /**
     * Raw replies that getShowResponses fills in the same order as commands; a null entry marks a
     * failed request.
     */
    private List<String> responses;
    /**
     * Created in the constructor, one per command, so refreshConsole can write into them before
     * createContentPanel has placed them.
     */
    private List<JTextArea> textAreas;
    private final DeviceSerial deviceSerial;
    private final String interfaceName;

    /**
     * Frame and Dialog owners need separate constructors because the base dialog's constructor is
     * chosen by the owner's static type; both set up the same state.
     */
    private ShowInterfaceDetailsDialog(Frame parent, boolean modal, ClientServices clientServices,
            DeviceSerial deviceSerial, String interfaceName, String bannerText, List<String> commands) {
        super(parent, modal);
        this.clientServices = clientServices;
        this.deviceSerial = deviceSerial;
        this.interfaceName = interfaceName;
        this.bannerText = bannerText;
        this.commands = new ArrayList<String>(commands);
        responses = new ArrayList<String>();
        textAreas = new ArrayList<JTextArea>();
        // Pre-creates one text area per command so that index i lines up with commands.get(i).
        for (int i = 0; i < this.commands.size(); i++)
            textAreas.add(new JTextArea());
    }

    /**
     * Same setup as the Frame variant, for a dialog owned by another dialog.
     */
    private ShowInterfaceDetailsDialog(Dialog parent, boolean modal, ClientServices clientServices,
            DeviceSerial deviceSerial, String interfaceName, String bannerText, List<String> commands) {
        super(parent, modal);
        this.clientServices = clientServices;
        this.deviceSerial = deviceSerial;
        this.interfaceName = interfaceName;
        this.bannerText = bannerText;
        this.commands = new ArrayList<String>(commands);
        responses = new ArrayList<String>();
        textAreas = new ArrayList<JTextArea>();
        for (int i = 0; i < this.commands.size(); i++)
            textAreas.add(new JTextArea());
    }

    /**
     * Entry point that rejects a null services object, serial or interface name with
     * IllegalArgumentException before anything is built.
     */
    public static void showInterfaceDetailsDialog(Window parent, ClientServices clientServices, DeviceSerial deviceSerial,
            String interfaceName, boolean modal) {

        if (clientServices == null)
            throw new IllegalArgumentException("clientServices is null");

        if (deviceSerial == null)
            throw new IllegalArgumentException("deviceSerial is null");

        if (interfaceName == null)
            throw new IllegalArgumentException("interfaceName is null");

        String titleText = "View Interface Details for " + interfaceName;
        String bannerText = "View the interface status and the packet statistics for all classes configured " +
                "for the service policies on interface " + interfaceName;
        // The order here must match the order in which getShowResponses appends results: index 0
        // takes the showInterface reply and index 1 takes the showPolicyMapInterface reply.
        List<String> commands = Arrays.asList(
                "show interface " + interfaceName,
                "show policy-map interface " + interfaceName);

        int commandCount = commands.size();
        // Gives each command about 300 pixels plus 65 for the rest of the dialog; with the two
        // commands here the height is 300 * 2 + 65 = 665.
        int dialogHeight = 300 * commandCount + 65;

        ShowInterfaceDetailsDialog newDialog;
        // A null parent fails the instanceof test and reaches the Frame constructor as a null
        // Frame.
        if (parent instanceof Dialog)
            newDialog = new ShowInterfaceDetailsDialog((Dialog)parent, modal, clientServices, deviceSerial, interfaceName, bannerText, commands);
        else
            newDialog = new ShowInterfaceDetailsDialog((Frame)parent, modal, clientServices, deviceSerial, interfaceName, bannerText, commands);

        newDialog.setSize(440, dialogHeight);
        newDialog.setResizable(true);
        // The preferred, minimum and maximum sizes share the computed height, while the width may
        // range from 640 to 840.
        newDialog.setPreferredSize(new Dimension(640, dialogHeight));
        newDialog.setMinimumSize(new Dimension(640, dialogHeight));
        newDialog.setMaximumSize(new Dimension(840, dialogHeight));
        newDialog.setTitle(titleText);
        UiUtils.centerWindow(newDialog);
        // Runs before setVisible so the request is already under way, and the text areas that
        // exist from construction receive the replies once they arrive.
        newDialog.refreshConsole();
        // For a modal dialog this call blocks until the dialog is hidden, so the dispose below
        // runs only after the user closes it. A non-modal dialog returns at once and is released
        // by the Close button.
        newDialog.setVisible(true);
        if (modal)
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
        // Matching the dialog's background makes the read-only wrapped text read as a label rather
        // than an input field.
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
            // Groups after the first get a 10 pixel top inset to separate them from the previous
            // text area.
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
            // Only the scroll panes carry weight, so extra height goes to the text areas while the
            // labels keep their natural size.
            c.weighty = 1;
            c.insets = new Insets(2, 6, 2, 6);
            contentPanel.add(scrollPane, c);
        }
        return contentPanel;
    }

    /**
     * Runs the fetch through UiUtils.runWithProgressWindow with this dialog as the progress owner.
     * It then posts the text updates with SwingUtilities.invokeLater so that Swing components are
     * changed only on the event dispatch thread.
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
                                // A null entry shows an error notice, a reply of only whitespace
                                // shows a no-information notice, and any other reply is shown
                                // unchanged.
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
        }, this, "Retrieving Information");
    }

    /**
     * Clears and refills responses in command order; returns true when both requests complete.
     */
    private boolean getShowResponses() {
        try {
            responses.clear();

            String result = clientServices.getShowCommandManager().showInterface(deviceSerial, interfaceName);
            responses.add(result);
            result = clientServices.getShowCommandManager().showPolicyMapInterface(deviceSerial, interfaceName);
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
