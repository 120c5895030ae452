/*
 * Filters flow data records by exporter: a plain data record passes only when its exporter id maps
 * to an interface index in a map copied once at construction, and flex records are rejected
 * whatever they contain.
 */
package com.melritix.lanet.server.core.tech.flow.processor;

import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;

import java.util.HashMap;
import java.util.Map;

/**
 * Discards flows whose exporter has no alert interface configured.
 */
public class FlowAlertProcessingFilter implements Filter {
  private static InfoElement<UnsignedInteger> V9_INTERFACE_INDEX = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.INTERFACE_INDEX);
  private static InfoElement<UnsignedInteger> V9_OUTPUT_SNMP = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.OUTPUT_SNMP);

  /**
   * Owned copy of the caller's map, filled once in the constructor and only read afterwards.
   */
  private final Map<ExporterId, Integer> exporterIdToInterfaceMap = new HashMap<>();


  public FlowAlertProcessingFilter(Map<ExporterId, Integer> exporterIdToInterfaceMap) {
    // Copies the entries, so later changes to the caller's map are not seen here; a null argument
    // makes putAll throw.
    this.exporterIdToInterfaceMap.putAll(exporterIdToInterfaceMap);
  }

  public boolean accept(DataRecord dataRecord) {
    // A null result means either no entry for this exporter or an entry mapped to null, and both
    // cases reject the record.
    Integer interfaceIndex = exporterIdToInterfaceMap.get(dataRecord.getExporterId());
    if (interfaceIndex == null) {
      return false;
    }

    //TODO:
    // 1. Check if the interface index matches
    // 2. Check if the alert configurations match

    return true;
  }

  /**
   * Flex records are rejected without looking at their contents.
   */
  @Override
  public boolean accept(FlexDataRecord flexDataRecord) {
    return false;
  }

  @Override
  public void setCountryLookup(CountryLookup countryLookup) {

  }

  @Override
  public boolean isValid() {
    return false;
  }

}
