/*
 * Extends the license host with version-compatibility gates, a stricter expiration rule, a
 * deactivation-aware activation check and dates persisted per license. The validation hooks check
 * acceptance, folder write access or ProtectionSupportUtils helpers before they defer to the
 * superclass. They record outcomes in the stateProperties map, which is shared with the code that
 * built the host. Secret-storage keys include the license number or the product version, so stored
 * values for different licenses or versions stay apart. The optional parent component decides
 * whether the deactivation dialog appears.
 */
package com.melritix.lanet.server.management.license.jprotection;

import com.jp.protection.pub.License;
import com.jp.protection.pub.LicenseHost;
import com.jp.protection.pub.LicenseHostListener;
import com.jp.protection.pub.LicenseImpl;
import com.jp.protection.pub.LicenseReader;
import com.jp.protection.pub.pro.LicenseHostPro;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.license.Eula;
import com.melritix.lanet.commons.core.license.jprotection.JProtectionStateProperty;
import com.melritix.lanet.commons.core.license.jprotection.LicenseDeactivationReactivationInfo;
import com.melritix.lanet.server.core.license.InvalidLicensePropertyException;
import com.melritix.lanet.server.core.license.jprotection.ProtectionSupportUtils;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CustomLicenseHostPro extends LicenseHostPro {

	/**
	 * Shared with the caller. The host writes version-incompatibility, hard-expiration and
	 * previous-deactivation entries into it and reads the EULA from it.
	 */
	private final Map<JProtectionStateProperty, Object> stateProperties;
	public static final String MSG_LICENSE_WRITE_PRIVILEGES_NEEDED = "Licenses can only be managed by a user with more elevated access privileges, such as an administrator.";
	public static final String MSG_APP_TERMINATE = " The application will now terminate.";

	/**
	 * Secret-storage key for the last shutdown time. The placeholder is filled with the license
	 * number.
	 */
	private static final String PREVIOUS_SHUTDOWN_PROPERTY = "Previous Shutdown [%s]";
	/**
	 * When this is null, checkActivation still records a previous deactivation but shows no
	 * dialog.
	 */
	private Component parent;
	private final File licenseFolder;

	private final static Logger LOGGER = LogManager.getLogger();
	
	/**
	 * Constructor for this license host.
	 * 
	 * @param aLicenseReader
	 *            The LicenseReader used to read licenses.
	 * @param aLicenseHostListener
	 *            An object to be notified of certain license host events.
	 */
	public CustomLicenseHostPro(LicenseReader aLicenseReader, LicenseHostListener aLicenseHostListener, Map<JProtectionStateProperty, Object> stateProperties, File licenseFolder) {
		super(aLicenseReader, aLicenseHostListener);
		ValidationUtils.checkNull(stateProperties);
		ValidationUtils.checkNull(licenseFolder);

		this.stateProperties = stateProperties;
		this.licenseFolder = licenseFolder;
	}

	public Component getParent() {
		return parent;
	}

	public void setParent(Component parent) {
		this.parent = parent;
	}

	/**
	 * Gives the overriding checkActivation access to the superclass check from its nested
	 * branches.
	 */
	private boolean checkSuperActivation(LicenseImpl aLicense) {
		boolean activationResult = super.checkActivation(aLicense);
		return activationResult;
	}

	/**
	 * checkActivation
	 */
	@Override
	protected boolean checkActivation(LicenseImpl aLicense) {
		// An unaccepted license fails activation at once, without reaching the superclass.
		if (isLicenseAccepted()) {
			int options = aLicense.getLicenseOptions();
			// Only options value 2 combined with user licensing model 3 takes the custom path.
			// Every other combination goes straight to the superclass check.
			if (options == 2) {
				String installedLicenseActivationKey = getActivationKey();
				String licenseActivationKey = aLicense.getActivationKey();

				// only execute this special activation logic for
				// licenses with user licensing model 3
				if (aLicense.getUserLicensingModel() == 3) {
					if (!ProtectionSupportUtils.doesFolderHaveWriteAccess(licenseFolder)) {
						// check to see if already activated
						int daysLeft = getActivationDaysLeft(aLicense);
						// Without write access, a license whose key differs from the installed key
						// passes only on remaining activation days. For example, 5 days left
						// passes and 0 fails.
						if (!installedLicenseActivationKey.equals(licenseActivationKey)) {
							return daysLeft > 0;
						} else {
							return checkSuperActivation(aLicense);
						}
					} else {
						// was this license previously deactivated?
						LicenseDeactivationReactivationInfo deactivationInfo = ProtectionSupportUtils.getLicenseDeactivationReactivationInfo(this,
								installedLicenseActivationKey);
						// With write access, a differing key plus stored deactivation info marks a
						// returning deactivated license. The info is recorded and, if a parent is
						// set, its codes are shown, but the result still comes from the
						// superclass.
						if (!installedLicenseActivationKey.equals(licenseActivationKey)) {
							if (deactivationInfo != null) {
								// record the previous deactivation and show its codes
								stateProperties.put(JProtectionStateProperty.LICENSE_PREVIOUSLY_DEACTIVATED, deactivationInfo);

								if (getParent() != null) {
									showDeactivationCode(installedLicenseActivationKey);
								}
							}
						}

						// finally, check the activation normally
						return checkSuperActivation(aLicense);
					}
				} else {
					return checkSuperActivation(aLicense);
				}
			} else {
				return checkSuperActivation(aLicense);
			}
		}

		return false;
	}

	/**
	 * checkExpirationImpl
	 */
	@Override
	protected boolean checkExpirationImpl(LicenseImpl aLicense, String aProduct, int aProductMajorVersion, int aProductMinorVersion) {
		// the expiration is not checked until the license has been accepted
		if (!isLicenseAccepted()) {
			// A true result reads as not expired, so this host never reports an unaccepted license
			// as expired.
			return true;
		}

		boolean licenseNotExpired = super.checkExpirationImpl(aLicense, aProduct, aProductMajorVersion, aProductMinorVersion);

		// an evaluation license past its hard expiration date is treated as expired
		try {
			// For license type 1, a negative hard-expiration check overrides the superclass
			// verdict. The hard-expiration flag is only ever set to true here and is never
			// cleared.
			if ((aLicense.getLicenseType() == 1) && (ProtectionSupportUtils.checkForEvaluationHardExpiration(this) < 0)) {
				licenseNotExpired = false;
				stateProperties.put(JProtectionStateProperty.LICENSE_HARD_EXPIRATION, Boolean.TRUE);
			}
		} catch (InvalidLicensePropertyException ilpe) {
			// A malformed license property makes the host report the license as invalid to
			// listeners, but the superclass verdict is still returned.
			fireLicenseInvalid(this, aLicense);
		}

		return licenseNotExpired;
	}

	/**
	 * The delegate's dialog, its persisted acceptance setting and the accepted flag all run under
	 * SECRET_STORAGE_LOCK, so they do not interleave with other code holding that lock.
	 */
	protected void checkLicenseAcceptance(License aLicense) {
		synchronized (ProtectionSupportUtils.SECRET_STORAGE_LOCK) {
			boolean licenseAccepted = getLicenseAcceptanceDelegate().acceptLicense(this);
			// set whether the license is accepted
			setLicenseAccepted(licenseAccepted);
		}
	}

	/**
	 * checkCommercial
	 */
	@Override
	protected void checkCommercial(LicenseImpl aLicense, String aProduct, int aProductMajorVersion, int aProductMinorVersion) {
		// Version compatibility gates the commercial check. An incompatible license is flagged in
		// the state map and given state 4 without running the superclass check.
		if (ProtectionSupportUtils.isLicenseVersionCompatible(this)) {
			super.checkCommercial(aLicense, aProduct, aProductMajorVersion, aProductMinorVersion);
		} else {
			// invalidate the license
			stateProperties.put(JProtectionStateProperty.INVALID_STATE_NOT_VERSION_COMPATIBLE, Boolean.TRUE);
			setLicenseState(aLicense, 4);
		}
	}

	/**
	 * checkEvaluation
	 */
	@Override
	protected void checkEvaluation(LicenseImpl aLicense, String aProduct, int aProductMajorVersion, int aProductMinorVersion) {
		// Applies the same gate as checkCommercial, here to the evaluation check.
		if (ProtectionSupportUtils.isLicenseVersionCompatible(this)) {
			super.checkEvaluation(aLicense, aProduct, aProductMajorVersion, aProductMinorVersion);
		} else {
			// invalidate the license
			stateProperties.put(JProtectionStateProperty.INVALID_STATE_NOT_VERSION_COMPATIBLE, Boolean.TRUE);
			setLicenseState(aLicense, 4);
		}
	}

	/**
	 * Returns true only when deactivation info exists for the key and the dialog was shown.
	 * checkActivation ignores this result.
	 */
	private boolean showDeactivationCode(String reactivationKey) {
		boolean result = false;

		// A read-only HTML pane that takes the option pane's font and background, so the message
		// looks like a standard dialog but can hold a clickable link.
		JTextPane messagePane = new JTextPane();
		messagePane.setEditable(false);
		messagePane.setFocusable(false);
		messagePane.setContentType("text/html");
		messagePane.putClientProperty("JEditorPane.honorDisplayProperties", true);
		messagePane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		JOptionPane temp = new JOptionPane();
		messagePane.setFont(temp.getFont());
		messagePane.setBackground(temp.getBackground());
		temp = null;

		// The info is looked up again here instead of being passed in. If the lookup returns null,
		// nothing is shown and the method returns false.
		LicenseDeactivationReactivationInfo deactivationInfo = ProtectionSupportUtils.getLicenseDeactivationReactivationInfo(this, reactivationKey);
		if (deactivationInfo != null) {
			final String title = "License Deactivated";

			String message = "<html><head></head><body width=\"400px\">"
					+ "This license has been previously deactivated using the offline method. In order to re-activate the license for this computer, you will "
					+ "need to provide the following information for verification when requesting a new activated license:<br>&nbsp;<br>"
					+ "<table width=\"100%\">" + "<tr><td align=\"left\">" + "License Number: " + deactivationInfo.getLicenseNumber() + "</td>"
					+ "<td align=\"center\"><a href=\"\">Copy</a></td></tr>" + "<tr><td align=\"left\" colspan=\"2\">"
					+ "Activation Key: " + deactivationInfo.getActivationKey()
					+ "</tr><tr><td align=\"left\" colspan=\"2\">" + "Deactivation Key: " + deactivationInfo.getDeactivationKey()
					+ "</td></tr>" + "</table><br>You can alternatively choose to install a different license by selecting the " + "\"Activate Offline\" option "
					+ "and installing a different license file.</body></html>";

			messagePane.setText(message);

			// A plain-text copy of the three values, one per line. The link handler uses this one
			// selection as both the clipboard contents and the clipboard owner.
			final StringSelection deactivationString = new StringSelection(
					"License Number: " + deactivationInfo.getLicenseNumber() + "\nActivation Key: " + deactivationInfo.getActivationKey() + "\n"
							+ "Deactivation Key: " + deactivationInfo.getDeactivationKey());

			// the "Copy" link puts the deactivation details on the system clipboard
			messagePane.addHyperlinkListener(new HyperlinkListener() {
				@Override
				public void hyperlinkUpdate(HyperlinkEvent e) {
					if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
						Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
						clipboard.setContents(getDeactivationString(), getDeactivationString());
					}
				}

				private StringSelection getDeactivationString() {
					return deactivationString;
				}
			});

			ProtectionSupportUtils.showMessage(parent, title, messagePane, JOptionPane.INFORMATION_MESSAGE, 480);

			result = true;
		}

		return result;
	}

	/**
	 * Counts whole days from today to the grace-adjusted expiration date, after both are
	 * normalized. For example, an expiry three days ahead gives 259200000 ms / 86400000 = 3, and a
	 * date on or before today gives 0.
	 */
	public int getExpireDaysLeft(License lcns) {
		Calendar today = new GregorianCalendar();
		today = ProtectionSupportUtils.normalizeCalendar(today);

		Calendar expirationDate = new GregorianCalendar();
		expirationDate.setTime(getLicenseExpirationDate(true));
		expirationDate = ProtectionSupportUtils.normalizeCalendar(expirationDate);

		if (expirationDate.after(today)) {
			long diff = (expirationDate.getTimeInMillis() - today.getTimeInMillis());
			// Integer division truncates, so a part of a day left after normalization counts as
			// zero.
			return (int) (diff / (1000 * 60 * 60 * 24));
		}

		return 0;
	}

	@Override
	public Date getLicenseExpirationDate(boolean useGracePeriod) {
		if (getLicense() == null) {
			return null;
		}

		Date expirationDate = super.getLicenseExpirationDate(useGracePeriod);

		if ((getLicense().getLicenseType() == 1)) {
			String hardExpirationString = ProtectionSupportUtils.getLicenseProperty(this, "Hard Expiration");
			if (!"".equals(hardExpirationString)) {
				Calendar hardExpiration = ProtectionSupportUtils.parseLicenseDateStringToCalendar(hardExpirationString);

				// When grace is requested, the hard date moves earlier by the grace period. For
				// example, day 20 with a 5-day grace period becomes day 15.
				if (useGracePeriod) {
					hardExpiration.add(Calendar.DAY_OF_YEAR, -getLicense().getGracePeriod());
				}

				Date hardExpirationDate = hardExpiration.getTime();
				if (hardExpirationDate.before(expirationDate)) {
					return hardExpirationDate;
				}
			}
		}

		return expirationDate;
	}

	/**
	 * Reads the shutdown time stored under the license-number key as epoch milliseconds. Returns
	 * null when no license has been read or nothing is stored.
	 */
	public Date getPreviousShutdownDate() {
		if (getLicenseReader().isLicenseRead()) {
			License license = getLicense();
			if (license != null) {
				String licenseNumber = license.getLicenseNumber();

				String longString = loadSecretStorageProperty(String.format(PREVIOUS_SHUTDOWN_PROPERTY, licenseNumber), null);
				if (longString != null) {
					return new Date(Long.parseLong(longString));
				}
			}
		}

		return null;
	}

	/**
	 * Writes only when a license has been read; otherwise the date is dropped without notice.
	 * aDate must not be null, because getTime is called on it.
	 */
	protected void setPreviousShutdownDate(Date aDate) {
		if (getLicenseReader().isLicenseRead()) {
			License license = getLicense();
			if (license != null) {
				String licenseNumber = license.getLicenseNumber();

				saveSecretStorageProperty(String.format(PREVIOUS_SHUTDOWN_PROPERTY, licenseNumber), String.valueOf(aDate.getTime()));
			}
		}
	}

	/**
	 * The major.minor suffix, for example [3.1], keeps the previous expiration date separate for
	 * each product version. Without a license, the plain property name is used.
	 */
	protected String getPreviousExpirationDatePropertyName() {
		License license = getLicense();

		return (license != null)
				? LicenseHost.PROPERTY_PREVIOUS_EXPIRATION_DATE + "[" + String.valueOf(license.getProductMajorVersion()) + "."
						+ String.valueOf(license.getProductMinorVersion()) + "]" : LicenseHost.PROPERTY_PREVIOUS_EXPIRATION_DATE;
	}

	public Date getPreviousExpirationDate() {
		return loadSecretStorageDateProperty(getPreviousExpirationDatePropertyName(), true, null, false);
	}

	protected void setPreviousExpirationDate(Date aDate) {
		saveSecretStorageProperty(getPreviousExpirationDatePropertyName(), String.valueOf(aDate.getTime()));
	}

	/**
	 * Built the same way as the previous-expiration name, so the already-expired flag is also
	 * tracked per product version.
	 */
	protected String getAlreadyExpiredPropertyName() {
		License license = getLicense();

		return (license != null)
				? LicenseHost.PROPERTY_ALREADY_EXPIRED + "[" + String.valueOf(license.getProductMajorVersion()) + "."
						+ String.valueOf(license.getProductMinorVersion()) + "]" : LicenseHost.PROPERTY_ALREADY_EXPIRED;
	}

	/**
	 * The EULA comes from the shared state map and is returned only while a license is loaded.
	 */
	public Eula getLicenseEula() {
		if (getLicense() != null) {
			return (Eula) stateProperties.get(JProtectionStateProperty.LICENSE_EULA);
		}
		return null;
	}
}
