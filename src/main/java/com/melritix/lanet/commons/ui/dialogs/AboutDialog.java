/*
 * Shows a modal about box listing the product version, the Java runtime, an optional device count
 * and the current license details, and keeps those details current as license checks arrive. The
 * constructor builds the fixed widget tree in initComponents, then fills every text from the
 * license, version and device values in initTextLabels, sizes the panels and centers the window.
 * licenseCheckEvent replaces the stored license objects when either differs from the incoming
 * result, then reruns the same fill, size and pack steps while the dialog is hidden. Copy links in
 * two HTML text panes put version or license text on the system clipboard, and the OK button
 * disposes the dialog.
 */
package com.melritix.lanet.commons.ui.dialogs;

import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.license.Eula;
import com.melritix.lanet.commons.core.license.LicenseCheckEvent;
import com.melritix.lanet.commons.core.license.LicenseCheckListener;
import com.melritix.lanet.commons.core.license.LicenseCheckResult;
import com.melritix.lanet.commons.core.license.LicenseEdition;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.license.LicenseFrameworkType;
import com.melritix.lanet.commons.core.license.LicenseMiscProperties;
import com.melritix.lanet.commons.core.license.LicenseTechnologyModule;
import com.melritix.lanet.commons.core.license.LicenseType;
import com.melritix.lanet.commons.core.license.LicenseUtils;
import com.melritix.lanet.commons.core.main.VersionStringValues;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dialog that also receives license check events. Its two license fields may be null, and every
 * display path in initTextLabels shows a fallback text such as "N/A" for them, so the dialog can
 * open before any license is known.
 */
public class AboutDialog extends JDialog implements LicenseCheckListener {
   private static final Logger LOGGER = LogManager.getLogger();
   private static final boolean DEBUG = false;
   /**
    * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int before widening to long, so the
    * product does not overflow. Dividing a millisecond age by it yields whole days.
    */
   private static final long ONE_DAY_IN_MILLIS = 24 * 60 * 60 * 1000;

   /**
    * Kept from the constructor. It also serves as the owner passed to the JDialog super
    * constructor.
    */
   private Frame parent;
   /**
    * Replaced by licenseCheckEvent when a newer check result differs. Null means no features are
    * known, and the device and module rows then show "N/A".
    */
   private LicenseFeatures licenseFeatures;
   /**
    * Replaced together with licenseFeatures in licenseCheckEvent. When null, the edition prefix,
    * the copy link and every date row are left out and "N/A" is shown instead.
    */
   private LicenseMiscProperties licenseMiscProperties;
   private final VersionStringValues versionStringValues;
   /**
    * Null means no count was supplied, and the "Devices Added" row is removed from the application
    * info panel. Any non-null value, including 0, is shown with a pluralized suffix.
    */
   private final Integer numDevices;

   /**
    * Same as the full constructor with no device count, so the device row is dropped from the
    * dialog.
    */
   public AboutDialog(Frame parent, boolean modal, LicenseFeatures licenseFeatures, LicenseMiscProperties licenseMiscProperties,
                      VersionStringValues versionStringValues) {
      this(parent, modal, licenseFeatures, licenseMiscProperties, versionStringValues, null);
   }

   /**
    * Builds, fills and sizes the dialog. The parent must be non-null because initIcons reads its
    * icon image. versionStringValues must also be present.
    */
   public AboutDialog(Frame parent, boolean modal, LicenseFeatures licenseFeatures, LicenseMiscProperties licenseMiscProperties,
                      VersionStringValues versionStringValues, Integer numDevices) {
      super(parent, modal);

      // versionStringValues is read without further checks in initTextLabels, so it is validated
      // before any widget is filled.
      ValidationUtils.checkNull(versionStringValues);
      this.parent = parent;
      this.licenseFeatures = licenseFeatures;
      this.licenseMiscProperties = licenseMiscProperties;
      this.versionStringValues = versionStringValues;
      this.numDevices = numDevices;
      // Must run first: it creates every widget field that initIcons and initTextLabels
      // dereference.
      initComponents();
      // Swaps the 48-pixel icon set in initComponents for the 64-pixel one.
      initIcons(parent);
      // Replaces the plain "About" title that initComponents sets.
      setTitle("About LiveNX");
      initTextLabels();

      // Hide support expiration date when there is no license, for trials, subscriptions, and developer and free editions.
      if (licenseMiscProperties == null || licenseMiscProperties.isTrial() ||
            !licenseMiscProperties.isTrial() && (licenseMiscProperties.getLicenseType() == LicenseType.SUBSCRIPTION || licenseMiscProperties.getEdition() == LicenseEdition.DEVELOPER || licenseMiscProperties.getEdition() == LicenseEdition.FREE)) {
         // GridBagLayout skips invisible components, so hiding both the label and its value
         // collapses row 8 of the license panel instead of leaving a blank line.
         lblSupportExpires.setVisible(false);
         supportExpiresDateValue.setVisible(false);
      }

      // Makes Enter on the root pane target the OK button when no other component consumes the
      // key.
      getRootPane().setDefaultButton(okButton);
      // Pins each panel's minimum size to its natural size before the final pack, so the layout
      // does not shrink any panel below what its text needs.
      adjustVerticalWindowSize();
      pack();
      // Runs after pack so centering uses the final packed size rather than the size set in
      // initComponents.
      centerToParentWindow();
      ComponentEscapeHandler.addDialogEscapeListener(this, false);
   }

   /**
    * Clears the fixed minimum and preferred sizes on the three main panels and packs, so each
    * panel reports the size its current text needs. It then copies those preferred sizes into the
    * minimum sizes. GridBagLayout falls back to minimum sizes when space is short, so this stops
    * wrapped text from being squeezed. It is called again after a license change because the
    * texts, and therefore the sizes, can change.
    */
   private void adjustVerticalWindowSize() {
      jPanel1.setMinimumSize(null);
      jPanel2.setMinimumSize(null);
      jPanel3.setMinimumSize(null);

      jPanel1.setPreferredSize(null);
      jPanel2.setPreferredSize(null);
      jPanel3.setPreferredSize(null);

      // Lays out with the sizes just cleared, so the getPreferredSize calls below reflect the
      // current text rather than values set in initComponents.
      pack();

      // The warning area wraps its text, so its preferred height is only settled after the pack
      // above.
      warningText.setMinimumSize(warningText.getPreferredSize());
      jPanel1.setMinimumSize(jPanel1.getPreferredSize());
      jPanel2.setMinimumSize(jPanel2.getPreferredSize());
      jPanel3.setMinimumSize(jPanel3.getPreferredSize());
   }

