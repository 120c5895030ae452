package com.melritix.lanet.server.core.resultstore;

import com.melritix.commons.util.ValidationUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Builds the store's file and folder names. Date-based names use UTC days, so the server's time
 * zone never changes which day an instant falls in.
 */
public class ResultsStoreDirectoryUtils {

  /**
   * Used to find metadata files. It must match the suffix of METADATA_FILE_FORMAT, or listings
   * will miss files.
   */
  private static final String METADATA_FILE_EXTENSION = ".meta.json";
  private static final String RESULT_FILE_FORMAT = "%s.result.json";
  private static final String METADATA_FILE_FORMAT = "%s.meta.json";
  private static final String INDEX_FILE_FORMAT = "%s.index.json";
  private static final DateTimeFormatter DAY_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");

  /**
   *  Utility method that outputs the formatted fileName of a result (non-metadata) file
   */
  public static String getResultFileName(UUID id) {
    ValidationUtils.checkNull(id);
    return String.format(RESULT_FILE_FORMAT, id.toString());
  }

  /**
   *  Utility method that outputs the formatted fileName of a metadata file
   */
  public static String getMetadataFileName(UUID id) {
    ValidationUtils.checkNull(id);
    return String.format(METADATA_FILE_FORMAT, id.toString());
  }

  /**
   *  Utility method that outputs the formatted fileName of an index file
   */
  public static String getIndexFileName(Instant instant) {
    // Gives the UTC day as yyyyMMdd followed by ".index.json". The same day string is used as the
    // folder name.
    ValidationUtils.checkNull(instant);

    ZonedDateTime utcDateTime = instant.atZone(ZoneOffset.UTC);
    String dayString = utcDateTime.format(DAY_FORMATTER);
    return String.format(INDEX_FILE_FORMAT, dayString);
  }

  /**
   *  Utility method that outputs the formatted name of the folder that a file with a particular time falls into
   */
  public static String getDayFolderName(Instant instant) {
    ValidationUtils.checkNull(instant);

    ZonedDateTime utcDateTime = instant.atZone(ZoneOffset.UTC);
    String folderName = utcDateTime.format(DAY_FORMATTER);
    return folderName;
  }

  /**
   *  Utility method that outputs an instant from formatted date String
   */
  public static Instant parseDateToInstant(String date) throws DateTimeParseException {
    ValidationUtils.checkNull(date);

    // Inverse of getDayFolderName. It throws DateTimeParseException unless the text is exactly
    // eight digits in yyyyMMdd form.
    LocalDate localDate = LocalDate.parse(date, DAY_FORMATTER);
    ZonedDateTime utcDateTime = localDate.atStartOfDay(ZoneId.ofOffset("UTC", ZoneOffset.UTC));
    // Whole seconds are enough because the start of a day has no fraction, so every instant of
    // that day maps back to the same start.
    return Instant.ofEpochSecond(utcDateTime.toEpochSecond());
  }

  /**
   *  Utility method that inserts all the data within a given file into a String object
   */
  public static String readFromFile(String file) throws IOException {
    byte[] encoded = Files.readAllBytes(Paths.get(file));
    return new String(encoded, StandardCharsets.UTF_8);
  }

  public static List<File> getAllMetaDataFilesFromDirectory(File parentDirectory) {
    ValidationUtils.checkNull(parentDirectory);

    if (!parentDirectory.exists() || !parentDirectory.isDirectory()) {
      throw new IllegalArgumentException("Directory does not exist or is not a directory");
    }

    // Keeps only names ending in ".meta.json". listFiles gives no guaranteed order, and the list
    // from Arrays.asList cannot grow or shrink.
    return Arrays.asList(parentDirectory.listFiles((dir, name) -> name.endsWith(METADATA_FILE_EXTENSION)));
  }
}
