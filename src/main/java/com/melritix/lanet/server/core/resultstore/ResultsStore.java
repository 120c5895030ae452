package com.melritix.lanet.server.core.resultstore;

import com.melritix.lanet.server.rest.reports.ResultsStoreStorageConfig;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.time.Instant;
import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;

/**
 * A store to hold results by UUIDs. This is an abstract store
 * so that its implementation details are not tied to one persistence method.
 *
 * U - the type of buffered result being stored.
 */
public interface ResultsStore<U extends BufferedResult> {

  void initialize() throws Exception;

  void shutdown();

  boolean hasResult(UUID id);

  /**
   * Accepts any BufferedResult, not only U.
   */
  void insertResult(UUID id, BufferedResult bufferedResult, ResultsStoreStorageConfig payloadInfo) throws IOException;

  UnbufferedResult getUnbufferedResult(UUID id);

  String queryJsonBody(UUID id) throws IOException;

  boolean removeResult(UUID id) throws IOException;

  /**
   * The end bound is exclusive. A bad range may be rejected with IllegalArgumentException.
   */
  Iterator<UnbufferedMetadata> getIteratorForTimeRange(Instant start, Instant endExclusive) throws IllegalArgumentException;
  Iterator<UnbufferedMetadata> getIteratorSortedByInsertTime();

  Collection<UUID> purge() throws NoSuchFileException, IOException;

  StoreIndex.KeyResultInformation getKeyResultInformation(UUID id);

  /**
   * The argument is an amount in bytes to free, not a count of results.
   */
  void purgeOldestExpiration(long sizeInBytesToReclaim);

  long getResultSizeOnDisk(UUID id);

  long getCachedStoreSize();

}
