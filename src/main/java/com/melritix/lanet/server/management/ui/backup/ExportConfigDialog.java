/*
 * A dialog for exporting the server configuration to an .lfg file, optionally encrypted with a
 * password. The location field is read-only and filled by the Browse action; ticking Encrypt
 * enables both password fields. Every input change calls validateForm, which enables Export only
 * when all validators in the list report valid. Export hands the path and first password field to
 * ExportConfigAction, and Cancel or Esc closes the dialog.
 */
package com.melritix.lanet.server.management.ui.backup;

import com.jidesoft.swing.PartialLineBorder;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.server.management.service.ManagementServices;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

public class ExportConfigDialog extends BackupDialog {

    private final JTextField exportLocationField = new JTextField();
    /**
     * Both password fields start disabled and are enabled only while Encrypt is ticked.
     */
    private final JTextField passwordField = new JPasswordField();
    private final JTextField reEnterPasswordField = new JPasswordField();
    private final JButton browseButton = new JButton("Browse...");
    private final JButton exportButton = new JButton("Export");
    private final JButton cancelButton = new JButton("Cancel");
    private final JCheckBox encryptCheckbox = new JCheckBox("Encrypt");
    /**
     * Filled in createFormPanel with the same listener instances that receive the input events, so
     * their stored state is exactly what validateForm reads.
     */
    private final List<BackupFormValidator> validators = new ArrayList<BackupFormValidator>();

    public ExportConfigDialog(ManagementServices services) {
        super(services);
        // Runs after super so that getServices already returns the services used for positioning
        // and for the actions.
        initUi();
    }

    /**
     * Initializes UI state and layout
     */
    public void initUi() {
        exportLocationField.setColumns(40);
        MigLayout layout = new MigLayout("insets 5 5 5 5", "[grow, fill]", "[][]");
        getContentPane().setLayout(layout);
        setResizable(false);
        setTitle("Export Configuration");
        setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());
        // The form panel is added first because it fills the validator list and wires the fields
        // that the button panel's export action uses.
        getContentPane().add(createFormPanel(), "span");
        getContentPane().add(createButtonPanel(), "align right, grow");
        // pack runs before setLocationRelativeTo so that centering over the parent window uses the
        // dialog's final size.
        pack();
        setLocationRelativeTo(getServices().getParentWindow());
        // Registers Esc as a way to close the dialog, alongside Cancel.
        SdfUiUtils.setEscAsCloseAction(this);
    }

    /**
     * Creates the dialogs form panel for page layout
     *
     * @return form panel
     */
    private JPanel createFormPanel() {

        // The location can't be typed in; the Browse button is the only way to set it, which keeps
        // the .lfg suffix in place.
        exportLocationField.setEditable(false);
        MigLayout layout = new MigLayout("", "[]5[grow, fill][]", "[grow0][grow0][grow0][100%]");
        JPanel panel = new JPanel(layout);
        CompoundBorder border = BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(new PartialLineBorder(Color.gray, 1, true), "Export Options", TitledBorder.LEADING, TitledBorder.ABOVE_TOP),
                BorderFactory.createEmptyBorder(0, 0, 0, 0));
        panel.setBorder(border);
        panel.add(new JLabel("Export Location:"));
        panel.add(exportLocationField);
        panel.add(browseButton, "wrap");
        panel.add(new JLabel("Password:"));
        panel.add(passwordField);
        panel.add(encryptCheckbox, "span");
        panel.add(new JLabel("Reenter Password:"));
        panel.add(reEnterPasswordField);
        passwordField.setEnabled(false);
        reEnterPasswordField.setEnabled(false);

        // This one object is both the caret listener and a validator, so what it learns from caret
        // events is what the form check sees.
        BackupLocationFilledListener locationFilledListener = new BackupLocationFilledListener(this);
        exportLocationField.addCaretListener(locationFilledListener);
        ExportLocationBrowser locationBrowser = new ExportLocationBrowser(getServices());
        browseButton.addActionListener(new ExportBrowseLocationAction(locationBrowser, exportLocationField));
        // The same compare listener watches keys in both password fields and is also given the
        // checkbox, so changes in either field reach one shared state.
        PasswordFieldCompareListener passwordFieldCompareListener = new PasswordFieldCompareListener(this, encryptCheckbox, passwordField, reEnterPasswordField);
        passwordField.addKeyListener(passwordFieldCompareListener);
        reEnterPasswordField.addKeyListener(passwordFieldCompareListener);
        // Toggling Encrypt enables or disables the password fields and then revalidates the form.
        encryptCheckbox.addItemListener(new ExportPasswordCheckboxListener(this, passwordField, reEnterPasswordField));

        // The location check is first in the list; validateForm stops at the first invalid entry.
        validators.add(locationFilledListener);
        validators.add(passwordFieldCompareListener);

        return panel;

    }

    /**
     * Creates the dialogs button panel for layout
     *
     * @return button panel
     */
    private JPanel createButtonPanel() {
        MigLayout layout = new MigLayout("", "[grow]", "[]");
        JPanel panel = new JPanel(layout);
        panel.add(exportButton, "split 2, align right");
        panel.add(cancelButton);
        // Export starts disabled, because both validators are needed and the location begins
        // empty.
        exportButton.setEnabled(false);
        // The reenter field is not passed to the action; it only feeds the compare validator.
        exportButton.addActionListener(new ExportConfigAction(getServices(), this, exportLocationField, passwordField));
        cancelButton.addActionListener(new BackupDialogCloseAction(this));
        return panel;
    }

    /**
     * {@inheritDoc}
     */
    public void validateForm() {
        // Example: with a location chosen but a failing password comparison, the loop stops at the
        // second validator and Export stays disabled; with an empty list the form would count as
        // valid.
        boolean isFormValid = true;
        for (BackupFormValidator validator : validators) {
            if (!validator.isValid()) {
                isFormValid = false;
                break;
            }
        }

        if (isFormValid) {
            exportButton.setEnabled(true);
        } else {
            exportButton.setEnabled(false);
        }
    }

}
