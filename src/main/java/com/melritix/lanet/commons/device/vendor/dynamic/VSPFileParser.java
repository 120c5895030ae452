package com.melritix.lanet.commons.device.vendor.dynamic;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.commons.core.snmp.Oid;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VSPFileParser {

	private static final String SUPER_CLASS = "superclass";
	private static final String CLASS_OID = "classOID";
	private static final String VENDOR_NAME = "vendor";
	private static final String SNMP_ROOT = "SNMPRoot";
	private static final Logger LOGGER = LogManager.getLogger();
	private static final Set<String> IGNORE_FILES = CollectionUtils.toImmutableSet("ucd.vsp");
	
	/**
	 * Returns null for ignored files, for a superclass other than SNMPRoot, or when the vendor or
	 * OID is missing. Otherwise it returns the class OIDs and the trimmed vendor name.
	 */
	public static Pair<List<Oid>, String> parse(File file) throws IllegalArgumentException, IOException {

		if (file == null) {
			throw new IllegalArgumentException("file cannot be null");
		}

		if (!file.exists()) {
			throw new FileNotFoundException("file not found " + file.getAbsolutePath());
		}

		// The ignore list is matched by lowercased file name.
		if (IGNORE_FILES.contains(file.getName().toLowerCase())) {
			return null;
		}

		Properties properties = readFileIntoProperties(file);
		String superClass = properties.getProperty(SUPER_CLASS);
		if (SNMP_ROOT.equals(superClass)) {

			List<Oid> classOid = parseMultipleClassOids(properties.getProperty(CLASS_OID));
			String vendorName = properties.getProperty(VENDOR_NAME);
			// A single-value list can hold a null entry when that value failed to parse, so the
			// first entry is checked.
			boolean hasOid = classOid != null && !classOid.isEmpty() && classOid.get(0) != null;

			if (hasOid && vendorName != null) {
				return new ImmutablePair<>(classOid, vendorName.trim());
			} else {
				if (vendorName == null) {
					LOGGER.error("VSP file " + file.getName() + " has missing vendor name.", 
						new IllegalArgumentException());
				}

				if (!hasOid) {
					LOGGER.error("VSP file " + file.getName() + " has missing OID.", 
						new IllegalArgumentException());
				}
			}
		}

		return null;
	}

	/*

	# A template for new vsp files
	# Indicates which vsp file to base the specialized feature set on.
	# The values are simply file names.
	superclass:<name of superclass.vsp>
	# The Formal class OID of the device in the MIB of the managed component.
	# This value discriminates the class of the device.
	classOID:<xxxx>
	# The Formal vendor of the device.
	vendor:<vendor name>

	*/
	private static Properties readFileIntoProperties(File file) throws IOException {
		Properties properties = new Properties();
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(file);
			// Properties.load treats ':' as a key separator, so template lines like
			// "vendor:<name>" are read.
			properties.load(fileInputStream);
		} finally {
			if (fileInputStream != null) {
				fileInputStream.close();
			}
		}
		return properties;
	}

	/*
		Several OIDs can be present in this classOID property. Example:
		[1.3.6.1.4.1.] 171,  [1.3.6.1.4.1.] 14988,  [1.3.6.1.4.1.] 9304
	*/
	private static List<Oid> parseMultipleClassOids(String classOids) {
		List<Oid> oids = new ArrayList<>();
		// The value is split only when it contains a comma. A null value goes to the else branch
		// and yields a list holding one null.
		if (classOids != null && classOids.contains(",")) {
			String[] multipleOids = classOids.trim().split(",");
			for (String s : multipleOids) {
				try {
					Oid oid = removeTrailingDotAndTrimClassOid(s);
					if (oid != null) {
						oids.add(oid);
					}
				} catch (Exception e) {
					LOGGER.error("Parsing oid failed for " + s + " with exception " + e.getMessage());
				}
			}
		} else {
			try {
				oids.add(removeTrailingDotAndTrimClassOid(classOids));
			} catch (Exception e) {
				LOGGER.error("Parsing oid failed for " + classOids + " with exception " + e.getMessage());
			}
		}
		return oids;
	}

	/**
	 * Keeps the trimmed text before the first dot and appends it to 1.3.6.1.4.1, e.g. " 9304.1 "
	 * gives .1.3.6.1.4.1.9304. Returns null for null, empty or unparsable input.
	 */
	private static Oid removeTrailingDotAndTrimClassOid(String s) {

		if (s != null && (s.isEmpty() == false)) {
			String classOid;
			if (s.contains(".")) {
				classOid = s.substring(0, s.indexOf(".")).trim();
			} else {
				classOid = s.trim();
			}
			String oidValue = ".".concat("1.3.6.1.4.1.").concat(classOid);
			try {
				return new Oid(oidValue);
			} catch (Exception e) {
				LOGGER.warn(String.format("Unable to parse '%s' as an OID.", oidValue));
				return null;
			}
		}
		else {
			return null;
		}
	}
}
