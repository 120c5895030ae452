/*
 * Immutable holder for an uploaded log file's name, storage key, upload date text, license key and
 * size. The constructor rejects any null or empty string field.
 */
package com.melritix.lanet.server.core.services;

import com.melritix.commons.util.ValidationUtils;

public class LogFileInfo {
	private final String fileName;
	private final String awsKey;
	private final String uploadDate;
	private final String licenseKey;
	private final int size;

	public LogFileInfo(String fileName, String awsKey, String uploadDate, String licenseKey, int size) {
		ValidationUtils.checkEmptyString(fileName, "fileName is null or empty");
		ValidationUtils.checkEmptyString(awsKey, "awsKey is null or empty");
		ValidationUtils.checkEmptyString(uploadDate, "uploadDate is null or empty");
		ValidationUtils.checkEmptyString(licenseKey, "licenseKey is null or empty");
		// size is an int that is boxed for this check, so it is never null, and any value,
		// including a negative one, is accepted.
		ValidationUtils.checkNull(size,"size is null");

		this.fileName = fileName;
		this.awsKey = awsKey;
		this.uploadDate = uploadDate;
		this.licenseKey = licenseKey;
		this.size = size;
	}

	public String getFileName() {
		return fileName;
	}

	public String getAwsKey() {
		return awsKey;
	}

	public String getUploadDate() {
		return uploadDate;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public int getSize() {
		return size;
	}
}