   /**
    * Moves the dialog up when growth from a license change pushes its bottom edge past the usable
    * desktop area. For example, with y = 600, height = 540 and a usable height of 1040, the bottom
    * is 1140 > 1040, so y becomes 1040 - 540 = 500. Only the y coordinate changes, and nothing
    * happens when the window already fits.
    */
   private void adjustVerticalPosition() {
      Rectangle desktopRect = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
      if (getY() + getHeight() > desktopRect.getHeight()) {
         setBounds(getX(), (int) (desktopRect.getHeight() - getHeight()), getWidth(), getHeight());
      }
   }

   /**
    * Delegates placement to the shared window helper, passing the dialog itself.
    */
   private void centerToParentWindow() {
      UiUtils.centerWindow(this);
   }

   /**
    * Copies the parent frame's window icon and loads the header and footer images from classpath
    * resources through the icon factory.
    */
   private void initIcons(Frame parent) {
      setIconImage(parent.getIconImage());
      lblIcon.setIcon(new ImageIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_64x64.png").getImage()));
      lblJideIcon.setIcon(new ImageIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/jide_logo_24.png").getImage()));
   }

   /**
    * Writes every visible text and font from the current licenseFeatures, licenseMiscProperties,
    * versionStringValues and numDevices. It is run from the constructor and again from
    * licenseCheckEvent. Each license-driven row picks between real data and a fallback text, so
    * null license objects never reach a getter.
    */
   private void initTextLabels() {
      int fontSize = 28;
      // Client property telling HTML-capable Swing text components to use the component's own font
      // and colour where the markup gives none.
      productName.putClientProperty("JEditorPane.honorDisplayProperties", true);
      productName.setFont(new Font("Tahoma",Font.PLAIN,fontSize));
      productName.setText("LiveNX");

      fontSize = 12;
      editionVersion.setFont(new Font("Tahoma",Font.PLAIN,fontSize));
      editionVersion.setEditable(false);
      editionVersion.setFocusable(false);
      editionVersion.setBorder(BorderFactory.createEmptyBorder());
      editionVersion.setOpaque(false);
      // HTML content is needed for the table that puts the text on the left and the Copy link on
      // the right. The honor-display property below makes that HTML pick up the 12-point font set
      // above.
      editionVersion.setContentType("text/html");
      editionVersion.putClientProperty("JEditorPane.honorDisplayProperties", true);
      StringBuilder editionVersionText = new StringBuilder();
      // The edition prefix appears only with license properties. For example, an edition named "X"
      // with version "1.2", build "B" and commit "C" reads "X Edition, Version 1.2 (B-C)". Without
      // properties it reads "Version 1.2 (B-C)".
      if (licenseMiscProperties != null) {
         editionVersionText.append(licenseMiscProperties.getEdition().getDisplayName()).append(" Edition, ");
      }
      editionVersionText.append("Version ").append(versionStringValues.getProductVersion());
      editionVersionText.append(" (").append(versionStringValues.getBuildDate()).append("-").append(versionStringValues.getCommitId()).append(")");
      // Built from the running JVM's system properties, in the form "Java <version> (<vm name>,
      // <vm version>)". Both the Java row and the clipboard text reuse it.
      String javaVersionString = "Java " + System.getProperty("java.version") + " (";
      javaVersionString += System.getProperty("java.vm.name") + ", ";
      javaVersionString += System.getProperty("java.vm.version") + ")";
      // Wrap in a table so full width will be available for label text -> hyperlink the &nbsp; HTML code
      editionVersion.setText("<html><head></head><body><table cellpadding=0 cellspacing=0 width=\"100%\"><tr><td align=\"left\"><b>" +
              editionVersionText.toString() + "</b></td><td align=\"right\">&nbsp;<b><a href=\"\">Copy</a></b></td></tr></table></body></html>");

      // Copy Version Info to clipboard
      String info = "LiveNX ";
      // Version, build date and commit id are joined with dashes, so version "1.2", build "B" and
      // commit "C" give "1.2-B-C". The Java line goes after a platform line separator.
      info += versionStringValues.getProductVersion() + "-";
      info += versionStringValues.getBuildDate() + "-";
      info += versionStringValues.getCommitId();
      info += System.getProperty("line.separator") + javaVersionString;
      // The clipboard text is fixed at this call. Later changes to the version values only reach
      // the clipboard after initTextLabels runs again.
      StringSelection versionNumberValueString = new StringSelection(info);
      // The Copy anchor has an empty href, which is enough for the pane to fire hyperlink events
      // for it.
      editionVersion.addHyperlinkListener(new HyperlinkListener() {
         // This works for the Copy button.
         public void hyperlinkUpdate(HyperlinkEvent e) {
            // Only a click (ACTIVATED) copies. Hover events (ENTERED and EXITED) reach this
            // listener too and are ignored.
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
               Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
               // The same StringSelection serves as both the contents and the ownership callback
               // that the clipboard calls when the contents are replaced.
               clipboard.setContents(versionNumberValueString, versionNumberValueString);
            }
         }
      });

      // The detail rows use 11-point Tahoma, bold for captions and plain for values.
      fontSize = 11;
      lblJavaVersion.setFont(new Font("Tahoma",Font.BOLD,fontSize));
      lblJavaVersionValue.setFont(new Font("Tahoma",Font.PLAIN,fontSize));
      lblJavaVersionValue.setText(javaVersionString);

      // Reuses the Java row fonts so both application info rows match.
      lblNumDevices.setFont(lblJavaVersion.getFont());
      lblNumDevicesValue.setFont(lblJavaVersionValue.getFont());
      // Singular only for exactly 1. For example, 1 gives "1 device", 0 gives "0 devices" and 250
      // gives "250 devices".
      if (numDevices != null) {
         String numDevicesString = (numDevices == 1) ? numDevices + " device" : numDevices + " devices";
         lblNumDevicesValue.setText(numDevicesString);
      } else {
         // Removing the caption and value takes the row out of the layout entirely, rather than
         // showing an empty value.
         lblNumDevicesValue.setText("");
         appInfoPanel.remove(lblNumDevices);
         appInfoPanel.remove(lblNumDevicesValue);
      }

      // Every license caption shares this one bold font, so changing this line restyles all of
      // them.
      lblLicenseNumber.setFont(new Font("Tahoma",Font.BOLD,fontSize));
      lblLicenseType.setFont(lblLicenseNumber.getFont());
      lblNumberOfDevices.setFont(lblLicenseNumber.getFont());
      lblFeatureModules.setFont(lblLicenseNumber.getFont());
      lblMaxHistoricalDays.setFont(lblLicenseNumber.getFont());
      lblLicenseIssuedDate.setFont(lblLicenseNumber.getFont());
      lblLicenseExpires.setFont(lblLicenseNumber.getFont());
      lblSupportExpires.setFont(lblLicenseNumber.getFont());

      // The next steps make the text pane look like a label: read only, not focusable, borderless
      // and transparent, while still rendering HTML and its link.
      licenseNumberValue.setFont(new Font("Tahoma",Font.PLAIN,fontSize));
      licenseNumberValue.setEditable(false);
      licenseNumberValue.setFocusable(false);
      licenseNumberValue.setBorder(BorderFactory.createEmptyBorder());
      licenseNumberValue.setOpaque(false);
      licenseNumberValue.setContentType("text/html");
      licenseNumberValue.putClientProperty("JEditorPane.honorDisplayProperties", true);
      // GridBagLayout.getConstraints returns a copy, so changing it has no effect until the
      // component is added again with it.
      GridBagConstraints gridBagConstraints = ((GridBagLayout)jPanel2.getLayout()).getConstraints(licenseNumberValue);
      // Re-adding a component that already has a parent first removes it, so this re-registers the
      // pane at its existing grid cell with the copied constraints.
      if (licenseMiscProperties != null) {
         // Add link to copy license number to the clipboard
         jPanel2.add(licenseNumberValue, gridBagConstraints);
         // Wrap in a table so full width will be available for label text -> hyperlink the Copy link
         licenseNumberValue.setText("<html><head></head><body><table cellpadding=0 cellspacing=0 width=\"100%\"><tr><td align=\"left\">"
                 + licenseMiscProperties.getLicenseNumber()
                 + "</td><td align=\"right\"><a href=\"\">Copy</a></td></tr></table></body></html>");
         // Now set a hyperlink listener to copy to clipboard
         final StringSelection licenseNumberValueString = new StringSelection(licenseMiscProperties.getLicenseNumber());
         licenseNumberValue.addHyperlinkListener(new HyperlinkListener() {
            // This works for the Copy button.
            public void hyperlinkUpdate(HyperlinkEvent e) {
               // Same ACTIVATED-only rule as the version Copy link, here copying the raw license
               // number captured just above.
               if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                  Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                  clipboard.setContents(licenseNumberValueString, licenseNumberValueString);
               }
            }
         });
      } else {
         // No link - just add the text field.
         gridBagConstraints.insets = new Insets(16, 4, 3, 16);
         // With no license, the pane is re-added with the same insets that initComponents used,
         // and shows plain "N/A" with no Copy link.
         jPanel2.add(licenseNumberValue, gridBagConstraints);
         licenseNumberValue.setText("N/A");
      }

      licenseTypeValue.setFont(licenseNumberValue.getFont());
      if (licenseMiscProperties != null) {
         // The display type comes from LicenseUtils rather than straight from the properties.
         LicenseType licenseType = LicenseUtils.getAdjustedLicenseType(licenseMiscProperties);
         licenseTypeValue.setText(licenseType.getDisplayName());
      } else {
         licenseTypeValue.setText("N/A");
      }

      numberOfDevicesValue.setFont(licenseNumberValue.getFont());
      // Three cases: no features gives "N/A"; features with missing properties or type NONE gives
      // "0"; otherwise the licensed maximum is shown.
      if (licenseFeatures != null) {
         if (licenseMiscProperties != null && licenseMiscProperties.getLicenseType() != LicenseType.NONE) {
            // A maximum of exactly 10000000 is printed as "Unlimited". Any other value is printed
            // as a plain number.
            numberOfDevicesValue.setText(licenseFeatures.getMaxNumberOfDevices() == 10000000 ? "Unlimited" : String.valueOf(licenseFeatures.getMaxNumberOfDevices()));
         } else {
            numberOfDevicesValue.setText("0");
         }
      } else {
         numberOfDevicesValue.setText("N/A");
      }

      numberOfDevicesValue.setFont(licenseNumberValue.getFont());
      lblMaxHistoricalDaysValue.setFont(licenseNumberValue.getFont());
      // A missing features object or a null purge age both read "No limit". Otherwise the age in
      // milliseconds is converted to whole days.
      if (licenseFeatures != null && licenseFeatures.getDatabasePurgeAge() != null) {
         // Integer division truncates. For example, 7,776,000,000 ms / 86,400,000 = 90, shown as
         // "90 days"; 86,400,000 ms gives "1 day"; 1.5 days worth of milliseconds also gives "1
         // day".
         int maxHistoricalDays = (int)(licenseFeatures.getDatabasePurgeAge() / ONE_DAY_IN_MILLIS);
         lblMaxHistoricalDaysValue.setText(maxHistoricalDays + (maxHistoricalDays == 1 ? " day" : " days"));
      } else {
         lblMaxHistoricalDaysValue.setText("No limit");
      }

      // Same three-way split as the device row. Type NONE shows the NONE module display name
      // instead of a module list.
      featureModulesValue.setFont(licenseNumberValue.getFont());
      if (licenseFeatures != null) {
         if (licenseMiscProperties != null && licenseMiscProperties.getLicenseType() != LicenseType.NONE) {
            featureModulesValue.setText(LicenseUtils.getTechnologyModulesListString(licenseFeatures));
         } else {
            featureModulesValue.setText(LicenseTechnologyModule.NONE.getDisplayName());
         }
      } else {
         featureModulesValue.setText("N/A");
      }

      licenseIssuedDateValue.setFont(licenseNumberValue.getFont());
      // "N/A" stays when there are no license properties. With properties, a non-positive date
      // shows the fallback text passed to the formatter.
      String licenseIssueDate = "N/A";
      if (licenseMiscProperties != null) {
         // An issue date of 0 or less reads "Unknown".
         licenseIssueDate = getFormattedLicenseDateString(licenseMiscProperties.getIssueDate(), "Unknown", licenseMiscProperties.getLicenseFrameworkType(), false);
      }
      licenseIssuedDateValue.setText(licenseIssueDate);

      licenseExpiresValue.setFont(licenseNumberValue.getFont());
      String licenseExpiration = "N/A";
      if (licenseMiscProperties != null) {
         // An expiration of 0 or less reads "No expiration".
         licenseExpiration = getFormattedLicenseDateString(licenseMiscProperties.getExpirationDate(), "No expiration", licenseMiscProperties.getLicenseFrameworkType(), true);
      }
      licenseExpiresValue.setText(licenseExpiration);

      supportExpiresDateValue.setFont(licenseNumberValue.getFont());
      String maintenenanceExpiration = "N/A";
      if (licenseMiscProperties != null) {
         // A maintenance date of 0 or less reads "No maintenance". The row may already be hidden
         // by the constructor.
         maintenenanceExpiration = getFormattedLicenseDateString(licenseMiscProperties.getMaintainanceExpirationDate(), "No maintenance", licenseMiscProperties.getLicenseFrameworkType(), true);
      }
      supportExpiresDateValue.setText(maintenenanceExpiration);

      // The footer labels follow the plain 11-point value font.
      licenseAgreementLink.setFont(licenseNumberValue.getFont());
      lblCopyrightText.setFont(licenseNumberValue.getFont());
      lblJideCopyrightText.setFont(licenseNumberValue.getFont());

      lblCopyrightText.setText("Copyright \u00a9 2008-2020 LiveAction, Inc., All Rights Reserved");
      lblJideCopyrightText.setText("Portions \u00a9 2002-2016 JIDE Software, Inc, All Rights Reserved");

      // The warning area is kept at 9 points, the smallest text in the dialog.
      warningText.setFont(new Font("Tahoma",Font.PLAIN,9));
   }

