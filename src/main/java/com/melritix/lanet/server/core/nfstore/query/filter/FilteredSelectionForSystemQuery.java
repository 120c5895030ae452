/*
 * Wraps an iterator of raw flow data records in a lazy iterator that yields, as FlexDataRecord
 * wrappers, only the records that pass an optional template filter and a required record filter.
 * Two public factory methods build the iterator, and the shorter one supplies a shared map built
 * from an empty device map. Inside hasNext, each raw record is paired with the next
 * field-extractor cache when a cache iterator is given, checked against the template filter, and
 * wrapped. The wrapper may then have its input and output interface indexes rewritten from
 * per-exporter interface tables, and finally goes to the record filter. The cache iterator
 * advances in step with the record iterator, one cache per record.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import cern.colt.map.OpenIntIntHashMap;
import cern.colt.map.OpenIntObjectHashMap;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.field.FieldExtractorCache;
import com.melritix.lanet.commons.core.devicestore.InterfaceInfoHelper;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMapForFilter;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecordImpl;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class FilteredSelectionForSystemQuery {

  private FilteredSelectionForSystemQuery() {
  }

  /**
   * Reads ahead by at most one accepted record, held in nextFlexDataRecord, so repeated hasNext
   * calls consume no further input once a record is buffered.
   */
  private static class FilteredFlexDataRecordIterator implements Iterator<FlexDataRecord> {

    private final Iterator<DataRecord> dataRecordIter;

    /**
     * May be null; otherwise one element is taken for every data record, so it needs at least as
     * many elements as dataRecordIter or its next() will fail.
     */
    private final Iterator<FieldExtractorCache> fieldExtractorCacheIter;

    private final Filter filter;

    /**
     * May be null, in which case every template passes.
     */
    private final TemplateFilter templateFilter;

    private final DeviceToInterfaceInfoMapForFilter deviceToInterfaceInfoMapFilter;

    /**
     * Accepted record waiting to be returned; null means nothing is buffered.
     */
    private FlexDataRecord nextFlexDataRecord = null;

    /**
     * Both per-exporter tables are fetched once at construction and then read for every record.
     */
    private final ImmutableMap<ExporterId, OpenIntObjectHashMap> exporterIdInterfaceInfoMapInt;

    private final ImmutableMap<ExporterId, OpenIntIntHashMap> exporterIdInterfaceIpAddressesInt;

    /**
     * Memoizes the template filter's verdict per template object; lookups use identity, so two
     * equal but distinct template instances are each evaluated once.
     */
    private final IdentityHashMap<BareTemplate, Boolean> templateFilteredMap = new IdentityHashMap<>();

    private FilteredFlexDataRecordIterator(Iterator<DataRecord> dataRecordIter,
            Iterator<FieldExtractorCache> fieldExtractorCacheIter,
            Filter filter, TemplateFilter templateFilter,
            DeviceToInterfaceInfoMapForFilter deviceToInterfaceInfoMapFilter) {
      // The cache iterator and template filter are left unchecked because null is allowed for
      // both.
      ValidationUtils.checkNull(dataRecordIter);
      ValidationUtils.checkNull(filter);
      ValidationUtils.checkNull(deviceToInterfaceInfoMapFilter);
      this.dataRecordIter = dataRecordIter;
      this.fieldExtractorCacheIter = fieldExtractorCacheIter;
      this.filter = filter;
      this.templateFilter = templateFilter;
      this.deviceToInterfaceInfoMapFilter = deviceToInterfaceInfoMapFilter;
      exporterIdInterfaceInfoMapInt = deviceToInterfaceInfoMapFilter.getExporterIdInterfaceInfoMapInt();
      exporterIdInterfaceIpAddressesInt = deviceToInterfaceInfoMapFilter.getExporterIdInterfaceIpAddressesInt();
    }

    @Override
    public boolean hasNext() {
      // Pulls and discards records until one is accepted or input runs out; a rejected record
      // never ends the loop.
      while (nextFlexDataRecord == null && dataRecordIter.hasNext()) {
        DataRecord dataRecord = dataRecordIter.next();
        // The cache is taken before the template check so that skipped records still consume their
        // cache and the two iterators stay aligned.
        FieldExtractorCache fieldExtractorCache = fieldExtractorCacheIter != null ? fieldExtractorCacheIter
                .next() : null;

        if (templateFilter != null) {
          BareTemplate template = dataRecord.getTemplate().getBareTemplate();
          Boolean isAccepted = templateFilteredMap.get(template);
          // The first record with a given template asks the filter and stores the answer, false
          // included; later records with the same template object reuse it.
          if (isAccepted == null) {
            isAccepted = templateFilter.accept(template);
            templateFilteredMap.put(template, isAccepted);
          }
          if (!isAccepted.booleanValue()) {
            continue;
          }
        }

        FlexDataRecord flexDataRecord = new FlexDataRecordImpl(dataRecord);

        flexDataRecord.setFieldExtractorCache(fieldExtractorCache);

        if (!deviceToInterfaceInfoMapFilter.isEmptyDeviceMaps()) {
          ExporterId exporterId = dataRecord.getExporterId();
          OpenIntIntHashMap interfaceIpAddressesInt = exporterIdInterfaceIpAddressesInt.get(exporterId);

          // Exporters without an interface IP table, or with an empty one, skip index adjustment.
          if (interfaceIpAddressesInt != null && !interfaceIpAddressesInt.isEmpty()) {
            IpAddress srcIpAddress = NetFlowEntryBusinessLogic.getSrcIpAddress(flexDataRecord);
            // Both addresses must be IPv4-compatible, because each one's IPv4 value is passed to
            // the interface helper below.
            if (srcIpAddress != null && srcIpAddress.isIpv4Compatible()) {
              IpAddress dstIpAddress = NetFlowEntryBusinessLogic.getDstIpAddress(flexDataRecord);
              if (dstIpAddress != null && dstIpAddress.isIpv4Compatible()) {
                FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();

                // IPFIX records read the SnmpInfoElements elements directly; every other version
                // uses the NetFlow v9 variants resolved at class load.
                InfoElement<UnsignedInteger> inputIE = (flowVersion == FlowVersion.IPFIX) ? SnmpInfoElements.INTERFACE_INDEX
                        : INTERFACE_INDEX_V9;

                InfoElement<UnsignedInteger> outputIE = (flowVersion == FlowVersion.IPFIX) ? SnmpInfoElements.OUTPUT_SNMP
                        : OUTPUT_SNMP_V9;

                UnsignedInteger inputInterface = null;
                UnsignedInteger outputInterface = null;
                // If the input read throws, the output read never runs and both stay null; if only
                // the output read throws, the input value is kept and still adjusted.
                try {
                  inputInterface = flexDataRecord.readFieldValueOrNull(inputIE);
                  outputInterface = flexDataRecord.readFieldValueOrNull(outputIE);
                }
                catch (InvalidDataException e) { // NOPMD
                  // ignore
                }
                // May be null for this exporter; it is passed to the helper as is.
                OpenIntObjectHashMap interfaceInfoMapInt = exporterIdInterfaceInfoMapInt
                        .get(exporterId);

                if (inputInterface != null) {
                  int adjustedSrcIfIndex = InterfaceInfoHelper.getInterfaceIndex(inputInterface
                          .intValue(),
                                                                                 interfaceIpAddressesInt,
                                                                                 interfaceInfoMapInt,
                                                                                 srcIpAddress
                                                                                         .getIpv4Address()
                                                                                         .getValue());

                  // Only an index that differs from the one read is stored, as a ghost value for
                  // the input element; an unchanged index leaves the wrapper as it was.
                  if (adjustedSrcIfIndex != inputInterface.intValue()) {
                    flexDataRecord.setGhostValue(inputIE, new UnsignedInteger(adjustedSrcIfIndex));
                  }
                }
                if (outputInterface != null) {
                  int adjustedDstIfIndex = InterfaceInfoHelper.getInterfaceIndex(outputInterface
                          .intValue(),
                                                                                 interfaceIpAddressesInt,
                                                                                 interfaceInfoMapInt,
                                                                                 dstIpAddress
                                                                                         .getIpv4Address()
                                                                                         .getValue());

                  // Same rule for the output side, using the destination address.
                  if (adjustedDstIfIndex != outputInterface.intValue()) {
                    flexDataRecord.setGhostValue(outputIE, new UnsignedInteger(adjustedDstIfIndex));
                  }
                }
              }
            }
          }
        }

        // Runs after any adjustment, so the filter is given the wrapper carrying the ghost values.
        if (filter.accept(flexDataRecord)) {
          nextFlexDataRecord = flexDataRecord;
        }
      }

      return nextFlexDataRecord != null;
    }

    @Override
    public FlexDataRecord next() {
      // hasNext fills the buffer, so next works without a prior hasNext; clearing the buffer lets
      // the following call advance to a new record.
      if (hasNext()) {
        FlexDataRecord returnFlexDataRecord = nextFlexDataRecord;
        nextFlexDataRecord = null;
        return returnFlexDataRecord;
      }
      throw new NoSuchElementException();
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * NetFlow v9 forms of the input and output interface elements, resolved once.
   */
  private static final InfoElement<UnsignedInteger> INTERFACE_INDEX_V9 = SnmpInfoElements
          .getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.INTERFACE_INDEX);

  private static final InfoElement<UnsignedInteger> OUTPUT_SNMP_V9 = SnmpInfoElements
          .getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.OUTPUT_SNMP);

  /**
   * One shared instance, built from an empty DeviceToInterfaceInfoMap, is handed to every iterator
   * made by the four-argument factory.
   */
  private static final DeviceToInterfaceInfoMapForFilter EMPTY_DEVICE_TO_INTERFACE_INFO_MAP_FOR_FILTER = new DeviceToInterfaceInfoMapForFilter(new DeviceToInterfaceInfoMap());

  /**
   * Delegates to the full factory with the shared map.
   */
  public static Iterator<FlexDataRecord> filter(Iterator<DataRecord> dataRecordIter,
          Iterator<FieldExtractorCache> fieldExtractorCacheIter,
          Filter filter, TemplateFilter templateFilter) {
    ValidationUtils.checkNull(dataRecordIter);
    ValidationUtils.checkNull(filter);

    return filter(dataRecordIter,
                  fieldExtractorCacheIter,
                  filter,
                  templateFilter,
                  EMPTY_DEVICE_TO_INTERFACE_INFO_MAP_FOR_FILTER);

  }

  /**
   * Validates the required arguments and returns the lazy iterator; no input is read until hasNext
   * or next is called.
   */
  public static Iterator<FlexDataRecord> filter(Iterator<DataRecord> dataRecordIter,
          Iterator<FieldExtractorCache> fieldExtractorCacheIter,
          Filter filter, TemplateFilter templateFilter,
          DeviceToInterfaceInfoMapForFilter deviceToInterfaceInfoMapFilter) {
    ValidationUtils.checkNull(dataRecordIter);
    ValidationUtils.checkNull(filter);
    ValidationUtils.checkNull(deviceToInterfaceInfoMapFilter);

    return new FilteredFlexDataRecordIterator(dataRecordIter,
                                              fieldExtractorCacheIter,
                                              filter,
                                              templateFilter,
                                              deviceToInterfaceInfoMapFilter);

  }
}
