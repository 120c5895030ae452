package com.melritix.lanet.commons.core.license;

/**
 * Pairs each supported Windows architecture with two library file names: the general license
 * library and the product library.
 */
public enum LicenseOs {
	WIN_32("nlsjava_x86", "filechck_x86.dll"),
	WIN_64("nlsjava_x64", "filechck_x64.dll");

	private final String libFile;
	private final String productLibFile;

	LicenseOs(String libFile, String productLibFile) {
		this.libFile = libFile;
		this.productLibFile = productLibFile;
	}

	public String getLibFile() {
		return libFile;
	}

	public String getProductLibFile() {
		return productLibFile;
	}
}