   /**
    * Returns the formatted date for any positive millisecond value and the given fallback text for
    * zero or negative values. For example, 0 with "No expiration" returns "No expiration". Only
    * the first two arguments affect the result.
    */
   private String getFormattedLicenseDateString(long licenseDateInMillis, String stringForZeroValue, LicenseFrameworkType licenseFrameworkType, boolean isExpirationDate) {
      if (licenseDateInMillis > 0) {
         return LicenseUtils.getFormattedLicenseDate(licenseDateInMillis);
      } else {
         return stringForZeroValue;
      }
   }

   /**
    * Called with each license check result. The dialog is rebuilt only when the features or the
    * misc properties differ from the stored ones, compared null-safely with Objects.equals, so
    * repeated identical results cause no flicker.
    */
   @Override
   public void licenseCheckEvent(LicenseCheckEvent licenseCheckEvent) {
      LicenseCheckResult licenseCheckResult = licenseCheckEvent.getLicenseCheckResult();

      // Don't update UI unless something about license changes
      if (!Objects.equals(licenseFeatures, licenseCheckResult.getLicenseFeatures()) ||
            !Objects.equals(licenseMiscProperties, licenseCheckResult.getLicenseMiscProperties())) {
         // Both fields are replaced together so initTextLabels always sees a matching pair.
         licenseFeatures = licenseCheckResult.getLicenseFeatures();
         licenseMiscProperties = licenseCheckResult.getLicenseMiscProperties();
         // Hides the dialog while texts and sizes change, so the intermediate layouts are never
         // drawn.
         setVisible(false);
         initTextLabels();
         // Allow the dialog to adjust its vertical size to accommodate the size of the various text labels.
         adjustVerticalWindowSize();
         // Runs after the resize, because new text can make the dialog taller and push it below
         // the usable desktop area.
         adjustVerticalPosition();
         pack();
         // The dialog is modal, so for a modal dialog this call blocks the calling thread until
         // the dialog is closed again.
         setVisible(true);
      }
   }


