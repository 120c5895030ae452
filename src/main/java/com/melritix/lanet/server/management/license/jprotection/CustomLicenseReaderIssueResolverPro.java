/*
 * Handles missing or corrupted license files and refuses to resolve either while the license
 * folder is not writable. A missing license goes to the default interactive resolver only while
 * licenseState is still NOT_SET. Once any other state is set, no further prompt is given. A
 * corrupted license goes to the default resolver whenever the folder is writable.
 */
package com.melritix.lanet.server.management.license.jprotection;

import com.jp.protection.gui.dialogs.pro.DefaultLicenseReaderIssueResolverPro;
import com.jp.protection.pub.LicenseReader;
import com.jp.protection.pub.ProductInfo;
import com.jp.protection.pub.pro.LicenseHostPro;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.license.LicenseState;
import com.melritix.lanet.server.core.license.jprotection.ProtectionSupportUtils;

import java.awt.Component;
import java.io.File;

public class CustomLicenseReaderIssueResolverPro extends DefaultLicenseReaderIssueResolverPro {

	private final File licenseFolder;
	/**
	 * volatile makes a state written by one thread visible to resolver callbacks running on
	 * another thread.
	 */
	private volatile LicenseState licenseState;

	/**
	 * The host and product info are passed to the superclass setters. The state starts as NOT_SET,
	 * so the first missing license can still prompt the user.
	 */
	public CustomLicenseReaderIssueResolverPro(LicenseHostPro licenseHost, LicenseReader aLicenseReader, Component anOwner, ProductInfo productInfo, File licenseFolder) {
		super(aLicenseReader, anOwner);
		ValidationUtils.checkNull(licenseFolder);

		setLicenseHost(licenseHost);
		setProductInfo(productInfo);
		this.licenseFolder = licenseFolder;
		licenseState = LicenseState.NOT_SET;
	}

	/**
	 * Setting any state other than NOT_SET stops the missing-license prompt from then on.
	 */
	public void setLicenseState(LicenseState licenseState) {
		ValidationUtils.checkNull(licenseState);
		this.licenseState = licenseState;
	}

	@Override
	public boolean resolveLicenseMissing(LicenseReader aSource) {
		boolean issueResolved = false;
		// without write access to the license folder the issue cannot be resolved
		if (!ProtectionSupportUtils.doesFolderHaveWriteAccess(licenseFolder)) {
			issueResolved = false;
		} else if (licenseState == LicenseState.NOT_SET) {
			issueResolved = super.resolveLicenseMissing(aSource);
		} else {
			// we've already read a license and it gave us an issue -> do not re-prompt
			issueResolved = false;
		}
		return issueResolved;
	}

	@Override
	public boolean resolveLicenseCorrupted( LicenseReader aSource ) {
		if (!ProtectionSupportUtils.doesFolderHaveWriteAccess(licenseFolder)) {
            return false;
	      }
		return super.resolveLicenseCorrupted(aSource);
	}

}
