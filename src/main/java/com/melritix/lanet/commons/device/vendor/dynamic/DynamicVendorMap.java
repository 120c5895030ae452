/*
 * Keeps two process-wide tables mapping a lower-cased vendor name, and a seven-part OID, to a
 * Vendor. initVendorMap empties both under the write lock and lists the vendor files. It parses
 * them in chunks of ten on this instance's thread pool, then merges the results. The static
 * lookups take the read lock, so they wait while a reload is running. shutDown empties both tables
 * again.
 */
package com.melritix.lanet.commons.device.vendor.dynamic;

import com.google.common.collect.Lists;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.device.vendor.Vendor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DynamicVendorMap {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Sets how many files each parse task handles; 25 files become tasks of 10, 10 and 5.
	 */
	private static final int CHUNK_SIZE = 10;
	/**
	 * Both tables are static and shared by every instance, and are touched only while holding one
	 * of the locks below.
	 */
	private static final Map<String, Vendor> VENDOR_LOOKUP_BY_NAME_MAP = new HashMap<>();
	private static final Map<Oid, Vendor> VENDOR_LOOKUP_BY_OID_MAP = new HashMap<>();

	private static final ReentrantReadWriteLock REENTRANT_READ_WRITE_LOCK = new ReentrantReadWriteLock();
	private static final Lock READ_LOCK = REENTRANT_READ_WRITE_LOCK.readLock();
	private static final Lock WRITE_LOCK = REENTRANT_READ_WRITE_LOCK.writeLock();
	private final ExecutorService executorService = Executors.newCachedThreadPool();

	public static Vendor getVendor(String name) {
		return getVendor(name, Vendor.UNKNOWN);
	}

	/**
	 * Returns UNKNOWN for a null OID or one with fewer than seven parts. A longer OID is looked up
	 * by its first seven parts, which matches the keys VSPFileParser builds from 1.3.6.1.4.1 plus
	 * one number.
	 */
	public static Vendor getVendor(Oid oid) {

		Vendor vendor = Vendor.UNKNOWN;
		if (oid != null && oid.size() >= 7) {

			READ_LOCK.lock();
			try {
				vendor = VENDOR_LOOKUP_BY_OID_MAP.getOrDefault(oid.subOid(0, 7), Vendor.UNKNOWN);
			} finally {
				READ_LOCK.unlock();
			}
		}

		return vendor;
	}

	/**
	 * The name is first translated from a legacy form, then lower-cased to match the stored keys,
	 * so "Hewlett-Packard" finds the key "hp".
	 */
	public static Vendor getVendor(String vendorString, Vendor defaultVendor) {

		ValidationUtils.checkNull(vendorString);
		ValidationUtils.checkNull(defaultVendor);

		READ_LOCK.lock();
		try {
			return VENDOR_LOOKUP_BY_NAME_MAP.getOrDefault(getNewVendorNameFromLegacy(vendorString).toLowerCase(), 
					defaultVendor);
		} finally {
			READ_LOCK.unlock();
		}
	}

	/**
	 * Comparison ignores case, and any unmatched name is returned unchanged.
	 */
	private static String getNewVendorNameFromLegacy(String vendorString) {
		String translatedString = vendorString;
		if (vendorString.equalsIgnoreCase("Hewlett-Packard")) {
			translatedString = "HP";
		} else if (vendorString.equalsIgnoreCase("Extreme")) {
			translatedString = "ExtremeNetworks";
		} else if (vendorString.equalsIgnoreCase("Silverpeak")) {
			translatedString = "SilverPeak";
		} else if (vendorString.equalsIgnoreCase("Palo Alto Networks")) {
			translatedString = "PaloAlto";
		}
		return translatedString;
	}

	/**
	 * After this, lookups return UNKNOWN or the given default until initVendorMap runs again.
	 */
	public static void shutDown() {
		WRITE_LOCK.lock();
		try {
			VENDOR_LOOKUP_BY_NAME_MAP.clear();
			VENDOR_LOOKUP_BY_OID_MAP.clear();
		} finally {
			WRITE_LOCK.unlock();
		}
	}

	public void initVendorMap(File allVspFilesDirectory) {

		if (allVspFilesDirectory == null) {
			throw new IllegalArgumentException("allVspFilesDirectory is null");
		}

		if (!allVspFilesDirectory.isDirectory()) {
			throw new IllegalArgumentException("allVspFilesDirectory is not a directory");
		}

		// The tables are cleared before parsing and the lock is held throughout, so readers never
		// see a half-built table. If parsing fails partway, the tables are left empty or only
		// partly filled.
		WRITE_LOCK.lock();
		try {
			VENDOR_LOOKUP_BY_OID_MAP.clear();
			VENDOR_LOOKUP_BY_NAME_MAP.clear();
			parseDirectory(allVspFilesDirectory);
		} finally {
			WRITE_LOCK.unlock();
		}
	}

	private void parseDirectory(File allVspFilesDirectory) {

		// listFiles returns null when the directory cannot be read, and that case is turned into
		// an exception.
		File[] fileArray = allVspFilesDirectory.listFiles(new VspFileNameFilter());
		if (fileArray == null) {
			throw new IllegalArgumentException("list cannot be null");
		}

		List<FutureTask<List<Vendor>>> tasks = new ArrayList<>();
		List<File> allVspFiles = Arrays.asList(fileArray);
		for (List<File> partition : Lists.partition(allVspFiles, CHUNK_SIZE)) {
			VspFileParseTask vspFileParseTask = new VspFileParseTask(partition);
			FutureTask<List<Vendor>> task = new FutureTask<>(vspFileParseTask);
			tasks.add(task);
			executorService.submit(task);
		}

		// Results are merged in submission order, so a later file with the same lower-cased name
		// or OID replaces an earlier entry. A task that failed is logged and its vendors are
		// dropped.
		for (FutureTask<List<Vendor>> task : tasks) {
			try {
				List<Vendor> vendorList = task.get();
				for (Vendor vendor : vendorList) {
					VENDOR_LOOKUP_BY_NAME_MAP.put(vendor.getVendorName().toLowerCase(), vendor);
					VENDOR_LOOKUP_BY_OID_MAP.put(vendor.getVendorOid(), vendor);
				}
			} catch (Exception e) {
				LOGGER.error("Future task failure for a task");
			}
		}
	}

	private class VspFileParseTask implements Callable<List<Vendor>> {

		private final List<File> list;
		private final List<Vendor> vendorList;

		private VspFileParseTask(List<File> list) {

			ValidationUtils.checkNull(list);
			this.list = list;
			this.vendorList = new ArrayList<>(list.size());
		}

		/**
		 * A file that throws, or that the parser returns null for, is skipped. Each OID in a file
		 * yields its own Vendor under the file's single vendor name.
		 */
		@Override
		public List<Vendor> call() throws Exception {
			for (File file : list) {
				try {
					Pair<List<Oid>, String> stringPair = VSPFileParser.parse(file);
					if (stringPair != null) {
						for (Oid oid : stringPair.getFirst()) {
							try {
								vendorList.add(new Vendor(stringPair.getSecond(), oid, 
										getSerialOid(stringPair.getSecond(), oid)));
							} catch (Exception e) {
								LOGGER.error("Creating new vendor failed " + oid.format()  + stringPair.getSecond());
							}
						}
					}
				} catch (Exception ex) {
					LOGGER.error("Parsing file failed for file " + file.getAbsolutePath() + " with exception " + ex.getMessage());
				}
			}
			return vendorList;
		}

		/**
		 * Returns a fixed OID for any of seven recognised vendor names, compared ignoring case.
		 * Any other name gets the passed sysOid back unchanged.
		 */
		private Oid getSerialOid(String vendorName, Oid sysOid) {

			if (vendorName.equalsIgnoreCase("Alcatel")) {
				sysOid = new Oid(1, 3, 6, 1, 2, 1, 47, 1, 1, 1, 1, 11, 1);
			} else if (vendorName.equalsIgnoreCase("Cisco")) {
				sysOid = new Oid(1, 3, 6, 1, 4, 1, 9, 3, 6, 3);
			} else if (vendorName.equalsIgnoreCase("HP")) {
				sysOid = new Oid(1, 3, 6, 1, 4, 1, 11, 2, 36, 1, 1, 2, 2);
			} else if (vendorName.equalsIgnoreCase("Juniper")) {
				sysOid = new Oid(1, 3, 6, 1, 4, 1, 2636, 3, 1, 3);
			} else if (vendorName.equalsIgnoreCase("ExtremeNetworks")) {
				sysOid = new Oid(1, 3, 6, 1, 4, 1, 1916, 1, 1, 1, 16);
			} else if (vendorName.equalsIgnoreCase("PaloAlto")) {
				sysOid = new Oid(1, 3, 6, 1, 4, 1, 25461, 2, 1, 2, 1, 3);
			} else if (vendorName.equalsIgnoreCase("SilverPeak")) {
				sysOid = new Oid(1, 3, 6, 1, 4, 1, 23867, 3, 1, 1, 1, 6);
			}

			return sysOid;
		}
	}
}
