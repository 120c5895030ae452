/*
 * Carries the outcome of filtering a forwarding table. It is either an error message, or a result
 * made of the full table, the before and after entry counts, per-protocol filtered results, an
 * optional default route and a map from entries to output interface names. The two constructors
 * produce states that exclude each other: the error form leaves every result field null or zero,
 * and the result form leaves the error null. Callers check isErrored before they read the result
 * getters.
 */
package com.melritix.lanet.commons.remote.dto.routing;

import com.melritix.lanet.commons.core.routing.forwardingtable.ForwardingTableEntry;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTableEntry;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTableResults;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

public class FilteredForwardingTableResults implements Serializable {

  private final FullForwardingTableResults forwardingTableResults;
  private final RoutingProtocolFilteredResults protocolFilteredResults;
  private final int entriesInTable;
  private final int entriesAfterFiltering;
  private final FullForwardingTableEntry defaultRoute;
  private final Map<? extends ForwardingTableEntry, String> entryToOutputInterfaceMap;
  /**
   * Non-null only in the error form. isErrored reports an error exactly when this field holds a
   * value.
   */
  private final String errorString;

  /**
   * Rejects a null message, because a null errorString would make isErrored report success while
   * every result getter returns null.
   */
  public FilteredForwardingTableResults(final String errorString) {
    if (errorString == null) {
      throw new IllegalArgumentException("errorString is null");
    }
    this.errorString = errorString;

    forwardingTableResults = null;
    protocolFilteredResults = null;

    entriesInTable = 0;
    entriesAfterFiltering = 0;
    defaultRoute = null;
    entryToOutputInterfaceMap = null;
  }

  /**
   * Success form. The table, the filtered results and the map must be non-null, but defaultRoute
   * may be null. The counts are stored as given, with no range or ordering checks.
   */
  public FilteredForwardingTableResults(final FullForwardingTableResults forwardingTableResults, final int entriesInTable, final int entriesAfterFiltering,
    final RoutingProtocolFilteredResults protocolFilteredResults, final FullForwardingTableEntry defaultRoute,
    final Map<? extends ForwardingTableEntry, String> entryToOutputInterfaceMap) {
    if (forwardingTableResults == null) {
      throw new IllegalArgumentException("forwardingTableResults is null");
    }
    if (protocolFilteredResults == null) {
      throw new IllegalArgumentException("protocolFilteredResults is null");
    }
    if (entryToOutputInterfaceMap == null) {
      throw new IllegalArgumentException("entryToOutputInterfaceMap is null");
    }
    this.forwardingTableResults = forwardingTableResults;
    this.entriesInTable = entriesInTable;
    this.entriesAfterFiltering = entriesAfterFiltering;
    this.protocolFilteredResults = protocolFilteredResults;
    this.defaultRoute = defaultRoute;
    this.entryToOutputInterfaceMap = entryToOutputInterfaceMap;
    this.errorString = null;
  }

  public FullForwardingTableResults getForwardingTableResults() {
    return forwardingTableResults;
  }

  public int getEntriesInTable() {
    return entriesInTable;
  }

  public int getEntriesAfterFiltering() {
    return entriesAfterFiltering;
  }

  public RoutingProtocolFilteredResults getProtocolFilteredResults() {
    return protocolFilteredResults;
  }

  public FullForwardingTableEntry getDefaultRoute() {
    return defaultRoute;
  }

  /**
   * Returns the same map reference that was passed to the constructor; no copy is made.
   */
  public Map<? extends ForwardingTableEntry, String> getEntryToOutputInterfaceMap() {
    return entryToOutputInterfaceMap;
  }

  public boolean isErrored() {
    return errorString != null;
  }

  public String getErrorString() {
    return errorString;
  }

  /**
   * Compares every field except entryToOutputInterfaceMap, so two results that differ only in that
   * map are equal. Because the check uses instanceof, subclass instances can also compare equal.
   */
  @Override
  public boolean equals(final Object obj) {
    if (!(obj instanceof FilteredForwardingTableResults)) {
      return false;
    }
    final FilteredForwardingTableResults fftr = (FilteredForwardingTableResults) obj;
    return Objects.equals(forwardingTableResults, fftr.forwardingTableResults) &&
      entriesInTable == fftr.entriesInTable &&
      entriesAfterFiltering == fftr.entriesAfterFiltering &&
      Objects.equals(defaultRoute, fftr.defaultRoute) &&
      Objects.equals(protocolFilteredResults, fftr.protocolFilteredResults) &&
      Objects.equals(errorString, fftr.errorString);
  }

  /**
   * XORs the hashes of the same fields that equals compares, so equal objects hash alike. For an
   * errored instance every other term is 0, because Objects.hashCode(null) is 0, so the hash
   * equals errorString.hashCode().
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(forwardingTableResults) ^
      entriesInTable ^
      entriesAfterFiltering ^
      Objects.hashCode(defaultRoute) ^
      Objects.hashCode(protocolFilteredResults) ^
      Objects.hashCode(errorString);
  }
}
