package com.melritix.lanet.server.management.license.jprotection;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.license.LicenseCheckEvent;
import com.melritix.lanet.commons.core.license.LicenseCheckListener;
import com.melritix.lanet.commons.core.license.LicenseCheckResult;
import com.melritix.lanet.commons.core.license.LicenseConstants;
import com.melritix.lanet.commons.core.license.LicenseEdition;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.license.LicenseMiscProperties;
import com.melritix.lanet.commons.core.license.LicenseState;
import com.melritix.lanet.commons.core.license.LicenseStateFailureCause;
import com.melritix.lanet.commons.core.license.LicenseStateOkWarning;
import com.melritix.lanet.commons.core.license.LicenseStrings;
import com.melritix.lanet.commons.core.license.LicenseTechnologyModule;
import com.melritix.lanet.commons.core.license.LicenseType;
import com.melritix.lanet.commons.core.license.LicenseUtils;
import com.melritix.lanet.commons.core.license.LiveUxLicenseFeatures;
import com.melritix.lanet.commons.core.license.LiveUxLicenseProperties;
import com.melritix.lanet.commons.core.license.jprotection.JProtectionStateProperty;
import com.melritix.lanet.commons.core.license.jprotection.LicenseDeactivationReactivationInfo;
import com.melritix.lanet.server.core.license.jprotection.ProtectionSupportUtils;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * LicenseCheckListener implementation that renders license states and its 
 * properties using HTML and a JTextPane.
 * <p>
 * This class is not fully thread-safe. The isLicenseUpgraded and 
 * setLicenseUpgraded methods use a volatile field and are thus thread-safe but the
 * overall licenseCheckEvent() handler logic is not thread-safe. As such,
 * this listener is designed to be invoked from a single thread.
 */
