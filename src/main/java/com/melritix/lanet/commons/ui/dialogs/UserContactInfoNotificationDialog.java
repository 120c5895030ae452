/*
 * Builds a modal Swing form with one label and text field per FIELDS row, prefilled from the
 * stored license contact information. The fields are kept in a map by key, which the OK listener
 * reads through toContactInfo before validating. On issues it shows them and stays open; on
 * success it saves and disposes. The outcome leaves the listener through a one-element array,
 * which showDialog reads after setVisible returns, since a modal dialog blocks until disposed.
 */
package com.melritix.lanet.commons.ui.dialogs;

import com.melritix.lanet.commons.core.license.LicenseContactInfo;
import com.melritix.lanet.commons.core.license.LicenseUtils;
import com.melritix.lanet.commons.core.license.jprotection.LicenseOperationException;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Asks the user for the contact information a temporary license requires. The dialog is filled with
 * the stored contact information; OK is accepted only when the entered information passes
 * {@link LicenseContactInfo#validate} and has been saved. Cancelling or closing the dialog declines.
 */
public class UserContactInfoNotificationDialog {
   private static final Logger LOGGER = LogManager.getLogger();

   private static final String TITLE = "License Contact Information";

   /** Field keys in display order; the keys are those used by LicenseContactInfo.ValidationIssues. */
   private static final String[][] FIELDS = { { "firstName", "First name *" }, { "lastName", "Last name *" }, { "company", "Company *" },
         { "email", "Email *" }, { "phone", "Phone" }, { "addressLine1", "Address line 1" }, { "addressLine2", "Address line 2" },
         { "city", "City" }, { "state", "State" }, { "zip", "Zip" }, { "country", "Country" } };

   /**
    * Shows the modal dialog and blocks until it closes.
    *
    * @return true only if valid contact information was entered and saved
    */
   public boolean showDialog(Window parent) {
      // A JDialog cannot be created without a display, so this returns false as if the user had
      // declined.
      if (GraphicsEnvironment.isHeadless()) {
         LOGGER.warn("Cannot ask for license contact information without a display.");
         return false;
      }
      final JDialog dialog = new JDialog(parent, TITLE, Dialog.ModalityType.APPLICATION_MODAL);
      // Disposing on close ends the modal wait without setting accepted, which is how closing the
      // window declines.
      dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

      // Loaded once for each showing; valueOf turns its null fields into empty text.
      final LicenseContactInfo stored = LicenseUtils.loadLicenseContactInformation();
      // Keyed by the FIELDS keys so that toContactInfo and the focus step after validation can
      // find a field by name.
      final Map<String, JTextField> textFields = new LinkedHashMap<>();
      final JPanel formPanel = new JPanel(new GridBagLayout());
      formPanel.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
      int row = 0;
      for (String[] field : FIELDS) {
         // 25 is the column count, which sets the field's preferred width.
         JTextField textField = new JTextField(valueOf(stored, field[0]), 25);
         textFields.put(field[0], textField);
         // Labels sit in column 0 with weight 0, and the text fields in column 1 with weight 1
         // take all the extra width.
         formPanel.add(new JLabel(field[1]), constraints(0, row, 0.0));
         formPanel.add(textField, constraints(1, row, 1.0));
         row++;
      }

      final JLabel messageLabel = new JLabel("A temporary license requires your contact information (* = required).");
      messageLabel.setBorder(BorderFactory.createEmptyBorder(12, 12, 0, 12));

      // An array because the lambda can only capture effectively final locals but must record the
      // outcome for the return below.
      final boolean[] accepted = { false };
      JButton okButton = new JButton("OK");
      okButton.addActionListener(e -> {
         LicenseContactInfo contactInfo = toContactInfo(textFields);
         LicenseContactInfo.ValidationIssues issues = LicenseContactInfo.validate(contactInfo);
         if (issues.hasValidationIssues()) {
            // Every issue message is joined, one per line, into the header label, replacing the
            // introductory text.
            messageLabel.setText("<html>" + String.join("<br>", issues.getIssues().values()) + "</html>");
            // Moves focus to the field named by the first key the issues map yields.
            textFields.get(issues.getIssues().keySet().iterator().next()).requestFocusInWindow();
            // Repacks so the dialog grows to fit the longer, multi-line message.
            dialog.pack();
            return;
         }
         try {
            // accepted is set only after a save that throws nothing; on LicenseOperationException
            // the dialog stays open, so the user can retry or cancel.
            LicenseUtils.saveLicenseContactInformation(contactInfo);
            accepted[0] = true;
            dialog.dispose();
         }
         catch (LicenseOperationException ex) {
            LOGGER.error("Unable to save license contact information.", ex);
            JOptionPane.showMessageDialog(dialog, ex.getMessage(), TITLE, JOptionPane.ERROR_MESSAGE);
         }
      });
      JButton cancelButton = new JButton("Cancel");
      cancelButton.addActionListener(e -> dialog.dispose());

      JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      buttonPanel.add(okButton);
      buttonPanel.add(cancelButton);

      dialog.getContentPane().setLayout(new BorderLayout());
      dialog.getContentPane().add(messageLabel, BorderLayout.NORTH);
      dialog.getContentPane().add(formPanel, BorderLayout.CENTER);
      dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
      // Pressing Enter in a field triggers OK, and so the same validation.
      dialog.getRootPane().setDefaultButton(okButton);
      // Escape closes the dialog like Cancel.
      ComponentEscapeHandler.addDialogEscapeListener(dialog, true);
      for (JTextField textField : textFields.values()) {
         ComponentEscapeHandler.addDialogEscapeListener(dialog, textField, true);
      }
      dialog.pack();
      dialog.setLocationRelativeTo(parent);
      // Blocks until OK, Cancel, Escape or the close button disposes the dialog; only then is
      // accepted read.
      dialog.setVisible(true);
      return accepted[0];
   }

   /**
    * Weight 0 keeps a component at its preferred width, while any positive weight stretches it
    * horizontally; both are anchored left with 2-pixel vertical and 4-pixel horizontal gaps.
    */
   private static GridBagConstraints constraints(int x, int y, double weightx) {
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = x;
      c.gridy = y;
      c.weightx = weightx;
      c.anchor = GridBagConstraints.WEST;
      c.fill = weightx > 0 ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
      c.insets = new Insets(2, 4, 2, 4);
      return c;
   }

   /** Optional fields are saved as empty strings: the properties file cannot hold nulls. */
   private static LicenseContactInfo toContactInfo(Map<String, JTextField> f) {
      // The arguments come in a different order from FIELDS (email before company, country before
      // state and zip), but each is looked up by key, so reordering FIELDS does not affect this
      // call.
      return new LicenseContactInfo(text(f, "firstName"), text(f, "lastName"), text(f, "email"), text(f, "company"), text(f, "phone"),
            text(f, "addressLine1"), text(f, "addressLine2"), text(f, "city"), text(f, "country"), text(f, "state"), text(f, "zip"));
   }

   private static String text(Map<String, JTextField> fields, String key) {
      // Trimming means input made only of spaces is validated and saved as the empty string.
      return fields.get(key).getText().trim();
   }

   /**
    * Any key not listed, including "country", falls to the default branch; null values become
    * empty text so the field starts blank.
    */
   private static String valueOf(LicenseContactInfo info, String key) {
      String value;
      switch (key) {
         case "firstName": value = info.getFirstName(); break;
         case "lastName": value = info.getLastName(); break;
         case "company": value = info.getCompany(); break;
         case "email": value = info.getEmail(); break;
         case "phone": value = info.getPhone(); break;
         case "addressLine1": value = info.getAddressLine1(); break;
         case "addressLine2": value = info.getAddressLine2(); break;
         case "city": value = info.getCity(); break;
         case "state": value = info.getState(); break;
         case "zip": value = info.getZip(); break;
         default: value = info.getCountry(); break;
      }
      return value != null ? value : "";
   }
}
