/*
 * Shows a dialog for choosing an exported configuration file or directory and, when needed, its
 * password, and enables the Import button only when every registered validator passes. The Browse
 * button's action gets the location from an ImportLocationBrowser and is handed both text fields.
 * A caret listener on the location field and a key listener on the password field are given this
 * dialog, and validateForm polls the validator list to switch Import on or off. isZipFileEncrypted
 * reports whether a chosen archive holds any encrypted entry.
 */
package com.melritix.lanet.server.management.ui.backup;

import com.jidesoft.swing.PartialLineBorder;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.server.management.service.ManagementServices;

import de.idyl.crypto.zip.AesZipFileDecrypter;
import de.idyl.crypto.zip.impl.ExtZipEntry;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

public class ImportConfigDialog extends ImportBackupDialog implements ImportBackupFormValidatorDialog {
  private static final String INSTRUCTION_TEXT = "Please choose a LiveAction exported configuration file or " +
      "directory:";

  private final JTextField importLocationField = new JTextField();
  /**
   * Declared as JTextField so it can be passed to the listener and actions that take a JTextField,
   * while still masking what is typed.
   */
  private final JTextField passwordField = new JPasswordField();
  private final JButton browseButton = new JButton("Browse...");
  private final JButton importButton = new JButton("Import");
  private final JButton cancelButton = new JButton("Cancel");
  /**
   * Filled once in createFormPanel with the browse action and the password listener; an empty list
   * would make validateForm treat the form as valid.
   */
  private final List<BackupFormValidator> validators = new ArrayList<BackupFormValidator>();

  /**
   * Initializes the dialog.
   *
   * @param services the management services
   */
  public ImportConfigDialog(final ManagementServices services) {
    super(services);
    initUi();
  }

  public void initUi() {
      // Set before pack so the dialog's preferred width is computed from 40 columns.
      importLocationField.setColumns(40);
      // One growing column and two rows: the form panel on top, the button panel below.
      MigLayout layout = new MigLayout("insets 5 5 5 5", "[grow, fill]", "[][]");
      this.getContentPane().setLayout(layout);
      this.setResizable(false);
      this.setTitle("Import Configuration");
      this.setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48" +
              ".png").getImage());
      getContentPane().add(createFormPanel(), "span");
      getContentPane().add(createButtonPanel(), "align right, grow");
      // pack runs after both panels are added, and the dialog is centred afterwards so centring
      // uses the final size.
      pack();

      setLocationRelativeTo(getServices().getParentWindow());
      SdfUiUtils.setEscAsCloseAction(this);
  }

  private JPanel createFormPanel() {
      // The user cannot type a path here; the field is handed to the browse action below instead.
      importLocationField.setEditable(false);

      // Three columns hold the label, the growing field and the button; the last row takes the
      // remaining height.
      MigLayout layout = new MigLayout("", "[]5[grow, fill][]", "[grow0][grow0][grow0][grow0][100%]");
      JPanel panel = new JPanel(layout);
      CompoundBorder border = BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder
                      (new PartialLineBorder(Color.gray, 1, true),
                              "Import Options", TitledBorder.LEADING, TitledBorder.ABOVE_TOP),
              BorderFactory.createEmptyBorder(0, 0, 0, 0));
      panel.setBorder(border);

      panel.add(new JLabel(INSTRUCTION_TEXT), "span3, wrap");
      panel.add(new JLabel("Import Location:"));
      panel.add(importLocationField);
      panel.add(browseButton, "wrap");
      panel.add(new JLabel("Password:"));
      panel.add(passwordField);
      // Starts disabled; while it is disabled, ImportPasswordFieldListener.isValid returns true,
      // so an empty password does not block Import.
      passwordField.setEnabled(false);

      BackupLocationFilledListener locationFilledListener = new BackupLocationFilledListener(this);
      // The listener gets this dialog and is notified on every caret change in the location field.
      importLocationField.addCaretListener(locationFilledListener);

      ImportLocationBrowser locationBrowser = new ImportLocationBrowser(getServices());
      ImportBrowseLocationAction browseLocationAction = new ImportBrowseLocationAction(this, locationBrowser,
              importLocationField, passwordField);
      browseButton.addActionListener(browseLocationAction);

      ImportPasswordFieldListener passwordListener = new ImportPasswordFieldListener(this, passwordField);
      passwordField.addKeyListener(passwordListener);

      // The loop in validateForm checks these two in this order and stops at the first failure.
      validators.add(browseLocationAction);
      validators.add(passwordListener);

      return panel;
  }

  private JPanel createButtonPanel() {
      MigLayout layout = new MigLayout("", "[grow]", "[]");
      JPanel panel = new JPanel(layout);
      panel.add(importButton, "split 2, align right");
      panel.add(cancelButton);

      // Import stays off until a validateForm call finds every validator valid.
      importButton.setEnabled(false);
      importButton.addActionListener(new ImportConfigAction(getServices(), this, importLocationField, passwordField));
      cancelButton.addActionListener(new BackupDialogCloseAction(this));

      return panel;
  }

  /**
   * Starts valid and stops at the first validator that fails. For example, with the password field
   * enabled but empty, the password listener returns false and Import is disabled.
   */
  @Override public void validateForm() {
      boolean isFormValid = true;
      for (BackupFormValidator validator : validators) {
          if (!validator.isValid()) {
              isFormValid = false;
              break;
          }
      }
      if (isFormValid) {
          importButton.setEnabled(true);
      } else {
          importButton.setEnabled(false);
      }
  }

    /**
     * Determines if the selected zip file has an encrypted entry.
     *
     * @param zipFile A zip file.
     * @return True if the zip file has an entry that is encrypted. False, otherwise
     */
    @Override
    public boolean isZipFileEncrypted(final File zipFile) throws ZipException, IOException {

        // A path that does not exist returns false without opening anything.
        if (zipFile.exists()) {
            AesZipFileDecrypter decrypter = new AesZipFileDecrypter(zipFile);

            // The finally block closes the decrypter both when the loop returns early and when
            // reading entries throws.
            try {
                // Returns on the first encrypted entry; an archive with no entries, or none
                // encrypted, falls through to false.
                for (ExtZipEntry zipEntry : decrypter.getEntryList()) {

                    if (zipEntry.isEncrypted()) {
                        return true;
                    }
                }
            } finally {
                decrypter.close();
            }
        }

        return false;
    }

}
