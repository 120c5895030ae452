/*
 * A modal dialog that shows the current log level of a LogLevelManager and lets the user set a new
 * one. showLogLevelChooser builds the dialog, and its constructor lays out a form panel holding a
 * level combo box plus a button panel. The combo box is preselected from getRemoteLogLevel:
 * through a callback for the node console management service and by a direct call otherwise. Set
 * passes the chosen level to setRemoteLogLevel and disposes the dialog, while Cancel only disposes
 * it.
 */
package com.melritix.lanet.common.main;

import com.jidesoft.swing.PartialLineBorder;
import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.commons.core.service.LogLevelManager;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.node.console.services.managementservice.NCSPNodeConsoleManagementServiceImpl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogLevelChooser extends JDialog {

    private final LogLevelManager logLevelManager;
    private static final Logger LOGGER = LogManager.getLogger();

    private final Window parent;

    JComboBox<Level> levelComboBox;

    JButton okButton;
    JButton cancelButton;

    /**
     * The combo box entries are listed in this order, from most to least severe.
     */
    final Level[] levels = new Level[]{Level.FATAL, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.TRACE};

    /**
     * The constructor is private, so callers go through showLogLevelChooser. logLevelManager must
     * be assigned before initUi, because createFormPanel reads it.
     */
    private LogLevelChooser(Window parent, LogLevelManager services) {
        this.parent = parent;
        this.logLevelManager = services;
        initUi();
    }

    public static void showLogLevelChooser(Window parent, LogLevelManager services) {
        final LogLevelChooser levelChooser = new LogLevelChooser(parent, services);
        levelChooser.setTitle("Set Log Level");
        // setVisible on a modal dialog blocks the caller until the dialog is disposed, so the
        // title, modality and position must be set before it.
        levelChooser.setModal(true);
        levelChooser.setLocationRelativeTo(parent);
        levelChooser.setVisible(true);
    }

    public void initUi() {
        MigLayout layout = new MigLayout("insets 5 5 5 5", "[grow, fill]", "[][]");
        getContentPane().setLayout(layout);

        setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());
        getContentPane().add(createFormPanel(), "span");
        getContentPane().add(createButtonPanel(), "align right, grow");

        setMinimumSize(new Dimension(306, 159));

        SdfUiUtils.setEscAsCloseAction(this);
    }

    private JPanel createFormPanel() {
        MigLayout layout = new MigLayout("", "[]5[grow, fill][]", "[grow0][grow0][grow0][grow0][100%]");
        JPanel panel = new JPanel(layout);
        CompoundBorder border = BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(new PartialLineBorder(Color.gray, 1, true), "Log Level Selection", TitledBorder.LEADING, TitledBorder.ABOVE_TOP),
                BorderFactory.createEmptyBorder(0, 0, 0, 0));
        panel.setBorder(border);

        panel.add(new JLabel("Select level (Default: INFO): "));

        levelComboBox = new JComboBox<>(levels);
        levelComboBox.setEditable(false);
        levelComboBox.setEnabled(true);

        // The node console service is queried through the callback form. Until onSuccess or
        // onFailure runs, the combo box shows its first entry, FATAL.
        if (logLevelManager instanceof NCSPNodeConsoleManagementServiceImpl) {
            logLevelManager.getRemoteLogLevel(new AsyncCallback<Level>() {
                @Override
                public void onSuccess(Level result) {
                    levelComboBox.setSelectedItem(result);
                }

                @Override
                public void onFailure(Throwable t) {
                    LOGGER.error("", t);
                    // On failure the selection falls back to INFO, the default named in the label.
                    levelComboBox.setSelectedItem(Level.INFO);
                }
            });
        } else {
            Level remoteLevel = logLevelManager.getRemoteLogLevel();
            // For a non-editable combo box, a non-null level that is not one of the six entries
            // leaves the selection unchanged.
            levelComboBox.setSelectedItem(remoteLevel);
        }

        panel.add(levelComboBox);

        return panel;
    }

    private JPanel createButtonPanel() {
        MigLayout layout = new MigLayout("", "[grow]", "[]");
        JPanel panel = new JPanel(layout);
        okButton = new JButton("Set");
        cancelButton = new JButton("Cancel");

        // setAction takes the button text from the action's name, replacing the text given to the
        // constructor.
        okButton.setAction(new AbstractAction("Set") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The cast holds because the combo box contains only Level entries. A null
                // selection is passed on unchanged.
                Level newLevel = (Level) levelComboBox.getSelectedItem();
                logLevelManager.setRemoteLogLevel(newLevel);
                dispose();
            }
        });

        // Added as a plain listener, so only actionPerformed is used and the button keeps the text
        // given to its constructor.
        cancelButton.addActionListener(new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        // "split 2" puts both buttons into the panel's single growing column, aligned to the
        // right.
        panel.add(okButton, "split 2, align right");
        panel.add(cancelButton);
        return panel;
    }
}
