/*
 * Decides whether a license host's license is accepted, adding an interactive step on top of the
 * headless acceptance logic. If the superclass does not already report acceptance, the License
 * Type property is read. A TEMPORARY license needs the user to confirm the contact info dialog
 * shown over the owner's window, and any other type is accepted at once. Acceptance is then
 * persisted, and the license file's modification time is updated.
 */
package com.melritix.lanet.server.management.license.jprotection;

import com.jp.protection.pub.LicenseHost;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.license.LicenseType;
import com.melritix.lanet.commons.ui.dialogs.UserContactInfoNotificationDialog;
import com.melritix.lanet.server.core.license.jprotection.HeadlessCustomLicenseAcceptanceDelegate;
import com.melritix.lanet.server.core.license.jprotection.ProtectionSupportUtils;

import java.awt.Component;
import java.awt.Window;

public class CustomLicenseAcceptanceDelegate extends HeadlessCustomLicenseAcceptanceDelegate {

	private final Component owner;
	private final String title;
	private final UserContactInfoNotificationDialog userContactInfoNotificationDialog;

	/**
	 * Only the title is validated. The owner and the dialog are stored without checks, and
	 * acceptLicense never reads the title.
	 */
	public CustomLicenseAcceptanceDelegate(Component owner, String title, UserContactInfoNotificationDialog userContactInfoNotificationDialog) {
		ValidationUtils.checkEmptyString(title);
		this.owner = owner;
		this.title = title;
		this.userContactInfoNotificationDialog = userContactInfoNotificationDialog;
	}

	@Override
	public boolean acceptLicense(final LicenseHost aLicenseHost) {
		boolean licenseAccepted = false;
		boolean licenseAcceptedChanged = false;

		licenseAccepted = super.acceptLicense(aLicenseHost);

		// This cast requires every host passed in to be a CustomLicenseHostPro. Any other
		// LicenseHost makes it throw ClassCastException.
		CustomLicenseHostPro licenseHost = ((CustomLicenseHostPro) aLicenseHost);

		if (!licenseAccepted) {
			// temporary licenses require the user contact info dialog to be confirmed,
			// all other license types are accepted directly
			LicenseType licenseType = LicenseType.getEnumFromString(ProtectionSupportUtils.getLicenseProperty(licenseHost, "License Type"));
			if (licenseType == LicenseType.TEMPORARY) {
				Window parentWindow = UiUtils.getParentWindow(owner);
				licenseAccepted = userContactInfoNotificationDialog.showDialog(parentWindow);
			} else {
				licenseAccepted = true;
			}

			licenseAcceptedChanged = true;
		}

		// setLicenseAcceptedSetting runs on every accepted call, even when the superclass had
		// already accepted. The file is touched only when acceptance was newly granted in this
		// call, so a repeated check leaves its timestamp unchanged.
		if (licenseAccepted) {
			setLicenseAcceptedSetting(aLicenseHost);

			if (licenseAcceptedChanged) {
				// touch the license file
				aLicenseHost.getLicenseReader().getLicenseFile().setLastModified(System.currentTimeMillis());
			}
		}

		return licenseAccepted;
	}
}
