/*
 * Times four file-system phases over the files EpicCommonUtils.getFiles collects from one
 * directory: listing them, checking existence, reading lengths and reading file headers. Each
 * phase's elapsed time is logged in milliseconds, and the process then exits with status 0, even
 * after logging an exception.
 */
package com.melritix.epic;

import com.melritix.commons.io.FileFilters;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.epic.impl.common.EpicCommonUtils;

import java.io.EOFException;
import java.io.File;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TestFilePerf {

	private static final Logger LOGGER = LogManager.getLogger();

	public static void main(String... args) throws Exception {
		Log4jUtils.configureConsoleAppender();

		try {
			test(new File("C:\\dev\\flowstoreperf_epicv2\\readWriteTest5"));

		} catch (final Exception e) {
			LOGGER.error("", e);

		} finally {
			System.exit(0);
		}
	}

	private static void test(final File dir) throws Exception {
		LOGGER.info("testing dir: " + dir);

		long startNanos = System.nanoTime();
		final List<File> files = EpicCommonUtils.getFiles(dir, FileFilters.isFileFilter());
		long endNanos = System.nanoTime();

		LOGGER.info(String.format("found %s files", files.size()));
		LOGGER.info(String.format("Listed files in %,.1f ms", (endNanos - startNanos) / 1e6));
		// Each phase starts where the previous one ended, so every logged figure covers a single
		// loop; for example, 2,500,000 ns is logged as 2.5 ms.
		startNanos = endNanos;

		for (final File file : files) {
			// Result is discarded; only the time taken by the calls is measured.
			file.exists();
		}
		endNanos = System.nanoTime();
		LOGGER.info(String.format("Checked exists in %,.1f ms", (endNanos - startNanos) / 1e6));
		startNanos = endNanos;

		for (final File file : files) {
			file.length();
		}
		endNanos = System.nanoTime();
		LOGGER.info(String.format("Checked lengths in %,.1f ms", (endNanos - startNanos) / 1e6));
		startNanos = endNanos;

		for (final File file : files) {
			try {
				EpicCommonUtils.readFileHeader(file, 12);

			} catch (final EOFException eofe) {
				// A file too short for its header is logged and skipped, while any other exception
				// ends the test and is logged by main.
				LOGGER.warn("EOF for " + file);
			}
		}
		endNanos = System.nanoTime();
		LOGGER.info(String.format("Read file headers in %,.1f ms", (endNanos - startNanos) / 1e6));
	}
}
