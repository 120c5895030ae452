/*
 * Writes result payloads and metadata as JSON files through one shared Jackson ObjectMapper, and
 * reads them back. Each method requires its target file to already exist as a regular file;
 * otherwise it logs and throws IllegalArgumentException, so callers must create the files first.
 * Metadata is wrapped in ResultMetadataJson for writing and turned back with toMetadata on
 * reading. The body is returned as raw text rather than parsed. Every failure is logged and then
 * rethrown unchanged.
 */
package com.melritix.lanet.server.core.resultstore;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melritix.commons.util.ValidationUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

public class ResultsStorePersistence {
  private static final Logger LOGGER = LogManager.getLogger();
  /**
   * One mapper is shared by all the static methods. A Jackson ObjectMapper can be used from
   * several threads once configured, and nothing in this class reconfigures it.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * Rewrites only the metadata file and leaves the body file untouched.
   */
  public static void overwriteMeta(ResultMetadata metadata, File metadataFile) throws IOException {
    ValidationUtils.checkNull(metadata);
    ValidationUtils.checkNull(metadataFile);
    if (!(metadataFile.exists() && metadataFile.isFile())) {
      String errorMsg = String.format("The given file object %s either do not exist or is not a file", metadataFile.getAbsolutePath());
      LOGGER.error(errorMsg);
      IllegalArgumentException e = new IllegalArgumentException(errorMsg);
      throw e;
    }

    ResultMetadataJson meta = new ResultMetadataJson(metadata);

    try {
      // writeValue replaces the file's previous content with the serialised JSON.
      ResultsStorePersistence.MAPPER.writeValue(metadataFile, meta);
      // The supplier delays the getAbsolutePath call until debug logging actually formats the
      // message.
      LOGGER.debug("Finished writing metadata to {}", new Supplier[]{() -> metadataFile.getAbsolutePath()});
    } catch (IOException e) {
      LOGGER.error(String.format("The file %s cannot be found", metadataFile.getAbsolutePath()), e);
      throw e;
    }
  }

  /**
   *  Method that writes the body and metadata for a result to their corresponding target files
   *
   *  Requires only the path to these files (and the result object that should be stored) for its method arguments
   */
  public static void write(BufferedResult result, File bodyFile, File metadataFile) throws IOException,
    IllegalArgumentException {
    ValidationUtils.checkNull(result);
    ValidationUtils.checkNull(bodyFile);
    ValidationUtils.checkNull(metadataFile);

    // Both files are checked before either is written, so a missing metadata file stops the body
    // from being written at all.
    if (!(bodyFile.exists() && bodyFile.isFile() && metadataFile.exists() && metadataFile.isFile())) {
      String errorMsg = String.format("The given file objects %s and %s either do not exist or are not files", bodyFile.getAbsolutePath(), metadataFile.getAbsolutePath());
      LOGGER.error(errorMsg);
      IllegalArgumentException e = new IllegalArgumentException(errorMsg);
      throw e;
    }

    // Separate actual log and metadata
    Object payload = result.getPayload();
    ResultMetadataJson meta = new ResultMetadataJson(result.getMetadata());

    // Write log to file
    try {
      // The body is written first. If the metadata write below then fails, the body file already
      // holds the new payload while the metadata file keeps its earlier content.
      ResultsStorePersistence.MAPPER.writeValue(bodyFile, payload);
      LOGGER.debug("Finished writing payload to {}", new Supplier[]{() -> bodyFile.getAbsolutePath()});
    } catch (IOException e) {
      LOGGER.error(String.format("The file %s cannot be found", bodyFile.getAbsolutePath()));
      throw e;
    }

    // Write metadata to file
    try {
      ResultsStorePersistence.MAPPER.writeValue(metadataFile, meta);
      LOGGER.debug("Finished writing metadata to {}", new Supplier[]{() -> metadataFile.getAbsolutePath()});
    } catch (IOException e) {
      LOGGER.error(String.format("The file %s cannot be found", metadataFile.getAbsolutePath()), e);
      throw e;
    }

  }

  /**
   *  Utility method that outputs the json body of a file as a string
   */
  public static String readBodyAsJson(File bodyFile) throws IOException {
    ValidationUtils.checkNull(bodyFile);

    String errorMsg;
    if (!(bodyFile.exists() && bodyFile.isFile())) {
      errorMsg = String.format("%s is not a file", bodyFile.getAbsolutePath());
      LOGGER.error(errorMsg);
      IllegalArgumentException e = new IllegalArgumentException(errorMsg);
      throw e;
    }

    try {
      // The canonical path resolves relative segments and symbolic links before reading. The bytes
      // are decoded as UTF-8 and returned without JSON parsing.
      return ResultsStoreDirectoryUtils.readFromFile(bodyFile.getCanonicalPath());
    } catch (IOException e) {
      errorMsg = String.format("The file %s cannot be found", bodyFile.getAbsolutePath());
      LOGGER.error(errorMsg, e);
      throw e;
    }
  }

  /**
   *  Utility method that parses the metadata of a file and returns the resulting instance
   */
  public static ResultMetadata readMetadata(File metadataFile) throws FileNotFoundException, JsonParseException,
    JsonMappingException, IOException, IllegalArgumentException {
    ValidationUtils.checkNull(metadataFile);

    String errorMsg;
    if (!(metadataFile.exists() && metadataFile.isFile())) {
      errorMsg = String.format("%s is not a file", metadataFile.getAbsolutePath());
      LOGGER.error(errorMsg);
      IllegalArgumentException e = new IllegalArgumentException(errorMsg);
      throw e;
    }

    try {
      // FileNotFoundException, JsonParseException and JsonMappingException are all subclasses of
      // IOException. They must be caught before the general IOException catch, or the later
      // clauses would be unreachable and fail to compile.
      ResultMetadataJson metajson = ResultsStorePersistence.MAPPER.readValue(metadataFile, ResultMetadataJson.class);
      return metajson.toMetadata();
    } catch (FileNotFoundException e) {
      errorMsg = String.format("The file %s cannot be found", metadataFile.getAbsolutePath());
      LOGGER.error(errorMsg, e);
      throw e;
    } catch (JsonParseException e) {
      errorMsg = "A Problem occured when parsing the JSON file";
      LOGGER.error(errorMsg, e);
      throw e;
    } catch (JsonMappingException e) {
      errorMsg = "A Problem occured when mapping JSON to Object";
      LOGGER.error(errorMsg, e);
      throw e;
    } catch (IOException e) {
      errorMsg = String.format("The file %s cannot be found", metadataFile.getAbsolutePath());
      LOGGER.error(errorMsg, e);
      throw e;
    }
  }
}