   // Variables declaration - do not modify//GEN-BEGIN:variables
   private javax.swing.JPanel appInfoPanel;
   private javax.swing.JTextPane editionVersion;
   /**
    * Plain text area so a long module list can wrap by word inside the grid cell.
    */
   private javax.swing.JTextArea featureModulesValue;
   private javax.swing.JPanel jPanel1;
   private javax.swing.JPanel jPanel2;
   private javax.swing.JPanel jPanel3;
   private javax.swing.JPanel jPanel4;
   private javax.swing.JPanel jPanel5;
   private javax.swing.JPanel jPanel6;
   private javax.swing.JLabel lblCopyrightText;
   private javax.swing.JLabel lblFeatureModules;
   private javax.swing.JLabel lblIcon;
   private javax.swing.JLabel lblJavaVersion;
   private javax.swing.JLabel lblJavaVersionValue;
   private javax.swing.JLabel lblJideCopyrightText;
   private javax.swing.JLabel lblJideIcon;
   private javax.swing.JLabel lblLicenseExpires;
   private javax.swing.JLabel lblLicenseIssuedDate;
   private javax.swing.JLabel lblLicenseNumber;
   private javax.swing.JLabel lblLicenseType;
   private javax.swing.JLabel lblMaxHistoricalDays;
   private javax.swing.JLabel lblMaxHistoricalDaysValue;
   private javax.swing.JLabel lblNumDevices;
   private javax.swing.JLabel lblNumDevicesValue;
   private javax.swing.JLabel lblNumberOfDevices;
   private javax.swing.JLabel lblSupportExpires;
   private javax.swing.JLabel licenseAgreementLink;
   private javax.swing.JLabel licenseExpiresValue;
   private javax.swing.JLabel licenseIssuedDateValue;
   /**
    * A text pane rather than a label because it renders an HTML table with a clickable Copy link.
    */
   private javax.swing.JTextPane licenseNumberValue;
   private javax.swing.JLabel licenseTypeValue;
   private javax.swing.JLabel numberOfDevicesValue;
   private javax.swing.JButton okButton;
   private javax.swing.JLabel productName;
   /**
    * Empty label that reserves vertical space under the last license row.
    */
   private javax.swing.JLabel spacer;
   private javax.swing.JLabel supportExpiresDateValue;
   private javax.swing.JTextArea warningText;
   // End of variables declaration//GEN-END:variables