public class HtmlStatusLicenseCheckListener 
  implements LicenseCheckListener<JProtectionStateProperty> {
  private static final Logger LOGGER = 
    LogManager.getLogger();
  
  /** 
   * The target UI component to render the license state.
  */
  private final JTextPane textPane;
  
  /** 
   * Indicates if this listener and thus the UI component's text has been 
   * upgraded to have a possible new HTML license message. The value for 
   * this variable is not for the stated license state per se--a value of true 
   * states that the GUI has been upgraded such that a possible new HTML 
   * license message should be displayed unless one is currently being 
   * displayed. A value of false indicates that the GUI's contents have 
   * been updated to the current stated license state. 
  */
  private volatile boolean licenseUpgraded = false;
  
  /**
   * Creates a new HtmlStatusLicenseCheckListener listener instance with the 
   * given target UI component to render the license state.
   * 
   * @param textPane the target UI component to render the license state
   */
  public HtmlStatusLicenseCheckListener(JTextPane textPane) {
    ValidationUtils.checkNull(textPane);
    
    this.textPane = textPane;
    // The pane is read-only, because it only displays generated license text.
    this.textPane.setEditable(false);
    // Makes the pane apply its own font and colors to HTML content; the body style then sets the
    // font family and size.
    this.textPane.putClientProperty(
      "JEditorPane.honorDisplayProperties", 
      Boolean.TRUE);
  }
  
  /**
   * Returns true if this UI component has been upgraded to have a possible 
   * new HTML license message. The returned value is not for the stated 
   * license state per se. A value of true states that the UI component's 
   * text has been upgraded such that a possible new HTML license message 
   * should be displayed unless one is currently being displayed. A value of 
   * false indicates that the UI component's text has the current 
   * license-state specific HTML message.
   * 
   * @return true if this UI component has been upgraded to have a possible 
   *         new HTML license message, else false if this UI component's 
   *         text has the current license-state specific HTML message
   */
  public boolean isLicenseUpgraded() {
    return (licenseUpgraded);
  }
  
  /**
   * Sets whether or not this UI component has been upgraded to have a 
   * possible new HTML license message. The given value is not for the stated 
   * license state per se. A value of true states that the UI component has 
   * been upgraded such that a possible new HTML license message should be 
   * displayed unless one is currently being displayed. A value of false 
   * indicates that the UI component's contents should contain the 
   * license-state specific HTML message.
   * 
   * @param value true if this UI component has been upgraded to have a 
   *              possible new HTML license message, else false if this UI 
   *              component's text has the current license-state specific 
   *              HTML message
   */
  public void setLicenseUpgraded(boolean value) {
    // Written through a volatile field so a change made on another thread is seen by the next
    // license check event.
    licenseUpgraded = value;
  }
  
  @Override
  public void licenseCheckEvent(
    LicenseCheckEvent<JProtectionStateProperty> licenseCheckEvent) {
    licenseCheckEvent.getSource();
    final LicenseCheckResult<JProtectionStateProperty> licenseCheckResult = 
      licenseCheckEvent.getLicenseCheckResult();
      
    // Initialize the text pane
    textPane.setText(null);
      
    final StringBuilder text = new StringBuilder();
    
    Map<JProtectionStateProperty, Object> stateProperties = 
      licenseCheckResult.getStateProperties();
    
    // HTML header and style
    text.append("<html><head><style type='text/css'>")
      .append("body {font-family: sans-serif; font-size: 12pt}")
      .append("</style></head>");
    
    // Without license features, neither the detail block nor the LiveUX section is written, only
    // the status table.
    if (licenseCheckResult.getLicenseFeatures() != null) {
      LicenseFeatures licenseFeatures = licenseCheckResult.getLicenseFeatures();
      LicenseMiscProperties licenseMiscProperties = 
        licenseCheckResult.getLicenseMiscProperties();
    
      // A license of type NONE skips the whole detail block. The LiveUX section and the status
      // table are still rendered.
      if (licenseMiscProperties.getLicenseType() != LicenseType.NONE) {
        // Retrieve external product name 
        String product = (String)licenseCheckResult.getStateProperties().
          get(JProtectionStateProperty.LICENSE_PRODUCT);
        // A missing or empty product name falls back to "Unknown Product" so the heading is never
        // blank.
        if (product == null || "".equals(product)) {
          // Default the product name
          product = "Unknown Product";
        }
        text.append("<h2><b>")
          .append(product)
          .append(" ")
          .append(licenseMiscProperties.getEdition().getDisplayName())
          .append(" License</b></h2>");
        
        // Retrieve the license version for the compatible product versions
        int licenseVersion = licenseCheckResult.getLicenseMiscProperties().
          getLicenseVersion();

        // Retrieve the host product product version from the embedded property    
        String hostProductVersion = (String)licenseCheckResult.getStateProperties().
          get(JProtectionStateProperty.EMBEDDED_LICENSE_MAJOR_VERSION);
    
        // Compatible product versions
        String compatibleProductVersions = null;
            
        // For license versions above 14, the compatible version is the host major version plus
        // ".x". For example, host version "12" gives "12.x". Lower versions are resolved through
        // LicenseUtils, or shown as "Unknown" when the host version is absent.
        if (licenseVersion > 14) {
          // Use host app's product version if the license version > 14      
          compatibleProductVersions = hostProductVersion + ".x";
        }
        else if (hostProductVersion != null){
          // Determine the compatible product versions based on the license
          // embedded version key
          compatibleProductVersions = 
            LicenseUtils.getLicenseVersionCompatibleProductVersions(
              licenseMiscProperties.getLicenseFrameworkType(), 
              licenseVersion, 
              hostProductVersion,
              licenseMiscProperties.getLicenseType());
        } else {
          compatibleProductVersions = "Unknown";
        }
        
        List<String> currentProductCompatibleVersions = null;
        // For license versions > 14 the versions are based on the host
        // product major version
        if (licenseVersion > 14) {
          // An empty list, like a null map entry, makes the label singular ("Compatible
          // Version:"). Only a list with two or more entries gives "Versions".
          currentProductCompatibleVersions = Collections.emptyList();
        } else {
          currentProductCompatibleVersions = (List<String>)
              LicenseConstants.LICENSE_PRODUCT_VERSION_MAP
              .get(licenseMiscProperties.getLicenseVersion());
        }
                
        // The colon and the closing bold tag are written in both arms, so the label markup stays
        // balanced whatever the list holds.
        text.append("<b>Compatible Version")
          .append(
            currentProductCompatibleVersions != null? 
              (currentProductCompatibleVersions.size() > 1? "s" : "") +":</b> " :
              ":</b> "
          )
          .append(compatibleProductVersions)
          .append("<br/>");
        
        String licnum = (String)stateProperties.get(
          JProtectionStateProperty.LICENSE_NUMBER);
        // A missing or empty license number shows "Unknown".
        if (licnum == null || "".equals(licnum)) {
          // Default the license number
          licnum = "Unknown";
        }
        // Key's Number         
        text.append("<b>License Number:</b> ").append(licnum).append("<br/>");
        
        // License Type
        LicenseType licenseType = LicenseUtils
            .getAdjustedLicenseType(licenseMiscProperties);
        
        text.append("<b>License Type:</b> ")
          .append(licenseType.getDisplayName())
          .append("<br/>");
        
        // Maximum Number of Devices
        text.append("<b>Maximum Number of Devices:</b> ")
          .append(
            licenseFeatures.getMaxNumberOfDevices() == 10000000? 
              "Unlimited" : licenseFeatures.getMaxNumberOfDevices())
          .append("<br/>");
        
        // Algorithm to determine Max historical days
        text.append("<b>Maximum Historical Data:</b> ");
        Long databasePurgeAge = licenseFeatures.getDatabasePurgeAge();
        if (databasePurgeAge != null && databasePurgeAge > 0) {
          // The purge age is in milliseconds and is divided by 86400000 ms per day, with the
          // remainder dropped. For example, 7776000000 gives 90 days, and 129600000 (1.5 days)
          // gives "1 day". A null, zero or negative age shows "No limit".
          int maxHistoricalAgeInDays = (int)
            (licenseFeatures.getDatabasePurgeAge() / 86400000L);
          text.append(maxHistoricalAgeInDays)
            .append(maxHistoricalAgeInDays == 1? " day" : " days");
        }
        else {
          text.append("No limit");
        }
        text.append("<br/>");
        
        // Get Technology Modules
        text.append("<b>Technology Modules:</b> ");
              
        List<LicenseTechnologyModule> techList = 
          LicenseUtils.getTechnologyModulesList(licenseFeatures);
              
        if (techList.size() > 0) {
          // Modules are joined with ", " and no trailing separator. An empty list shows the NONE
          // module's display name instead.
          for (int i = 0; i < techList.size(); i++) {
            text.append(techList.get(i).getDisplayName());
            if (i < techList.size() - 1) {
              text.append(", ");
            }
          }
        } else {
          text.append(LicenseTechnologyModule.NONE.getDisplayName());
        }
        text.append("<br/>");
        
        // License Issue Date
        text.append("<b>License Issue Date:</b> ");
        // The value stored under the issue date key must be a Date. A missing key shows "Unknown".
        if (stateProperties.containsKey(
              JProtectionStateProperty.LICENSE_ISSUE_DATE)) {          
          Date licenseIssueDate = (Date)stateProperties
            .get(JProtectionStateProperty.LICENSE_ISSUE_DATE);
    
          text.append(
            LicenseUtils.getFormattedLicenseDate(licenseIssueDate.getTime()));
        }
        else {
          text.append("Unknown");
        }
        text.append("<br/>");
        
        // License Expiration Date
        if (stateProperties
              .containsKey(JProtectionStateProperty.LICENSE_EXPIRATION_DATE)) {
          // The expiration line turns red while the remaining-days property is present or once the
          // time-expired failure is reported.
          boolean isExpired = 
            (licenseCheckResult.getStateProperties().
              containsKey(JProtectionStateProperty.REMAINING_DAYS)) || 
            (licenseCheckResult.getLicenseFailureCauses().
              contains(LicenseStateFailureCause.LICENSE_TIME_EXPIRED));
          Date expirationDate = (Date)stateProperties
            .get(JProtectionStateProperty.LICENSE_EXPIRATION_DATE);
        
          // Display License expiration warning text in red
          if (isExpired) {
            text.append("<font color=red>");
          }
            
          text.append("<b>License Expires:</b> ")
            .append(
              LicenseUtils.getFormattedLicenseDate(expirationDate.getTime()));
          
          if (isExpired) {  
            text.append("</font>");
          }
            
          text.append("<br/>");
        }
        
        // Maintenance expiration date
        if ((licenseMiscProperties.getLicenseType() == LicenseType.PERMANENT) &&
            (licenseMiscProperties.getEdition() != LicenseEdition.DEVELOPER) &&
            (stateProperties.containsKey(
              JProtectionStateProperty.LICENSE_MAINTENANCE_EXPIRATION_DATE))) {
          Date expirationDate = (Date)stateProperties
            .get(JProtectionStateProperty.LICENSE_MAINTENANCE_EXPIRATION_DATE);
          Calendar todayNorm = new GregorianCalendar();
          todayNorm = ProtectionSupportUtils.normalizeCalendar((Calendar)todayNorm);
        
          // Red when a maintenance warning or expiry property is set, or when the date is before
          // today's calendar as returned by normalizeCalendar.
          boolean isExpired = 
            licenseCheckResult.getStateProperties().containsKey(
              JProtectionStateProperty.REMAINING_MAINTENANCE_DAYS) ||
            licenseCheckResult.getStateProperties().containsKey(
              JProtectionStateProperty.LICENSE_MAINTENANCE_EXPIRED) ||
            (expirationDate.before(todayNorm.getTime()));
            
          // Display license maintenance expiration warning text in red
          if (isExpired) { 
            text.append("<font color=red>");
          }
            
          text.append("<b>Maintenance Expires:</b> ")
            .append(
              LicenseUtils.getFormattedLicenseDate(expirationDate.getTime()));
            
          if (isExpired) {
            text.append("</font>");
          }
            
          text.append("<br/>");
        }
        
        // The blank line ends the license detail block before the LiveUX section or the status
        // table.
        text.append("<br/>");
      }
      
      // LiveUX License
      LiveUxLicenseProperties uxLicenseProperties = 
        licenseCheckResult.getUxLicenseProperties();
      // The LiveUX properties are dereferenced without a null check whenever license features
      // exist.
      if (uxLicenseProperties.isSupported()) {
        String type = LicenseUtils.getLiveUxLicenseTypeString(uxLicenseProperties);
        text.append("<b>LiveUX License Type:</b> ")
          .append(type);
        
        if (uxLicenseProperties.hasFeatures()) {
          LiveUxLicenseFeatures uxFeatures = uxLicenseProperties.getFeatures();
          
          text.append("<br/><b>Maximum Number of Global Agents:</b> ")
            .append(uxFeatures.getMaxGlobalAgents());
          
          text.append("<br/><b>Maximum Number of Private Agents:</b> ")
          .append(uxFeatures.getMaxPrivateAgents());
          
          text.append("<br/><b>Maximum Number of Tests Per Global Agent:</b> ")
          .append(uxFeatures.getMaxTestsPerGlobalAgent());
          
          text.append("<br/><b>Maximum Number of Tests Per Private Agent:</b> ")
          .append(uxFeatures.getMaxTestsPerPrivateAgent());
        }
        
        if (uxLicenseProperties.hasStartDate()) {
          text.append("<br/><b>Start Date:</b> ")
            .append(LicenseUtils
              .getFormattedLicenseDate(uxLicenseProperties.getStartDate().longValue()));
        }
        
        Long expirationWarningStartDate = null;
        // A warning start date exists only when both the warning days and the expiration date are
        // set.
        if (uxLicenseProperties.hasExpirationWarningDays() &&
            uxLicenseProperties.hasExpirationDate()) {
          expirationWarningStartDate = 
            ProtectionSupportUtils.calculateExpirationWarningStartDate(
              uxLicenseProperties.getExpirationWarningDays().intValue(), 
              uxLicenseProperties.getExpirationDate().longValue());
        }
        
        long currentDate = System.currentTimeMillis();
        // Display in warning font if expiration date is past the expiration 
        // warning start date
        boolean isExpired = 
          (expirationWarningStartDate != null && 
            currentDate >= expirationWarningStartDate) ||
          (uxLicenseProperties.hasExpirationDate() &&
            currentDate > uxLicenseProperties.getExpirationDate());
        
        if (uxLicenseProperties.hasExpirationDate()) {  
          // Display LiveUX License expiration warning text in red
          if (isExpired) { 
            // The font opens before the line break so the whole expiration line is colored.
            text.append("<font color=red>");
          }
          
          text.append("<br/><b>Expiration Date:</b> ");
          
          text.append(
            LicenseUtils
            .getFormattedLicenseDate(uxLicenseProperties.getExpirationDate().longValue()));
          
          if (isExpired) {
            text.append("</font>");
          }
        } else {
          text.append("<br/><b>Expiration Date:</b> No expiration");
        }
        // The blank line separates the LiveUX block from the status table.
        text.append("<br/><br/>");
      }
    }      
    
    text.append("<table CELLPADDING=\"0\" CELLSPACING=\"0\" BORDER=\"0\">")
      .append("<tr valign=\"top\"><td>");
    
    Set<LicenseStateOkWarning> licenseWarnings = 
      licenseCheckResult.getLicenseOkWarnings();
    Set<LicenseStateFailureCause> licenseFailureCauses = 
      licenseCheckResult.getLicenseFailureCauses();
    
    // Status goes red when the check failed, when an upgraded license is waiting to be applied, or
    // when an OK result carries any warning. The same flag decides whether the font tag opened
    // here is closed after the switch, so it must not be reassigned in between.
    boolean shouldStatusBeRed = !licenseCheckResult.isLicenseOk() || 
      isLicenseUpgraded() || !licenseWarnings.isEmpty();
    if (shouldStatusBeRed) {
      text.append("<font color=red><b>Status:&nbsp;</b></font></td><td>")
        .append("<font color=red>");
    }
    else {
      text.append("<b>Status:&nbsp;</b></td><td>");
    }
    
    switch (licenseCheckResult.getLicenseState()) {
      case NOT_SET: {
        // Should not happen but something has gone awry
        text.append("Unexpected problem when reading license");
      }
        break;
      
      case FAILURE: {
        // First check if there's an OTHER failure cause
        if (licenseFailureCauses.contains(LicenseStateFailureCause.OTHER)) {
          // There are two general OTHER cases we handle here
          if (licenseCheckResult.getStateProperties().
                containsKey(JProtectionStateProperty.INTEGRITY_FAILURE)) {
            text.append("Invalid installation. Please re-install the application.");
          }
          else if (licenseCheckResult.getStateProperties().
                      containsKey(JProtectionStateProperty.NO_MAC_ADDRESS)) {
            text.append("Unable to lock the license to the computer.");
          }
          else {
            // In the future, we can check for more cases here. This is a 
            // catch-all case for unknown failures in the meantime. We should 
            // check license logs.
            text.append("Unknown failure when reading the license.");
          }          
        } else {
          Iterator<LicenseStateFailureCause> iterator = 
            licenseFailureCauses.iterator();
          while (iterator.hasNext()) {
            LicenseStateFailureCause licenseFailureCause = 
              iterator.next();
            if (licenseFailureCause == 
                  LicenseStateFailureCause.LICENSE_DEACTIVATED) {
              // Offline deactivation 
              text.append("The license has been previously deactivated using the ")
                .append("offline method. It can only be re-activated through the ")
                .append("offline method (since the deactivation was not ")
                .append("communicated to the license server) by providing the ")
                .append("information below. Alternatively, another license can be ")
                .append("installed.");
            } else if (licenseFailureCause == 
                         LicenseStateFailureCause.LICENSE_DEACTIVATED_PENDING) {
              // Offline deactivation that has not been committed yet
              text.append("The successfully deactivated license will be deleted ")  
                .append("when the service is restarted.");
            } else if (licenseFailureCause == 
                     LicenseStateFailureCause.NEEDS_ACTIVATION) {
              // Needs activation
              text.append("The license needs to be activated.");
            } else if ((licenseFailureCause == 
                         LicenseStateFailureCause.LICENSE_NOT_YET_VALID ||
                       licenseCheckResult.getStateProperties().
                          containsKey(JProtectionStateProperty.
                            LICENSE_START_DATE_IN_FUTURE)) &&
                       licenseCheckResult.getStateProperties().
                         containsKey(JProtectionStateProperty.
                           LICENSE_ISSUE_DATE)) {
              // License start date in the future or condition is 
              // occurring
              Date startDate = (Date)licenseCheckResult.getStateProperties().
                get(JProtectionStateProperty.LICENSE_ISSUE_DATE);
              
              text.append("The license is only valid starting from ")
                .append(
                  LicenseUtils.getFormattedLicenseDate(startDate.getTime()))
                .append(".");
            } else if (licenseFailureCause == 
                         LicenseStateFailureCause.LICENSE_TIME_EXPIRED ||
                       licenseFailureCause == 
                         LicenseStateFailureCause.LICENSE_USES_EXPIRED) {
              text.append("The license has expired.");
          
              if (licenseCheckResult.getStateProperties().
                    containsKey(JProtectionStateProperty.LICENSE_EXPIRATION_DATE)) {
                // A hard expiration means a temporary evaluation license. It gets the
                // extended-trial message and no date comparison.
                if (licenseCheckResult.getStateProperties().
                      containsKey(
                        JProtectionStateProperty.LICENSE_HARD_EXPIRATION)) {
                  // This is a temporary evaluation license expiration
                  text.append(" This temporary license is no longer valid. Contact ")
                    .append("Example Vendor")
                    .append(" at ")
                    .append("http://www.vendor.example/contact-us")
                    .append(" to obtain an extended trial license.");
                }
                else {
                  Date expirationDate = (Date)licenseCheckResult.getStateProperties().
                    get(JProtectionStateProperty.LICENSE_EXPIRATION_DATE);
                  Calendar todayNorm = new GregorianCalendar();
                  todayNorm = ProtectionSupportUtils.
                    normalizeCalendar((Calendar)todayNorm);
                  
                  // The license is reported expired, yet its date is still after today. This
                  // points to a reused temporary license or a system clock set backwards.
                  if (expirationDate.after(todayNorm.getTime())) {
                    // If the config was successfully accessed for an
                    // expired temporary license, then the condition is 
                    // occurring where the system clock was rolled 
                    // backwards or that trial license had been used 
                    // previously on this system. Alert the user that 
                    // they should contact support.
                    text.append(" Since the expiration date is after today's date, ")
                      .append("this implies that another temporary license had been ")
                      .append("previously used--only one temporary license can be ")
                      .append("used on a computer regardless of the product version")
                      .append("--or the system clock might have ")
                      .append("been rolled backwards at some point. Contact ")
                      .append("Example Vendor")
                      .append(" at ")
                      .append("http://www.vendor.example/contact-us")
                      .append(" to obtain an extended trial license.");
                  }
                  else if (stateProperties.containsKey(
                             JProtectionStateProperty.LICENSE_ISSUE_DATE)) {
                    Date licenseIssueDate = (Date)stateProperties
                      .get(JProtectionStateProperty.LICENSE_ISSUE_DATE);
                    // An issue date later than the expiration date is treated as another sign of a
                    // reused temporary license. If neither date test holds, only "The license has
                    // expired." is shown.
                    if (licenseIssueDate.after(expirationDate)) {
                      // Another possible case where a temporary 
                      // evaluation license is being re-used
                      text.append(" Since the issue date is after the expiration ")
                        .append("date, this implies that another temporary ")
                        .append("license had been previously used--only one ")
                        .append("temporary license can be used on a computer ")
                        .append("regardless of the product version. Contact ")
                        .append("Example Vendor")
                        .append(" at ")
                        .append("http://www.vendor.example/contact-us")
                        .append(" to obtain an extended trial license.");
                    }
                  }
                }
              }
            } else if (licenseFailureCause == 
                         LicenseStateFailureCause.LICENSE_NOT_PRODUCT_COMPATIBLE) {
              // License successfully accessed but its key is not valid 
              // for the host application's product compatibility 
              text.append("The license is not product compatible with this software.");
            } else if (licenseFailureCause == 
                         LicenseStateFailureCause.LICENSE_NOT_VERSION_COMPATIBLE) {
              // License successfully accessed but its key is not valid
              // for this specific version of the host application
              text.append("The license is not compatible with this version ")
                .append("of the software.");
            } else if (licenseFailureCause == 
                         LicenseStateFailureCause.EULA_NOT_ACCEPTED) {
              // This is not expected to occur with this framework but 
              // is possible in the future or if the license info is 
              // manually created
              text.append("Need license contact information.");
            } else if (licenseFailureCause == 
                         LicenseStateFailureCause.LICENSE_CORRUPTED) {
              // This can occur if the license data bytes were valid
              // but the object format is invalid
              text.append(LicenseStrings.LICENSE_CORRUPT_MSG);
            } else if (licenseFailureCause == 
                         LicenseStateFailureCause.LICENSE_MISSING) {
              // This should occur if the license file is deleted or 
              // if the install is new on the computer or user
              text.append("No license is installed.");
            } else if (licenseFailureCause == 
                         LicenseStateFailureCause.LICENSE_MISCONFIGURATION) {
              text.append(LicenseStrings.LICENSE_MISCONFIGURED_MSG);
            } else if (licenseFailureCause != LicenseStateFailureCause.OTHER) {
              // Catch all for new failure reason introduced
              try {
                // Thrown and caught at once so the log entry carries a stack trace. The remaining
                // causes are still rendered.
                throw new IllegalArgumentException("License failure cause type " + 
                  licenseFailureCause+
                  " is not currently supported");
              } catch (IllegalArgumentException iae) {
                LOGGER.error("", iae);
              }
            } 
              
            // In this branch OTHER is never in the set, so this only places a blank line between
            // consecutive cause messages and none after the last one.
            if (licenseFailureCause != LicenseStateFailureCause.OTHER && 
                  iterator.hasNext()) { 
              text.append("<br/><br/>");
            }
          }
        }
      }
        break;
          
      case OK: {
        // Only an OK result with no warnings shows the plain OK message.
        if (licenseWarnings.isEmpty()) {
          text.append("License OK.");
        }
        else {
          Iterator<LicenseStateOkWarning> it = licenseWarnings.iterator();
          while(it.hasNext()) {
            LicenseStateOkWarning licenseWarning = it.next();
                
            // Handle default UI cases
            if (licenseWarning == 
                     LicenseStateOkWarning.WITHIN_ACTIVATION_GRACE_PERIOD) {
              if (licenseCheckResult.getStateProperties().
                   containsKey(
                     JProtectionStateProperty.REMAINING_ACTIVATION_DAYS)) {
                Integer daysLeft = (Integer)licenseCheckResult.
                  getStateProperties().
                    get(JProtectionStateProperty.REMAINING_ACTIVATION_DAYS);
                text.append("The license must be activated within ")
                 .append(daysLeft)
                 .append(daysLeft == 1? " day." : " days.");
              }
              else {
                // An activation grace warning without its day count aborts the whole render by
                // throwing out of the listener. The pane then keeps the empty text set at the
                // start of this method.
                throw new IllegalStateException(
                  "Missing activation grace period remaining property.");
              }
            }
            else if (licenseWarning == 
                       LicenseStateOkWarning.WITHIN_EXPIRATION_WARNING_PERIOD) {
              if (licenseCheckResult.getStateProperties().
                    containsKey(JProtectionStateProperty.REMAINING_DAYS)) {
                Integer daysLeft = (Integer)licenseCheckResult.
                  getStateProperties().
                    get(JProtectionStateProperty.REMAINING_DAYS);
                  
                text.append("The license will expire in ")
                  .append(daysLeft)
                  .append(daysLeft == 1? " day." : " days.");
              }
            }
            else if (licenseWarning == LicenseStateOkWarning.USES_REMAINING) {
              if (licenseCheckResult.getStateProperties().
                    containsKey(JProtectionStateProperty.REMAINING_USES)) {
                Integer usesLeft = (Integer)licenseCheckResult.
                  getStateProperties().
                    get(JProtectionStateProperty.REMAINING_USES);
                  
                text.append("The license will expire after ")
                  .append(usesLeft)
                  .append(usesLeft == 1? " more use." : " more uses.");
              }
            }
            else if (licenseWarning == 
                       LicenseStateOkWarning.
                       WITHIN_MAINTENANCE_EXPIRATION_WARNING_PERIOD) {
              // License maintenance expired warning
              if (licenseCheckResult.getStateProperties().containsKey(
                    JProtectionStateProperty.REMAINING_MAINTENANCE_DAYS)) {
                Integer daysLeft = (Integer)licenseCheckResult.
                  getStateProperties().get(
                    JProtectionStateProperty.REMAINING_MAINTENANCE_DAYS);
                text.append("The maintenance will expire in ")
                  .append(daysLeft)
                  .append(daysLeft == 1? " day." : " days.");
              }   
            }
            else { 
              LOGGER.error("", new IllegalArgumentException(
                "License warning type " + licenseWarning +
                " is not currently supported"));
              // An unsupported warning is logged and adds no text, and the continue also skips the
              // line-break step that follows.
              continue;
            }
                
            if (it.hasNext()) {
              text.append("<br/>");
            }
          }
        }
      }
        break;
        
      default:
        // Only NOT_SET, FAILURE and OK are rendered. Any other state throws before the pane is
        // updated.
        throw new IllegalArgumentException("The " + 
          licenseCheckResult.getLicenseState() + 
          " license state is not currently handled");
    }
    
    // Closes the font tag opened for a red status. Every branch of the switch either appends plain
    // text or throws, so no other tag is left open at this point.
    if (shouldStatusBeRed) {
      text.append("</font>");
    }
    
    // The upgrade note sits inside the status cell, after the status text. A failing candidate
    // license gets an extra sentence warning that it is invalid.
    if (isLicenseUpgraded()) {
      text.append("<br/><br/><font color=red><b>");
      if (licenseCheckResult.getLicenseState() == LicenseState.FAILURE) {
        text.append("This license is invalid and may also have a reduced feature set from the currently applied license. ");
      }
      text.append("Click \"Apply License\" to confirm that you want to switch to this license.");
      text.append("</b></font>");
    }

    text.append("</td></tr></table>");
    
    //Handle offline deactivation/reactivation
    if (stateProperties.containsKey(
          JProtectionStateProperty.LICENSE_PREVIOUSLY_DEACTIVATED)) {
      // When the status above already shows the offline deactivation message, it is not repeated
      // here.
      if (!licenseFailureCauses.contains(
             LicenseStateFailureCause.LICENSE_DEACTIVATED)) {
        text.append("<br/>")
          .append("The license has been previously deactivated using the ")
          .append("offline method. It can only be re-activated through the offline ")
          .append("method (since the deactivation was not communicated to the ")
          .append("license server) by providing the information below. ")
          .append("Alternatively, another license can be installed.")
          .append("<br/>");
      }
      
      // The value stored under this key must be a LicenseDeactivationReactivationInfo. Its
      // presence alone triggers this section.
      LicenseDeactivationReactivationInfo deactivationInfo = 
        (LicenseDeactivationReactivationInfo)stateProperties.
          get(JProtectionStateProperty.LICENSE_PREVIOUSLY_DEACTIVATED);
      
      text.append("<br/>")
        .append("<b>Offline Deactivation Information:</b><br/><br/>");
      text.append("<b>License Number:</b> ")
        .append(deactivationInfo.getLicenseNumber())
        .append("<br/>");
      text.append("<b>Activation Key:</b> ")
        .append(deactivationInfo.getActivationKey())
        .append("<br/>");
      text.append("<b>Deactivation Key:</b> ")
        .append(deactivationInfo.getDeactivationKey())
        .append("<br/><br/>");
      
      text.append("<b>Offline Re-activation Information For This Computer ")
        .append("(do not use if re-activating on a different computer):</b><br/><br/>");
      // The re-activation block repeats the license number but pairs it with the reactivation key,
      // not the original activation key.
      text.append("<b>License Number:</b> ")
      .append(deactivationInfo.getLicenseNumber())
      .append("<br/>");
      text.append("<b>Activation Key:</b> ")
        .append(deactivationInfo.getReactivationKey());
    }
    
    text.append("</html>");
    
    // Built into an immutable string so the queued task sees exactly the text built here, even if
    // another event arrives before it runs.
    final String finalText = text.toString();
      
    // Difficult to predict if listener will be called from within UI event
    // dispatch thread context or not. So we want to make sure to build up the
    // text first but final updates to the main application GUI should always
    // be done in the event dispatch thread  
    Runnable updateTextTask = new Runnable() {
      @Override
      public void run() {
        // Update the main application GUI--ensure in event dispatch thread
        textPane.setText(finalText);
        // Setting the text leaves the caret, and the scroll position, at the end; moving it to 0
        // shows the top of the report.
        textPane.setCaretPosition(0);
      }
    };

    
    // Callers may invoke this listener on any thread, so the HTML is built on the calling thread
    // and only the final text swap touches the pane. On the event dispatch thread it runs at once;
    // on any other thread it is queued with invokeLater, and this method returns before the pane
    // changes.
    if (SwingUtilities.isEventDispatchThread()) {
      updateTextTask.run();
    }
    else {
      SwingUtilities.invokeLater(updateTextTask);
    }
  }
}
