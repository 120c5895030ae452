/*
 * Command-line scan that walks every directory under a fixed root and logs which kinds of index
 * files each one holds. scan recurses depth-first, and for each directory search reads the 12-byte
 * header of each .idx file. It keeps the files whose first int equals the index magic number and
 * returns the distinct pairs of version and data magic number found there.
 */
package com.melritix.epic.impl.util;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.io.FileFilters;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.epic.impl.common.EpicCommonUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EpicFinder {

  private static final Logger LOGGER = LogManager.getLogger();

  private static final int INDEX_FILE_MAGIC_NUMBER = 1198722208;

  /**
   * Labels for data magic numbers in logged results; a number not listed prints as Unknown.
   */
  private static final Map<Integer, String> KNOWN_DATA_MAGIC_NUMBER_MAP = CollectionUtils.toImmutableMap(
      // flow store / long term store
      new ImmutablePair<>(-446501628, "FlowStore or LongTermStore"),
      // alert store
      new ImmutablePair<>(490409459, "AlertStore"),
      // snmp store
      new ImmutablePair<>(1904397922, "SnmpStore")
  );

  private static final File SEARCH_ROOT = new File("C:\\");

  public static void main(String... args) {
    Log4jUtils.configureConsoleAppender();
    scan(SEARCH_ROOT);
  }

  private static void scan(File dir) {
    if (dir.isDirectory()) {
      // A failure to search this directory is logged below, and its subdirectories are still
      // scanned.
      try {
        List<SearchResult> results = search(dir);
        for (SearchResult result : results) {
          LOGGER.info(String.format("%s contains data for %s", dir, result));
        }
      } catch (Exception e) {
        LOGGER.error("failed to search dir: " + dir, e);
      }

      File[] dirs = dir.listFiles(FileFilters.isDirFilter());
      // listFiles returns null when the directory can't be read, so such a directory is skipped.
      if (dirs != null) {
        for (File d : dirs) {
          scan(d);
        }
      }
    }
  }

  private static List<SearchResult> search(File dir) throws IOException {
    // A linked set drops repeated version and data-magic pairs, so ten alike index files give one
    // log line, in first-seen order.
    Set<SearchResult> results = new LinkedHashSet<>();

    File[] files = dir.listFiles(FileFilters.andFilter(new FileFilter[]{FileFilters.isFileFilter(),
        FileFilters.endsWithFilter(".idx")}));
    if (files != null) {
      for (File file : files) {
        // Files shorter than the 12-byte header are skipped before it is read.
        if (file.length() >= 12) {
          ImmutableByteBuffer fileSignature = EpicCommonUtils.readFileHeader(file, 12);
          // Header layout: the int at offset 0 is the index magic number, offset 4 the version,
          // offset 8 the data magic number.
          if (fileSignature.getInt(0) == INDEX_FILE_MAGIC_NUMBER) {
            int versionNumber = fileSignature.getInt(4);
            int dataMagicNumber = fileSignature.getInt(8);
            results.add(new SearchResult(versionNumber, dataMagicNumber));
          }
        }
      }
    }

    return new ArrayList<>(results);
  }

  private static class SearchResult {

    private final int versionNumber;
    private final int dataMagicNumber;

    public SearchResult(int versionNumber, int dataMagicNumber) {
      this.versionNumber = versionNumber;
      this.dataMagicNumber = dataMagicNumber;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof SearchResult)) {
        return false;
      }
      SearchResult sr = (SearchResult) o;
      return versionNumber == sr.versionNumber && dataMagicNumber == sr.dataMagicNumber;
    }

    @Override
    public int hashCode() {
      // The XOR of both fields agrees with equals, since equal results have equal fields.
      return versionNumber ^ dataMagicNumber;
    }

    @Override
    public String toString() {
      String knownMagic = KNOWN_DATA_MAGIC_NUMBER_MAP.get(dataMagicNumber);
      if (knownMagic == null) {
        knownMagic = "Unknown";
      }
      // %,d groups the version's digits, e.g. 12345 prints as 12,345 in an English locale; the
      // data magic number prints in hex.
      return String.format("epic version: %,d; data magic number: 0x%x (%s)", versionNumber, dataMagicNumber, knownMagic);
    }
  }
}
