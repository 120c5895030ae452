/*
 * A modal dialog that collects a node connection file and its password, then passes both to
 * ImportNodeConnAction when Import is pressed. It can be opened directly with a known node
 * application data directory. It can also be opened through the services overload, which first
 * looks that directory up asynchronously. initUi builds the form panel before the button panel,
 * and the form panel registers the browse action and password listener as validators. validateForm
 * keeps Import enabled only while all of them are valid, and isZipFileEncrypted reports whether an
 * archive holds any encrypted entry.
 */
package com.melritix.lanet.server.management.nodeini;

import com.jidesoft.swing.PartialLineBorder;
import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.node.console.actor.NodeConsoleServices;
import com.melritix.lanet.server.management.ui.backup.BackupDialogCloseAction;
import com.melritix.lanet.server.management.ui.backup.BackupFormValidator;
import com.melritix.lanet.server.management.ui.backup.BackupLocationFilledListener;
import com.melritix.lanet.server.management.ui.backup.ImportBackupFormValidatorDialog;
import com.melritix.lanet.server.management.ui.backup.ImportBrowseLocationAction;
import com.melritix.lanet.server.management.ui.backup.ImportPasswordFieldListener;

import de.idyl.crypto.zip.AesZipFileDecrypter;
import de.idyl.crypto.zip.impl.ExtZipEntry;

