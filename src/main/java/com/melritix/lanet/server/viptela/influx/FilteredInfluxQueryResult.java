/*
 * Wraps another InfluxQueryResult and yields only the records that pass a predicate. hasNext looks
 * ahead and holds the next match in a buffer field, and next hands that record out and clears the
 * buffer. Calls may therefore come in any mix, and close passes through to the wrapped result.
 */
package com.melritix.lanet.server.viptela.influx;

import com.melritix.commons.influx.InfluxException;
import com.melritix.commons.influx.InfluxQueryResult;
import com.melritix.commons.influx.InfluxRecord;
import com.melritix.commons.util.ValidationUtils;

import java.util.NoSuchElementException;
import java.util.function.Predicate;

public class FilteredInfluxQueryResult implements InfluxQueryResult {

  private final Predicate<InfluxRecord> predicate;
  private final InfluxQueryResult result;
  /**
   * A one-record lookahead buffer; null means no match has been fetched yet.
   */
  private InfluxRecord next;

  public FilteredInfluxQueryResult(InfluxQueryResult result, Predicate<InfluxRecord> predicate) {
    ValidationUtils.checkNull( result );
    ValidationUtils.checkNull( predicate );
    this.result = result;
    this.predicate = predicate;
  }

  @Override
  public boolean hasNext() throws InfluxException {
    // Fetches only when the buffer is empty, so repeated hasNext calls do not skip records.
    if ( next == null ) {
      next = fetchNext();
    }
    return next != null;
  }

  @Override
  public InfluxRecord next() throws InfluxException {
    // Works without a prior hasNext call. The buffer is cleared before returning, so the following
    // call fetches a fresh match.
    if ( next == null ) {
      next = fetchNext();
    }
    if ( next != null ) {
      InfluxRecord result = next;
      next = null;
      return result;
    }
    throw new NoSuchElementException();
  }

  @Override
  public void close() {
    result.close();
  }

  /**
   * Pulls from the wrapped result until a record passes the predicate. If none match, the whole
   * source is drained and null is returned.
   */
  private InfluxRecord fetchNext() throws InfluxException {
    while ( result.hasNext() ) {
      InfluxRecord next = result.next();
      if ( predicate.test( next ) ) {
        return next;
      }
    }
    return null;
  }

}
