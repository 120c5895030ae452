/*
 * Accepts any file name ending in "vsp", with or without a dot; dir is ignored.
 */
package com.melritix.lanet.commons.device.vendor.dynamic;

import java.io.File;
import java.io.FilenameFilter;

public class VspFileNameFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		return name.endsWith("vsp");
	}
}
