/*
 * Removes flow entries that took a path other than the one chosen for their exporter. A first pass
 * over all entries picks one input/output interface pair per exporter id, favouring the most
 * recent pair, and a second pass keeps only entries whose interfaces equal that pair. The public
 * method works on lists of aggregated maps and takes time from the aggregated LIVEACTION_TIME
 * value, while the private one works on plain records and uses each record's own time.
 * TimeAndInterfaces holds the chosen pair and does the matching.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PostRawFlowApplicationKeyMakerProcessing {
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Returns one new map per input map, in the same order, and a map whose entries all fail comes
   * back empty rather than being dropped, so list positions stay aligned with the input. Example
   * for one exporter: entries (t=100, in 1, out 2), (t=200, in 3, out 4) and (t=150, in 5, out 6)
   * choose 3/4, so only entries with in 3 and out 4 survive.
   */
  public List<Map<FlexDataEntry, FlexIntervalData>> filterMultiplePathsFromAggregateList(
      final List<Map<FlexDataEntry, FlexIntervalData>> aggregateDataList) {

    ValidationUtils.checkNull(aggregateDataList);

    // Only the list is copied; the maps inside are the caller's and are read but never changed.
    List<Map<FlexDataEntry, FlexIntervalData>> localAggregateDataList = new ArrayList<>(aggregateDataList);

    // Keyed by ExporterId, so entries are grouped by that type's equals and hashCode.
    Map<ExporterId, TimeAndInterfaces> byExporterIdMap = new HashMap<>();

    for(Map<FlexDataEntry, FlexIntervalData> map : localAggregateDataList) {
      Set<Map.Entry<FlexDataEntry, FlexIntervalData>> entrySet = map.entrySet();

      for(Map.Entry<FlexDataEntry, FlexIntervalData> entry : entrySet) {
        DataRecord dataRecord = entry.getKey().getDataRecord();
        FlexIntervalData flexIntervalData = entry.getValue();

        try {
          ExporterId exporterId = new ExporterId(dataRecord.readFieldValue(SnmpInfoElements.EXPORTER_ID));
          long timeMillis = flexIntervalData.getAggregatedValue(SnmpInfoElements.LIVEACTION_TIME.getId());
          TimeAndInterfaces existingTimeAndInterfaces = byExporterIdMap.get(exporterId);

          long inInterface = dataRecord.readFieldValue(SnmpInfoElements.INTERFACE_INDEX).longValue();
          long outInterface = dataRecord.readFieldValue(SnmpInfoElements.OUTPUT_SNMP).longValue();

          // The first entry seen for an exporter always sets its pair, even when both interfaces
          // are zero.
          if (existingTimeAndInterfaces == null) {
            existingTimeAndInterfaces = new TimeAndInterfaces();
            existingTimeAndInterfaces.timestamp = timeMillis;
            existingTimeAndInterfaces.inInterface = inInterface;
            existingTimeAndInterfaces.outInterface = outInterface;
            byExporterIdMap.put(exporterId, existingTimeAndInterfaces);
            continue;
          }

          // A held pair is replaced by a strictly later entry with both interfaces non-zero, or by
          // any entry while the held pair is 0/0, and ties keep the earlier pair. Example: held
          // (t=300, 0, 0) is replaced by (t=100, 1, 2) despite the older time, and a later (t=400,
          // 0, 5) would not then replace (1, 2).
          if ( (timeMillis > existingTimeAndInterfaces.timestamp && inInterface != 0 && outInterface != 0) ||
               (existingTimeAndInterfaces.inInterface == 0 && existingTimeAndInterfaces.outInterface == 0)) {
            TimeAndInterfaces timeAndInterfacesNew = new TimeAndInterfaces();
            timeAndInterfacesNew.timestamp = timeMillis;
            timeAndInterfacesNew.inInterface = inInterface;
            timeAndInterfacesNew.outInterface = outInterface;
            byExporterIdMap.put(exporterId, timeAndInterfacesNew);
          }
        } catch (NoSuchFieldException | InvalidDataException e) {
          // An entry whose fields cannot be read is logged and skipped, so it has no say in the
          // chosen pair.
          LOGGER.error("", e);
        }
      }
    }

    List<Map<FlexDataEntry, FlexIntervalData>> aggregateDataListNew = new ArrayList<>();
    for(Map<FlexDataEntry, FlexIntervalData> map : localAggregateDataList) {
      Set<Map.Entry<FlexDataEntry, FlexIntervalData>> entrySet = map.entrySet();
      Map<FlexDataEntry, FlexIntervalData> newMap = new HashMap<>();
      for(Map.Entry<FlexDataEntry, FlexIntervalData> entry : entrySet) {
        DataRecord dataRecord = entry.getKey().getDataRecord();
        try {
          ExporterId exporterId = new ExporterId(dataRecord.readFieldValue(SnmpInfoElements.EXPORTER_ID));
          TimeAndInterfaces timeAndInterfaces = byExporterIdMap.get(exporterId);
          // A missing pair means no entry for this exporter was read successfully in the first
          // pass, so the entry is dropped.
          if (timeAndInterfaces != null) {
            if (timeAndInterfaces.filter(dataRecord)) {
              newMap.put(entry.getKey(), entry.getValue());
            }
          }

        } catch (NoSuchFieldException | InvalidDataException e) {
          // Entries whose exporter id cannot be read are left out of the new map.
          LOGGER.error("", e);
        }
      }
      aggregateDataListNew.add(newMap);
    }

    return aggregateDataListNew;
  }

  /**
   * Makes the same two-pass choice as the public method, but over plain records and using each
   * record's own time.
   */
  private List<DataRecord> filterMultiplePaths(final List<DataRecord> dataRecords) {

    Map<ExporterId, TimeAndInterfaces> byExporterIdMap = new HashMap<>();

    for(DataRecord dataRecord : dataRecords) {
      try {
        ExporterId exporterId = new ExporterId(dataRecord.readFieldValue(SnmpInfoElements.EXPORTER_ID));
        long timeMillis = dataRecord.getTimeMillis();
        TimeAndInterfaces existingTimeAndInterfaces = byExporterIdMap.get(exporterId);
        if (existingTimeAndInterfaces == null) {
          existingTimeAndInterfaces = new TimeAndInterfaces();
          existingTimeAndInterfaces.timestamp = timeMillis;
          existingTimeAndInterfaces.inInterface = dataRecord.readFieldValue(SnmpInfoElements.INTERFACE_INDEX).longValue();
          existingTimeAndInterfaces.outInterface = dataRecord.readFieldValue(SnmpInfoElements.OUTPUT_SNMP).longValue();
          byExporterIdMap.put(exporterId, existingTimeAndInterfaces);
          continue;
        }

        // Unlike the aggregate version, any strictly later record replaces the pair, even when its
        // interfaces are zero.
        if (timeMillis > existingTimeAndInterfaces.timestamp ||
            (existingTimeAndInterfaces.inInterface == 0 && existingTimeAndInterfaces.outInterface == 0)) {
          TimeAndInterfaces timeAndInterfacesNew = new TimeAndInterfaces();
          timeAndInterfacesNew.timestamp = timeMillis;
          timeAndInterfacesNew.inInterface = dataRecord.readFieldValue(SnmpInfoElements.INTERFACE_INDEX).longValue();
          timeAndInterfacesNew.outInterface = dataRecord.readFieldValue(SnmpInfoElements.OUTPUT_SNMP).longValue();
          byExporterIdMap.put(exporterId, timeAndInterfacesNew);
        }
      } catch (NoSuchFieldException | InvalidDataException e) {
        LOGGER.error("", e);
      }
    }

    List<DataRecord> filteredDataRecords = new ArrayList<>();
    // The output keeps the matching records in their input order.
    for(DataRecord dataRecord : dataRecords) {
      try {
        ExporterId exporterId = new ExporterId(dataRecord.readFieldValue(SnmpInfoElements.EXPORTER_ID));
        TimeAndInterfaces timeAndInterfaces = byExporterIdMap.get(exporterId);
        if (timeAndInterfaces != null) {
          if (timeAndInterfaces.filter(dataRecord)) {
            filteredDataRecords.add(dataRecord);
          }
        }
      } catch (NoSuchFieldException | InvalidDataException e) {
        LOGGER.error("", e);
      }
    }

    return filteredDataRecords;
  }

  /**
   * Chosen pair for one exporter; timestamp is only compared while choosing, and matching looks at
   * the two interfaces alone.
   */
  public static class TimeAndInterfaces {
    private long timestamp;
    private long inInterface;
    private long outInterface;

    /**
     * True only when both the input and output interface of the record equal the stored pair, and
     * a record whose fields cannot be read never matches.
     */
    public boolean filter(DataRecord dataRecord) {
      try {
        return inInterface == dataRecord.readFieldValue(SnmpInfoElements.INTERFACE_INDEX).longValue() &&
            outInterface == dataRecord.readFieldValue(SnmpInfoElements.OUTPUT_SNMP).longValue();
      } catch (InvalidDataException | NoSuchFieldException e) {
        LOGGER.error("", e);
      }
      return false;
    }
  }
}