   private void initComponents() {
      // Creates every widget, sets placeholder texts and fonts, and places everything on nested
      // GridBag panels. Content pane rows: header at 0, application info next, license details at
      // 2, footer at 3, warning at 4 and buttons at 5. Most placeholder texts and fonts are
      // overwritten by initTextLabels.
      jPanel1 = new JPanel();
      lblIcon = new JLabel();
      productName = new JLabel();
      editionVersion = new JTextPane();
      licenseAgreementLink = new JLabel();
      appInfoPanel = new JPanel();
      lblJavaVersionValue = new JLabel();
      lblNumDevicesValue = new JLabel();
      lblJavaVersion = new JLabel();
      lblNumDevices = new JLabel();
      jPanel2 = new JPanel();
      lblLicenseNumber = new JLabel();
      licenseNumberValue = new JTextPane();
      lblLicenseType = new JLabel();
      licenseTypeValue = new JLabel();
      lblNumberOfDevices = new JLabel();
      numberOfDevicesValue = new JLabel();
      licenseIssuedDateValue = new JLabel();
      lblSupportExpires = new JLabel();
      supportExpiresDateValue = new JLabel();
      lblFeatureModules = new JLabel();
      featureModulesValue = new JTextArea();
      lblMaxHistoricalDays = new JLabel();
      lblMaxHistoricalDaysValue = new JLabel();
      lblLicenseExpires = new JLabel();
      lblLicenseIssuedDate = new JLabel();
      licenseExpiresValue = new JLabel();
      spacer = new JLabel();
      jPanel5 = new JPanel();
      lblJideIcon = new JLabel();
      jPanel6 = new JPanel();
      lblCopyrightText = new JLabel();
      lblJideCopyrightText = new JLabel();
      jPanel3 = new JPanel();
      warningText = new JTextArea();
      jPanel4 = new JPanel();
      okButton = new JButton();

      // Closing from the title bar disposes the dialog, the same as the OK button.
      setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
      setTitle("About");
      // These bounds and the minimum size are starting values. The later pack calls set the real
      // size, and Window.pack never goes below the 500 x 300 minimum set here.
      setBounds(new Rectangle(0, 0, 480, 300));
      setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      setLocationByPlatform(true);
      setMinimumSize(new Dimension(500, 300));
      // This runs after the super constructor, so the dialog is modal whatever modal flag was
      // passed in.
      setModal(true);
      setName("aboutDialog");
      setResizable(false);
      getContentPane().setLayout(new GridBagLayout());

      jPanel1.setForeground(getForeground());
      jPanel1.setMinimumSize(new Dimension(510, 40));
      jPanel1.setRequestFocusEnabled(false);
      jPanel1.setLayout(new GridBagLayout());

      lblIcon.setHorizontalAlignment(SwingConstants.CENTER);
      // Placeholder icon; initIcons replaces it with the 64-pixel image.
      lblIcon.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png"));
      GridBagConstraints gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 0;
      // Spanning two rows puts the icon beside both the product name and the version line.
      gridBagConstraints.gridheight = 2;
      gridBagConstraints.insets = new Insets(0, 0, 0, 2);
      jPanel1.add(lblIcon, gridBagConstraints);

      productName.setFont(new Font("Tahoma",Font.BOLD,14));
      productName.setText("LiveNX");
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.anchor = GridBagConstraints.SOUTH;
      gridBagConstraints.weightx = 1.1;
      gridBagConstraints.weighty = 1.1;
      // REMAINDER makes the name fill the rest of row 0, so the version pane below gets the full
      // width for its right-aligned Copy link.
      gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
      gridBagConstraints.fill = GridBagConstraints.BOTH;
      gridBagConstraints.insets = new Insets(4, 6, 2, 6);
      jPanel1.add(productName, gridBagConstraints);

      editionVersion.setBackground(jPanel1.getBackground());
      // Placeholder only; initTextLabels sets the real HTML text.
      editionVersion.setText("Consultant Edition, Version 1.7");
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 1;
      gridBagConstraints.anchor = GridBagConstraints.NORTH;
      gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.insets = new Insets(0, 6, 10, 6);
      jPanel1.add(editionVersion, gridBagConstraints);

      // Header panel goes in row 0 of the content pane and stretches horizontally with the dialog.
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
      gridBagConstraints.fill = GridBagConstraints.BOTH;
      gridBagConstraints.anchor = GridBagConstraints.NORTH;
      gridBagConstraints.weightx = 1.0;
      gridBagConstraints.insets = new Insets(8, 8, 6, 8);
      getContentPane().add(jPanel1, gridBagConstraints);

      // An etched frame with inner padding of 12 pixels at the top, 4 at the sides and 8 at the
      // bottom around the Java and device rows.
      appInfoPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createEtchedBorder(),
            BorderFactory.createEmptyBorder(12,4,8,4)
      ));
      appInfoPanel.setLayout(new GridBagLayout());

      // Placeholder; initTextLabels replaces it with values from the running JVM.
      lblJavaVersionValue.setText("Java 1.7.0_45 (Java HotSpot(TM) 64-Bit Server VM, 24.45-b08)");
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.anchor = GridBagConstraints.LINE_START;
      gridBagConstraints.weightx = 1.0;
      gridBagConstraints.insets = new Insets(0, 4, 4, 16);
      appInfoPanel.add(lblJavaVersionValue, gridBagConstraints);

      lblNumDevicesValue.setText("100");
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 1;
      gridBagConstraints.anchor = GridBagConstraints.LINE_START;
      gridBagConstraints.weightx = 1.0;
      gridBagConstraints.insets = new Insets(0, 4, 4, 16);
      appInfoPanel.add(lblNumDevicesValue, gridBagConstraints);

      // Both captions get 11-point Tahoma in initTextLabels, overriding this font.
      lblJavaVersion.setFont(new Font("sansserif",Font.BOLD,12));
      lblJavaVersion.setText("Java Version:");
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.anchor = GridBagConstraints.LINE_END;
      gridBagConstraints.weightx = 1.0;
      gridBagConstraints.insets = new Insets(0, 16, 4, 0);
      appInfoPanel.add(lblJavaVersion, gridBagConstraints);

      lblNumDevices.setFont(new Font("sansserif",Font.BOLD,12));
      lblNumDevices.setText("Devices Added:");
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 1;
      gridBagConstraints.anchor = GridBagConstraints.LINE_END;
      gridBagConstraints.weightx = 1.0;
      gridBagConstraints.insets = new Insets(0, 16, 4, 0);
      appInfoPanel.add(lblNumDevices, gridBagConstraints);

      // No gridx or gridy is set, so relative placement puts this panel after the header, filling
      // the full row width.
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.insets = new Insets(0, 8, 4, 8);
      getContentPane().add(appInfoPanel, gridBagConstraints);

      jPanel2.setBorder(BorderFactory.createEtchedBorder());
      jPanel2.setFocusable(false);
      jPanel2.setRequestFocusEnabled(false);
      jPanel2.setLayout(new GridBagLayout());

      lblLicenseNumber.setFont(new Font("Tahoma",Font.BOLD,11));
      lblLicenseNumber.setHorizontalAlignment(SwingConstants.RIGHT);
      lblLicenseNumber.setText("License Number:");
      lblLicenseNumber.setFocusable(false);
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 0;
      // RELATIVE makes the caption end just before the last column, leaving the value cell to take
      // the remainder of the row.
      gridBagConstraints.gridwidth = GridBagConstraints.RELATIVE;
      gridBagConstraints.anchor = GridBagConstraints.SOUTHEAST;
      gridBagConstraints.insets = new Insets(16, 16, 3, 2);
      jPanel2.add(lblLicenseNumber, gridBagConstraints);

      licenseNumberValue.setEditable(false);
      licenseNumberValue.setBackground(jPanel2.getBackground());
      licenseNumberValue.setContentType("text/html");
      licenseNumberValue.setForeground(jPanel2.getForeground());
      // Design-time HTML with a link-less anchor. initTextLabels always overwrites it.
      licenseNumberValue.setText("<html>\r\n  <head>\r\n\r  </head>\r\n  <body>\r\n    <table width=\"100%\" cellpadding=0 cellspacing=0>\n      \r<tr>\n         <td align=\"left\">License Number Value</td>\n         <td align=\"right\"><a>Copy</a></td>\n      </tr>\n    </table>\r\n  </body>\r\n</html>\r\n");
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
      gridBagConstraints.weightx = 1.0;
      gridBagConstraints.insets = new Insets(16, 4, 3, 16);
      // These constraints are read back later by initTextLabels through getConstraints when the
      // pane is re-added.
      jPanel2.add(licenseNumberValue, gridBagConstraints);

      lblLicenseType.setFont(new Font("Tahoma",Font.BOLD,11));
      lblLicenseType.setHorizontalAlignment(SwingConstants.RIGHT);
      lblLicenseType.setText("License Type:");
      lblLicenseType.setFocusable(false);
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 1;
      gridBagConstraints.gridwidth = GridBagConstraints.RELATIVE;
      gridBagConstraints.anchor = GridBagConstraints.EAST;
      gridBagConstraints.insets = new Insets(2, 16, 2, 2);
      jPanel2.add(lblLicenseType, gridBagConstraints);

      licenseTypeValue.setText("License Type Value");
      licenseTypeValue.setFocusable(false);
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 1;
      gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.anchor = GridBagConstraints.WEST;
      gridBagConstraints.weightx = 1.0;
      gridBagConstraints.insets = new Insets(2, 4, 2, 16);
      jPanel2.add(licenseTypeValue, gridBagConstraints);

      lblNumberOfDevices.setFont(new Font("Tahoma",Font.BOLD,11));
      lblNumberOfDevices.setHorizontalAlignment(SwingConstants.RIGHT);
      lblNumberOfDevices.setText("Maximum Number of Devices:");
      lblNumberOfDevices.setFocusable(false);
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 2;
      gridBagConstraints.gridwidth = GridBagConstraints.RELATIVE;
      gridBagConstraints.anchor = GridBagConstraints.EAST;
      gridBagConstraints.insets = new Insets(2, 16, 2, 2);
      jPanel2.add(lblNumberOfDevices, gridBagConstraints);

      numberOfDevicesValue.setText("Maximum Number of Devices Value");
      numberOfDevicesValue.setFocusable(false);
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 2;
      gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.ipadx = 1;
      gridBagConstraints.ipady = 2;
      gridBagConstraints.anchor = GridBagConstraints.WEST;
      gridBagConstraints.weightx = 1.0;
      gridBagConstraints.insets = new Insets(2, 4, 2, 16);
      jPanel2.add(numberOfDevicesValue, gridBagConstraints);

      licenseIssuedDateValue.setText("License Issued Date Value");
      licenseIssuedDateValue.setFocusable(false);
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 1;
      // Row 5 is left empty, so the issue date row follows the technology modules row at 4.
      gridBagConstraints.gridy = 6;
      gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.anchor = GridBagConstraints.WEST;
      gridBagConstraints.insets = new Insets(2, 4, 2, 16);
      jPanel2.add(licenseIssuedDateValue, gridBagConstraints);

      lblSupportExpires.setFont(new Font("Tahoma",Font.BOLD,11));
      lblSupportExpires.setHorizontalAlignment(SwingConstants.RIGHT);
      lblSupportExpires.setText("Maintenance Expires:");
      lblSupportExpires.setFocusable(false);
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      // Row 8 is the maintenance row that the constructor hides for some licenses.
      gridBagConstraints.gridy = 8;
      gridBagConstraints.gridwidth = GridBagConstraints.RELATIVE;
      gridBagConstraints.anchor = GridBagConstraints.EAST;
      gridBagConstraints.insets = new Insets(2, 16, 2, 2);
      jPanel2.add(lblSupportExpires, gridBagConstraints);

      supportExpiresDateValue.setText("Support Expires Date Value");
      supportExpiresDateValue.setFocusable(false);
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 8;
      gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.ipadx = 1;
      gridBagConstraints.ipady = 2;
      gridBagConstraints.anchor = GridBagConstraints.WEST;
      gridBagConstraints.weightx = 1.0;
      gridBagConstraints.insets = new Insets(2, 4, 2, 16);
      jPanel2.add(supportExpiresDateValue, gridBagConstraints);

      lblFeatureModules.setFont(new Font("Tahoma",Font.BOLD,11));
      lblFeatureModules.setText("Technology Modules:");
      lblFeatureModules.setFocusable(false);
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      // NORTHEAST keeps the caption level with the first line when the module list wraps onto
      // several lines.
      gridBagConstraints.gridy = 4;
      gridBagConstraints.gridwidth = GridBagConstraints.RELATIVE;
      gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
      gridBagConstraints.insets = new Insets(2, 16, 2, 2);
      jPanel2.add(lblFeatureModules, gridBagConstraints);

      // Styled to match the panel background and colours so the wrapped list looks like label
      // text.
      featureModulesValue.setEditable(false);
      featureModulesValue.setBackground(jPanel1.getBackground());
      featureModulesValue.setColumns(20);
      featureModulesValue.setFont(licenseNumberValue.getFont());
      featureModulesValue.setForeground(jPanel1.getForeground());
      featureModulesValue.setLineWrap(true);
      featureModulesValue.setRows(1);
      featureModulesValue.setText("Feature Module 1\nFeature Module 2");
      featureModulesValue.setWrapStyleWord(true);
      featureModulesValue.setAlignmentX(0.0F);
      featureModulesValue.setAlignmentY(0.0F);
      featureModulesValue.setBorder(BorderFactory.createEmptyBorder(0,2,0,2));
      featureModulesValue.setFocusable(false);
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 4;
      gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
      gridBagConstraints.insets = new Insets(2, 4, 2, 16);
      jPanel2.add(featureModulesValue, gridBagConstraints);

      lblMaxHistoricalDays.setFont(new Font("Tahoma",Font.BOLD,11));
      lblMaxHistoricalDays.setText("Maximum Historical Data:");
      lblMaxHistoricalDays.setFocusable(false);
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 3;
      gridBagConstraints.anchor = GridBagConstraints.EAST;
      gridBagConstraints.insets = new Insets(2, 16, 2, 2);
      jPanel2.add(lblMaxHistoricalDays, gridBagConstraints);

      lblMaxHistoricalDaysValue.setText("Maximum Historical Days Value");
      lblMaxHistoricalDaysValue.setFocusable(false);
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 3;
      gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.anchor = GridBagConstraints.WEST;
      gridBagConstraints.insets = new Insets(2, 4, 2, 16);
      jPanel2.add(lblMaxHistoricalDaysValue, gridBagConstraints);

      lblLicenseExpires.setFont(new Font("Tahoma",Font.BOLD,11));
      lblLicenseExpires.setText("License Expires:");
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 7;
      gridBagConstraints.anchor = GridBagConstraints.EAST;
      gridBagConstraints.insets = new Insets(2, 16, 2, 2);
      jPanel2.add(lblLicenseExpires, gridBagConstraints);

      lblLicenseIssuedDate.setFont(new Font("Tahoma",Font.BOLD,11));
      lblLicenseIssuedDate.setText("License Issued Date:");
      lblLicenseIssuedDate.setFocusable(false);
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 6;
      gridBagConstraints.anchor = GridBagConstraints.EAST;
      gridBagConstraints.insets = new Insets(2, 16, 2, 2);
      jPanel2.add(lblLicenseIssuedDate, gridBagConstraints);

      licenseExpiresValue.setText("License Expires Date Value");
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 7;
      gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.anchor = GridBagConstraints.WEST;
      gridBagConstraints.insets = new Insets(2, 4, 2, 16);
      jPanel2.add(licenseExpiresValue, gridBagConstraints);

      // Spans both columns of row 9 and adds padding below the last license row.
      spacer.setBackground(jPanel2.getBackground());
      spacer.setPreferredSize(new Dimension(14, 12));
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 9;
      gridBagConstraints.gridwidth = 2;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.insets = new Insets(0, 2, 2, 2);
      jPanel2.add(spacer, gridBagConstraints);

      // The license panel is the only content-pane row with vertical weight, so it takes any extra
      // height.
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 2;
      gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
      gridBagConstraints.fill = GridBagConstraints.BOTH;
      gridBagConstraints.weightx = 1.0;
      gridBagConstraints.weighty = 1.0;
      gridBagConstraints.insets = new Insets(0, 8, 0, 8);
      getContentPane().add(jPanel2, gridBagConstraints);

      jPanel5.setLayout(new GridBagLayout());

      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.anchor = GridBagConstraints.EAST;
      gridBagConstraints.insets = new Insets(6, 8, 6, 6);
      jPanel5.add(lblJideIcon, gridBagConstraints);

      jPanel6.setLayout(new GridLayout(2, 1));

      lblCopyrightText.setForeground(jPanel1.getForeground());
      lblCopyrightText.setText("Copyright \u00a9 2008-2020 LiveAction, Inc., All Rights Reserved");
      lblCopyrightText.setFocusable(false);
      jPanel6.add(lblCopyrightText);

      lblJideCopyrightText.setForeground(jPanel1.getForeground());
      lblJideCopyrightText.setText("Portions \u00a9 2002-2016 JIDE Software, Inc, All Rights Reserved");
      jPanel6.add(lblJideCopyrightText);

      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
      gridBagConstraints.anchor = GridBagConstraints.WEST;
      gridBagConstraints.insets = new Insets(6, 0, 6, 6);
      jPanel5.add(jPanel6, gridBagConstraints);

      // Footer sits in content-pane row 3, between the license panel and the warning text.
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 3;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.weightx = 1.0;
      gridBagConstraints.insets = new Insets(0, 8, 0, 8);
      getContentPane().add(jPanel5, gridBagConstraints);

      jPanel3.setBorder(BorderFactory.createEtchedBorder());
      jPanel3.setLayout(new GridBagLayout());

      // Read-only area with word wrap, so the long notice breaks into lines that fit the dialog
      // width.
      warningText.setEditable(false);
      warningText.setBackground(jPanel1.getBackground());
      warningText.setColumns(20);
      warningText.setFont(new Font("Tahoma",Font.PLAIN,9));
      warningText.setForeground(jPanel1.getForeground());
      warningText.setLineWrap(true);
      warningText.setRows(1);
      warningText.setText("Warning: this computer program is protected by copyright law and international treaties. Unauthorized reproduction or distribution of this program or any portion of it may result in severe civil and criminal penalties, and will be prosecuted to the maximum extent possible under the law.");
      warningText.setToolTipText("");
      warningText.setWrapStyleWord(true);
      warningText.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
      warningText.setFocusable(false);
      warningText.setMargin(new Insets(3, 3, 3, 3));
      // No fixed preferred size, so the area's height follows its wrapped text when the dialog is
      // packed.
      warningText.setPreferredSize(null);
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.fill = GridBagConstraints.BOTH;
      gridBagConstraints.weightx = 1.0;
      gridBagConstraints.weighty = 1.0;
      jPanel3.add(warningText, gridBagConstraints);
      // Screen readers get the full notice as the accessible description.
      warningText.getAccessibleContext().setAccessibleDescription(warningText.getText());

      // Warning panel goes in row 4, above the button row.
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 4;
      gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
      gridBagConstraints.fill = GridBagConstraints.BOTH;
      gridBagConstraints.weightx = 1.0;
      gridBagConstraints.insets = new Insets(0, 8, 0, 8);
      getContentPane().add(jPanel3, gridBagConstraints);

      // Centers the single OK button with 8-pixel gaps.
      jPanel4.setLayout(new FlowLayout(FlowLayout.CENTER, 8, 8));

      okButton.setText("OK");
      okButton.setFocusCycleRoot(true);
      okButton.setHideActionText(true);
      okButton.setMaximumSize(null);
      okButton.setMinimumSize(null);
      // Fixed preferred size keeps the button the same size regardless of label or font.
      okButton.setPreferredSize(new Dimension(75, 23));
      // Releasing the mouse on OK disposes the dialog. The click handler forwards to the same
      // code.
      okButton.addMouseListener(new MouseAdapter() {
        public void mouseClicked(MouseEvent evt) {
          okButtonMouseClicked(evt);
        }
        public void mouseReleased(MouseEvent evt) {
          okButtonMouseReleased(evt);
        }
      });
      // Enter pressed while OK has keyboard focus also disposes the dialog.
      okButton.addKeyListener(new KeyAdapter() {
        public void keyPressed(KeyEvent evt) {
          okButtonKeyPressed(evt);
        }
        public void keyReleased(KeyEvent evt) {
          okButtonKeyReleased(evt);
        }
      });
      jPanel4.add(okButton);

      // Button row goes last, in row 5.
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 5;
      gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.anchor = GridBagConstraints.SOUTH;
      gridBagConstraints.weightx = 1.0;
      gridBagConstraints.insets = new Insets(0, 8, 0, 8);
      getContentPane().add(jPanel4, gridBagConstraints);

      // Temporary size and screen centering. The constructor's pack and center calls replace both.
      setSize(new Dimension(574, 540));
      setLocationRelativeTo(null);
   }

  /**
   * A click follows a release, so this forwards to the release handler and both close the dialog
   * the same way.
   */
  private void okButtonMouseClicked(MouseEvent evt) {//GEN-FIRST:event_okButtonMouseClicked
     okButtonMouseReleased(evt);
  }//GEN-LAST:event_okButtonMouseClicked

  /**
   * Closes and releases the dialog's window resources.
   */
  private void okButtonMouseReleased(MouseEvent evt) {//GEN-FIRST:event_okButtonMouseReleased
      dispose();
  }//GEN-LAST:event_okButtonMouseReleased

  /**
   * Hover effect: underlines the text and shows a hand cursor so the label reads as a link.
   */
  private void licenseAgreementLinkMouseEntered(MouseEvent evt) {//GEN-FIRST:event_licenseAgreementLinkMouseEntered
      licenseAgreementLink.setText("<html><u>View License Agreement...</u></html>");
      licenseAgreementLink.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
  }//GEN-LAST:event_licenseAgreementLinkMouseEntered

  /**
   * Restores the plain text and the default cursor when the pointer leaves.
   */
  private void licenseAgreementLinkMouseExited(MouseEvent evt) {//GEN-FIRST:event_licenseAgreementLinkMouseExited
      licenseAgreementLink.setText("<html>View License Agreement...</html>");
      licenseAgreementLink.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
  }//GEN-LAST:event_licenseAgreementLinkMouseExited

  /**
   * Opens the license agreement for the current license, or the STANDARD agreement when there are
   * no license properties.
   */
  private void licenseAgreementLinkMouseReleased(MouseEvent evt) {//GEN-FIRST:event_licenseAgreementLinkMouseReleased
      // Pop up end user licence agreement
      EulaDialog dialog = new EulaDialog(this, licenseMiscProperties != null ?  licenseMiscProperties.getEula() : Eula.STANDARD, false);
      UiUtils.centerWindow(dialog);
      dialog.setVisible(true);
  }//GEN-LAST:event_licenseAgreementLinkMouseReleased

  /**
   * Forwards a click to the release handler, so both open the same agreement dialog.
   */
  private void licenseAgreementLinkMouseClicked(MouseEvent evt) {//GEN-FIRST:event_licenseAgreementLinkMouseClicked
    licenseAgreementLinkMouseReleased(evt);
  }//GEN-LAST:event_licenseAgreementLinkMouseClicked

  private void okButtonKeyReleased(KeyEvent evt) {//GEN-FIRST:event_okButtonKeyReleased

  }//GEN-LAST:event_okButtonKeyReleased

  /**
   * Only VK_ENTER closes the dialog here. Every other key is ignored.
   */
  private void okButtonKeyPressed(KeyEvent evt) {//GEN-FIRST:event_okButtonKeyPressed
     if (evt.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER) {
        dispose();
     }
  }//GEN-LAST:event_okButtonKeyPressed

}
