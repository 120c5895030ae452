/*
 * Shows a modal license agreement, loaded as HTML from a classpath resource, and records whether
 * the user accepted it. Each constructor builds the layout in initComponents, loads the text, then
 * adapts the buttons to the mode. When acceptance is required, Accept and Reject appear and only
 * Accept sets the flag; otherwise a single Close button is shown. Callers show the dialog, which
 * blocks while modal, and then read isLicenseAccepted. Links inside the text either scroll to an
 * anchor in the same page or open in the system browser.
 */
package com.melritix.lanet.commons.ui.dialogs;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.license.Eula;

import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EulaDialog extends JDialog {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Starts true when no acceptance is asked for, so isLicenseAccepted reports true however the
     * dialog is closed. When acceptance is required it stays false unless Accept is pressed,
     * including when the window is closed from its title bar.
     */
    private volatile boolean acceptLicense = false;

    private JLabel bannerLabel;
    private JPanel bannerPanel;
    private JPanel bottomPanel;
    private JPanel buttonPanel;
    private JButton closeButton;
    private JPanel eulaPanel;
    private JScrollPane eulaScrollPane;
    private JTextPane eulaTextPane;
    private JButton rejectButton;

    public EulaDialog(Window parent, Eula eula, boolean checkForLicenseAccept) {
        super(parent, "End User License Agreement", Dialog.ModalityType.APPLICATION_MODAL);
        ValidationUtils.checkNull(eula);

        // The components must exist before the text, button and banner setup below, because those
        // steps all use these fields.
        initComponents();

        //Initializing the state of license acceptance
        acceptLicense = !checkForLicenseAccept;

        initEulaText(eula);
        initButtons(checkForLicenseAccept);

        // The minimum stops the user shrinking the window below 400 by 300. The size set after it
        // replaces the packed size from initComponents.
        setMinimumSize(new Dimension(400, 300));
        setSize(new Dimension(600, 450));

        this.eulaTextPane.addHyperlinkListener(new EulaHyperlinkListener());
    }

    public EulaDialog(Window parent, String title, Eula eula, boolean checkForLicenseAccept) {
        super(parent, title, Dialog.ModalityType.APPLICATION_MODAL);
        ValidationUtils.checkNull(eula);

        initComponents();

        //Initializing the state of license acceptance
        acceptLicense = !checkForLicenseAccept;

        // Changes the banner wording only in accept mode; the constructor without a title skips
        // this step, so its banner keeps the generic wording.
        initText(checkForLicenseAccept);
        initEulaText(eula);
        initButtons(checkForLicenseAccept);

        setMinimumSize(new Dimension(400, 300));
        setSize(new Dimension(600, 450));

        this.eulaTextPane.addHyperlinkListener(new EulaHyperlinkListener());
    }

    private void initText(boolean checkForLicenseAccept) {
        if (checkForLicenseAccept) {
            bannerLabel.setText("Please carefully read and accept the terms of the license agreement below:");
        }
    }

    private void initEulaText(Eula eula) {
        try {
            // Class.getResource resolves a name without a leading slash relative to this class's
            // package. If the resource is missing, getResource returns null, and the
            // NullPointerException from toString lands in the catch below like any other load
            // error.
            URL eulaUrl = EulaDialog.class.getResource(eula.getResourceFile());
            eulaTextPane.setPage(eulaUrl.toString());
        } catch (Exception e) {
            String message = "An error occurred while loading the EULA file.";
            LOGGER.error(message, e);
            // The failure message is shown in place of the agreement, so the dialog still opens
            // instead of the constructor failing.
            eulaTextPane.setText(message);
        }
    }

    private void initButtons(boolean checkForLicenseAccept) {
        if (checkForLicenseAccept) {
            closeButton.setText("Accept");
            // Reject only closes the dialog and leaves acceptLicense false.
            rejectButton.addActionListener(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    EulaDialog.this.dispose();
                }
            });
        } else {
            // Without an acceptance step there is nothing to reject, so the button is taken out of
            // the grid and Close remains alone.
            buttonPanel.remove(rejectButton);
            closeButton.setText("Close");
        }

        // Shared by Accept and Close. In Close mode the flag is already true, so setting it again
        // changes nothing.
        closeButton.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                acceptLicense = true;
                EulaDialog.this.dispose();
            }
        });
    }

    public boolean isLicenseAccepted() {
        return acceptLicense;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {
        bannerPanel = new JPanel();
        bannerLabel = new JLabel();
        bottomPanel = new JPanel();
        buttonPanel = new JPanel();
        closeButton = new JButton();
        rejectButton = new JButton();
        eulaPanel = new JPanel();
        eulaScrollPane = new JScrollPane();
        eulaTextPane = new JTextPane();

        // Closing from the title bar disposes the dialog without touching acceptLicense.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        this.setTitle("End User License Agreement");
        setModal(true);
        setName("eulaDialog"); // NOI18N
        // The content pane holds the banner at gridy 0, the agreement at gridy 1 and the buttons
        // at gridy 2. Only the agreement row has vertical weight, so any extra height goes to the
        // text.
        getContentPane().setLayout(new GridBagLayout());

        bannerPanel.setLayout(new GridBagLayout());

        // Style 1 is Font.BOLD.
        bannerLabel.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        bannerLabel.setText("Please read the terms of the license agreement below:");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(12, 12, 8, 12);
        bannerPanel.add(bannerLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        getContentPane().add(bannerPanel, gridBagConstraints);

        bottomPanel.setLayout(new GridBagLayout());

        // One row of two columns with a 4 pixel gap gives Close/Accept and Reject equal widths.
        buttonPanel.setLayout(new GridLayout(1, 2, 4, 0));

        closeButton.setText("Close");
        buttonPanel.add(closeButton);

        rejectButton.setText("Reject");
        buttonPanel.add(rejectButton);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(8, 8, 8, 8);
        bottomPanel.add(buttonPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.SOUTH;
        gridBagConstraints.weightx = 1.0;
        getContentPane().add(bottomPanel, gridBagConstraints);

        eulaPanel.setLayout(new GridBagLayout());

        // The HTML content type lets setPage render the agreement markup. The pane must also be
        // read-only, because an editable JEditorPane does not deliver the ACTIVATED link events
        // handled by EulaHyperlinkListener.
        eulaTextPane.setContentType("text/html");
        eulaTextPane.setEditable(false);
        eulaScrollPane.setViewportView(eulaTextPane);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 8, 0, 8);
        eulaPanel.add(eulaScrollPane, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        getContentPane().add(eulaPanel, gridBagConstraints);

        pack();
    }

    /**
     * Opens the standard agreement in accept mode on the event thread, so the dialog can be tried
     * on its own.
     */
    public static void main(String[] args) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                // No application frame exists here, so the dialog has no owner.
                EulaDialog dialog = new EulaDialog(null, Eula.STANDARD, true);
                dialog.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        // Ends the whole program when the window is closed from its title bar;
                        // Accept and Reject only dispose the dialog.
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

    /**
     * Handles clicks on links inside the agreement text.
     */
    private class EulaHyperlinkListener implements HyperlinkListener {

        @Override
        public void hyperlinkUpdate(final HyperlinkEvent e) {
            // ENTERED and EXITED events from hovering are ignored.
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {

                String linkText = e.getDescription();
                // An in-page anchor such as "#terms" becomes "terms" and the pane scrolls there; a
                // bare "#" becomes an empty reference.
                if (linkText.startsWith("#")) {
                    linkText = linkText.length() > 1 ? linkText.substring(1) : "";
                    eulaTextPane.scrollToReference(linkText);
                } else {
                    try {
                        // Any other description is parsed as a URI and handed to the system
                        // browser. A malformed URI or a failed browser launch is only logged.
                        URI uri = new URI(linkText);
                        Desktop desktop = Desktop.getDesktop();
                        desktop.browse(uri);
                    } catch (URISyntaxException ex) {
                        LOGGER.error("Invalid URL", ex);
                    } catch (IOException ex) {
                        LOGGER.error("IO exception", ex);
                    }
                }
            }
        }
    }
}