import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ImportNodeConnDialog extends JDialog implements ImportBackupFormValidatorDialog
{
    private static final Logger LOGGER = LogManager.getLogger();

    private static final String INSTRUCTION_TEXT_1 = "Please import the LiveNX Node Connection File. This file is created in the Server Management Console";
    private static final String INSTRUCTION_TEXT_2 = "when you add a node.";

    private final Window parent;
    private final NodeConsoleServices services;

    private final JTextField importLocationField = new JTextField();
    /**
     * Declared as a JTextField but built as a JPasswordField, so typed characters are masked while
     * the rest of the class handles it as a plain text field.
     */
    private final JTextField passwordField = new JPasswordField();

    private final JButton browseButton = new JButton("Browse...");
    private final JButton importButton = new JButton("Import");
    private final JButton cancelButton = new JButton("Cancel");

    /**
     * Filled in createFormPanel. If the list were empty, validateForm would treat the form as
     * valid and enable Import, so the form panel must be built first.
     */
    private final List<BackupFormValidator> validators = new ArrayList<BackupFormValidator>();

    /**
     * The node's application data directory, passed through unchanged to ImportNodeConnAction.
     */
    private final File nodeAppDataDir;

    /**
     * Assigned in createButtonPanel, so it is null until initUi has run.
     */
    private ImportNodeConnAction importAction;

    public static void showLoadNodeConnDialog(final Window parent, final NodeConsoleServices services, final File nodeAppDataDir)
    {
        final ImportNodeConnDialog dlg = new ImportNodeConnDialog(parent, services, nodeAppDataDir);
        dlg.setModal(true);
        dlg.setVisible(true);
    }

    /**
     * Used when the data directory is not yet known: it asks the node services for it and builds
     * the dialog only after the lookup succeeds.
     */
    public static void showLoadNodeConnDialog(final Window parent, final NodeConsoleServices services)
    {
        services.getFileLocationsAsync().getAppDataDir(new AsyncCallback<File>()
        {
            @Override
            public void onSuccess(final File result)
            {
                final ImportNodeConnDialog dlg = new ImportNodeConnDialog(parent, services, result);
                dlg.setModal(true);
                dlg.setVisible(true);
            }

            @Override
            public void onFailure(final Throwable throwable)
            {
                // On failure no dialog is created; the error is logged and its message is shown
                // over the parent window instead.
                LOGGER.error("", throwable);
                JOptionPane.showMessageDialog(parent, "Unable to show the load dialog due to an unexpected error:\n" + throwable.getMessage(), "Unexpected Error", JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    public ImportNodeConnDialog(final Window parent, final NodeConsoleServices services, final File nodeAppDataDir)
    {
        this.services = services;
        this.parent = parent;
        this.nodeAppDataDir = nodeAppDataDir;

        // Must run after the three fields are assigned, because createButtonPanel hands parent,
        // services and nodeAppDataDir to ImportNodeConnAction.
        this.initUi();
    }

    public void initUi()
    {
        importLocationField.setColumns(30);

        final MigLayout layout = new MigLayout("insets 5 5 5 5", "[grow, fill]", "[][]");

        getContentPane().setLayout(layout);
        setResizable(false);

        setTitle("Import Node Connection File");
        setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());

        // The form panel is created before the button panel, so both validators are registered
        // before Import is wired up.
        getContentPane().add(createFormPanel(), "span");
        getContentPane().add(createButtonPanel(), "align right, grow");

        // pack comes before setLocationRelativeTo so that centering uses the final dialog size.
        pack();

        setLocationRelativeTo(parent);

        SdfUiUtils.setEscAsCloseAction(this);
    }

    private JPanel createFormPanel()
    {
        // The location is read-only; it is filled only through the Browse button's action.
        importLocationField.setEditable(false);

        final MigLayout layout = new MigLayout("", "[]5[grow, fill][]", "[grow0][grow0][grow0][grow0][grow0][100%]");
        final JPanel panel = new JPanel(layout);

        final CompoundBorder border = BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(new PartialLineBorder(Color.gray, 1, true), "Node Connection File", TitledBorder.LEADING, TitledBorder.TOP),
                BorderFactory.createEmptyBorder(0, 0, 0, 0));

        panel.setBorder(border);

        panel.add(new JLabel(INSTRUCTION_TEXT_1), "span 3, wrap");
        panel.add(new JLabel(INSTRUCTION_TEXT_2), "span 3, wrap");

        panel.add(new JLabel("Connection File Location:"));
        panel.add(importLocationField);
        panel.add(browseButton, "wrap");

        panel.add(new JLabel("Password:"));
        panel.add(passwordField);

        // The password field starts disabled, and the browse action receives it together with the
        // location field.
        passwordField.setEnabled(false);

        // Caret changes on the location field notify this listener, which is given the dialog
        // itself.
        final BackupLocationFilledListener locationFilledListener = new BackupLocationFilledListener(this);
        importLocationField.addCaretListener(locationFilledListener);

        final ImportNodeConnLocationBrowser locationBrowser = new ImportNodeConnLocationBrowser(this);
        final ImportBrowseLocationAction browseLocationAction = new ImportBrowseLocationAction(this, locationBrowser,
                importLocationField, passwordField);
        browseButton.addActionListener(browseLocationAction);

        final ImportPasswordFieldListener passwordListener = new ImportPasswordFieldListener(this, passwordField);
        passwordField.addKeyListener(passwordListener);

        // Only these two objects take part in validateForm; the location-filled listener is not
        // added to the list.
        validators.add(browseLocationAction);
        validators.add(passwordListener);

        return panel;
    }

    private JPanel createButtonPanel()
    {
        final MigLayout layout = new MigLayout("", "[grow]", "[]");
        final JPanel panel = new JPanel(layout);

        panel.add(importButton, "split 2, align right");
        panel.add(cancelButton);

        // Import starts disabled until validateForm finds every validator valid.
        importButton.setEnabled(false);

        importAction = new ImportNodeConnAction(parent, this, importLocationField, passwordField, services, nodeAppDataDir);
        importButton.addActionListener(importAction);

        final BackupDialogCloseAction cancelAction = new BackupDialogCloseAction(this);
        cancelButton.addActionListener(cancelAction);

        return panel;
    }

    @Override
    public void validateForm()
    {
        // Stops at the first invalid validator. If the browse action is valid but the password
        // listener is not, the result is false and Import is disabled. If both are valid, Import
        // is enabled.
        boolean isFormValid = true;
        for (final BackupFormValidator validator : validators)
        {
            if (!validator.isValid())
            {
                isFormValid = false;
                break;
            }
        }

        if (isFormValid)
            importButton.setEnabled(true);
        else
            importButton.setEnabled(false);
    }

    @Override
    public boolean isZipFileEncrypted(final File zipFile) throws ZipException, IOException
    {
        // A file that does not exist is reported as not encrypted, without being opened.
        if (zipFile.exists())
        {
            // The constructor sits outside the try block. If opening fails, there is nothing to
            // close and the exception goes to the caller.
            final AesZipFileDecrypter decrypter = new AesZipFileDecrypter(zipFile);
            try
            {
                // Returns true at the first encrypted entry; for example, entries [plain,
                // encrypted] give true at the second entry. An archive with no entries or only
                // plain ones gives false. The finally block closes the decrypter on every path.
                final Iterator<?> iterator = decrypter.getEntryList().iterator();
                while (iterator.hasNext())
                {
                    final ExtZipEntry zipEntry = (ExtZipEntry) iterator.next();
                    if (zipEntry.isEncrypted())
                    {
                        return true;
                    }
                }
            }
            finally
            {
                decrypter.close();
            }
        }

        return false;
    }
}
