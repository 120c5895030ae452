/*
 * Groups one device's flow records in a time range by source IPv4 address, destination IPv4
 * address, port and protocol, or DSCP, and returns up to topN rows of bytes, duration and bit rate
 * for each group. call picks one of two paths by polling interval. Below 60000 it runs
 * aggregateIgnoreDuplicatesByField, which uses processCollector's two store queries. Otherwise it
 * runs aggregateCollectorMinuteInterval, which uses processCollectorMinuteInterval's single query.
 * Either path fills three EfficientInternalAggregateData maps that share the same encoded int key,
 * then ranks keys by bytes and puts requested forced keys first. cancel clears a shared
 * AtomicBoolean that every read loop checks, which ends the scan early with partial totals.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.analysis;

import cern.colt.list.DoubleArrayList;
import cern.colt.list.IntArrayList;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.log.Log4jMsgLoggers;
import com.melritix.commons.log.MsgLogger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.ip.port.PortAssignment;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.ip.util.TypeConversionUtils;
import com.melritix.lanet.commons.core.netflow.AggregatorBitRateAggregationType;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPort;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFProtocol;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.QueryPath;
import com.melritix.lanet.commons.core.tech.netflow.task.FlowSampler;
import com.melritix.lanet.commons.core.tech.netflow.task.FlowSamplerResolver;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.dto.inter.AggregationTypeKeys;
import com.melritix.lanet.commons.remote.netflow.dto.inter.BytesDurationAndRate;
import com.melritix.lanet.commons.remote.netflow.dto.inter.InterfaceAggregateData;
import com.melritix.lanet.node.distribution.flow.RawFlowStoreSchemaManager;
import com.melritix.lanet.server.core.nfstore.NFStoreIterable;
import com.melritix.lanet.server.core.nfstore.impl.flowstore.LegacyFlowStoreUtils;
import com.melritix.lanet.server.core.nfstore.query.filter.DisplayNetFlowSwitchTimeFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.nfstore.query.filter.FilteredNetFlowEntrySelection;
import com.melritix.lanet.server.core.tech.flow.filter.RequiredFieldSetsFilter;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each instance carries the parameters of one query, and call runs it. The run flag belongs to the
 * instance and nothing sets it back to true, so after cancel any later call skips every read loop.
 * Its rows then come only from forced keys, as zero rows.
 */
public class FlowInterfaceBitRateQuery implements Cancellable<List<InterfaceAggregateData>> {
   /**
    * Integer.MAX_VALUE lies outside the 16-bit port range, so it can mark a missing port field
    * without clashing with a real port. The scan loops drop any entry whose resolved port equals
    * it.
    */
   private static final int INVALID_PORT = Integer.MAX_VALUE;
   /**
    * Marks a missing protocol field when resolvePortAppName builds its lookup arguments.
    */
   private static final int INVALID_PROTOCOL = 255;

   private static final Logger LOGGER = LogManager.getLogger();
   /**
    * Warning logger built with a 30-second throttle interval, given in milliseconds. It is filled
    * with the device serial whenever a PORT entry's port can't be resolved, so a steady run of
    * such entries doesn't flood the log.
    */
   private static final MsgLogger THROTTLED_UNRESOLVED_APPLICATION = Log4jMsgLoggers.createThrottled(LOGGER, Level.WARN,
         "Unable to resolve application name due to insufficient entry information for device %s",
         Duration.ofSeconds(30).toMillis());

   /**
    * Each read loop checks this before taking the next entry. cancel sets it to false, and the
    * loop then stops with whatever totals it has gathered.
    */
   private AtomicBoolean runProcess = new AtomicBoolean(true);

   private final FlowStore flowStore;
   private final AggregatorBitRateAggregationType aggregationType;
   private final List<String> forcedGrabKeys;
   private final int topN;
   private final DeviceSerial deviceSerial;
   /**
    * Derived from deviceSerial in the constructor. The one-element exporterIds list below forms
    * processCollector's query path, while the minute path derives its own id from its deviceSerial
    * parameter.
    */
   private final ExporterId exporterId;
   private final List<ExporterId> exporterIds;

   private final long startTime;
   private final long endTime;
   /**
    * call compares this with 60000 to choose a path. It also serves as the divisor duration when
    * computing rates for short flows and for the first pass of processCollector.
    */
   private final long pollingInterval;

   /**
    * Applied only by the minute path. lessThanThresholdFilter filters the full-range pass of
    * processCollector, and moreThanThresholdFilter filters its last-minute pass.
    */
   private final Filter oneMinuteFilter;
   private final DisplayNetFlowSwitchTimeFilter lessThanThresholdFilter;
   private final DisplayNetFlowSwitchTimeFilter moreThanThresholdFilter;

   /**
    * May be null, in which case every entry's byte count is used without sampler scaling.
    */
   private final ImmutableMap<FlowSampler, FlowSamplerResolver.SamplerRatios> flowSamplerMap;

   /**
    * Passed to every FilteredNetFlowEntrySelection as its interface filter, alongside the time
    * filter.
    */
   private final InterfaceInfoMap interfaceInfoMap;

   private final PortAssignmentsManager portAssignmentsManager;

   public FlowInterfaceBitRateQuery(
         FlowStore flowStore,
         PortAssignmentsManager portAssignmentsManager,
         AggregatorBitRateAggregationType aggregationType,
         List<String> forcedGrabKeys,
         int topN,
         DeviceSerial deviceSerial,
         long startTime,
         long endTime,
         long pollingInterval,
         InterfaceInfoMap interfaceInfoMap,
         Filter oneMinuteFilter,
         DisplayNetFlowSwitchTimeFilter lessThanThresholdFilter,
         DisplayNetFlowSwitchTimeFilter moreThanThresholdFilter,
         ImmutableMap<FlowSampler, FlowSamplerResolver.SamplerRatios> flowSamplerMap
   ) {
      // Only these arguments are checked. flowStore, portAssignmentsManager, pollingInterval, the
      // three filters and flowSamplerMap are stored as given; a null flowSamplerMap is handled
      // during the scan.
      ValidationUtils.checkNull(aggregationType);
      ValidationUtils.checkNull(forcedGrabKeys);
      ValidationUtils.checkNegative(topN);
      ValidationUtils.checkNull(deviceSerial);
      ValidationUtils.checkNegative(startTime);
      ValidationUtils.checkNegative(endTime);
      ValidationUtils.checkNull(interfaceInfoMap);

      this.flowStore = flowStore;
      this.aggregationType = aggregationType;
      this.forcedGrabKeys = forcedGrabKeys;
      this.topN = topN;
      this.deviceSerial = deviceSerial;
      this.exporterId = ExporterId.fromDeviceSerial(this.deviceSerial);
      this.exporterIds = Arrays.asList(this.exporterId);
      this.startTime = startTime;
      this.endTime = endTime;
      this.pollingInterval = pollingInterval;
      this.interfaceInfoMap = interfaceInfoMap;
      this.portAssignmentsManager = portAssignmentsManager;

      this.oneMinuteFilter = oneMinuteFilter;

      this.lessThanThresholdFilter = lessThanThresholdFilter;
      this.moreThanThresholdFilter = moreThanThresholdFilter;

      this.flowSamplerMap = flowSamplerMap;
   }

   /**
    * Maps a decoded TOS string to a DSCP display name by dropping its two low-order bits and using
    * the result as an index into Dscp.values().
    */
   private static String getDscpString(String tos) {
      int tosInt = 0;
      try {
         tosInt = Integer.parseInt(tos);
      } catch(NumberFormatException nfe) {
         // Unparseable text falls back to 0, so it maps to the first entry of Dscp.values().
         tosInt = 0;
      }
      // Shifting right by two keeps the upper six bits. For example, "184" parses to 184, and 184
      // >> 2 gives 46, the index used below.
      tosInt = tosInt >> 2;
      return Dscp.values().get(tosInt).getDisplayName();
   }

   @Override
   public void cancel() {
      // Only clears the flag. A scan in progress stops at its next loop check, and call still
      // returns a list built from the partial totals.
      this.runProcess.set(false);
   }

   @Override
   public List<InterfaceAggregateData> call() {
      // Intervals below 60000, the same unit as the one-minute window that processCollector
      // queries before endTime, take the two-pass path. An interval of one minute or more takes
      // the single pass, which uses each flow's own duration.
      if(this.pollingInterval < 60000) {
         return aggregateIgnoreDuplicatesByField(this.flowStore, this.deviceSerial, this.aggregationType, this.forcedGrabKeys, this.topN, this.startTime, this.endTime, this.pollingInterval, this.interfaceInfoMap, this.portAssignmentsManager);
      }

      return aggregateCollectorMinuteInterval(this.flowStore, this.deviceSerial, this.aggregationType, this.forcedGrabKeys, this.topN, this.startTime, this.endTime, this.pollingInterval, this.interfaceInfoMap, this.portAssignmentsManager);
   }

   /**
    * Ranks keys for the minute path. processCollectorMinuteInterval fills three maps keyed by one
    * encoded int, and the byte totals are then sorted. Rows come in priority order: forced keys
    * found in the data, then forced keys with no data as zero rows, then the highest-byte keys.
    * Building stops as soon as topN rows exist.
    */
   private List<InterfaceAggregateData> aggregateCollectorMinuteInterval(FlowStore flowStore, DeviceSerial deviceSerial, AggregatorBitRateAggregationType aggregationType, List<String> forcedGrabKeys, int topN, long startTime, long endTime, long pollingInterval, InterfaceInfoMap interfaceInfoMap, PortAssignmentsManager portAssignmentsManager) {
      // A topN of zero returns before any flow query runs. The size argument is only a capacity
      // hint, so the list is empty.
      if(topN == 0) {
         return new ArrayList<>(forcedGrabKeys.size());
      }

      // The three maps share keys and hold summed bytes, summed durations and summed rates. Only
      // the bytes instance's totalAggregate is touched by the scan.
      EfficientInternalAggregateData aggregationTypeBytesAggregateData = new EfficientInternalAggregateData();
      EfficientInternalAggregateData aggregationTypeDurationAggregateData = new EfficientInternalAggregateData();
      EfficientInternalAggregateData aggregationTypeRateAggregateData = new EfficientInternalAggregateData();

      // Built once from the port assignments and reused for every entry's port resolution during
      // the scan.
      Map<ImmutablePair<Integer, Integer>, PortAssignment> portAssignmentMap = NFUtils.getPortAssignmentMap(portAssignmentsManager);

      // Turns an encoded int key back into the string shown for a row. That is an address for the
      // IP types, port and protocol text for PORT, and the TOS value for DSCP.
      TypeConversionUtils.IntDecoder decoder = getIntDecoder(aggregationType, portAssignmentsManager);

      ExporterId exporterId = ExporterId.fromDeviceSerial(deviceSerial);

      processCollectorMinuteInterval(flowStore, exporterId, aggregationTypeBytesAggregateData, aggregationTypeDurationAggregateData, aggregationTypeRateAggregateData, portAssignmentMap, aggregationType, forcedGrabKeys, topN, startTime, endTime, pollingInterval, interfaceInfoMap, portAssignmentsManager);

      // Both lists are sized to the number of distinct keys and filled in one call, ordered by
      // byte total, so index i in one matches index i in the other.
      IntArrayList sortedKeys = new IntArrayList(aggregationTypeBytesAggregateData.aggregateMap.size());
      DoubleArrayList sortedBytes = new DoubleArrayList(aggregationTypeBytesAggregateData.aggregateMap.size());
      aggregationTypeBytesAggregateData.aggregateMap.pairsSortedByValue(sortedKeys, sortedBytes);
      // The capacity is the smaller of topN and the number of keys.
      List<InterfaceAggregateData> localTopNResults = new ArrayList<>(topN > sortedKeys.size() ? sortedKeys.size() : topN);

      // Walking from the last index visits keys from the highest byte total downward. For example,
      // with totals A=500, B=900, C=200 and topN 2, this list holds B, then A.
      for(int i = sortedKeys.size() - 1; i >= 0 && localTopNResults.size() < topN; --i) {
         // The maps store doubles, and the casts truncate, so 1234.9 bytes becomes 1234.
         long bytes = (long) sortedBytes.get(i);
         long duration = (long) aggregationTypeDurationAggregateData.aggregateMap.get(sortedKeys.get(i));
         float rate = (float) aggregationTypeRateAggregateData.aggregateMap.get(sortedKeys.get(i));
         // The decoded string is the row's default key. DSCP rows add a display name, and PORT
         // rows replace the key below.
         AggregationTypeKeys keys = new AggregationTypeKeys(decoder.decode(sortedKeys.get(i)));
         if(aggregationType == AggregatorBitRateAggregationType.DSCP) {
            keys.setDscp(getDscpString(decoder.decode(sortedKeys.get(i))));
         } else if(aggregationType == AggregatorBitRateAggregationType.PORT) {
            // For PORT the int packs protocol and port. The shown key becomes just the port
            // number, and the application name is resolved from protocol and port and attached
            // separately.
            int port = TypeConversionUtils.decodePort(sortedKeys.get(i));
            int protocolIndex = TypeConversionUtils.getUnsignedByte((byte) TypeConversionUtils.decodeProtocol(sortedKeys.get(i)));
            String portApplicationString = NFResources.getPortApplicationString(protocolIndex, port, portAssignmentsManager);
            keys.setKey(String.valueOf(port));
            keys.setPortApplication(portApplicationString);
         }
         InterfaceAggregateData data = new InterfaceAggregateData(keys, new BytesDurationAndRate(bytes, duration, rate));
         localTopNResults.add(data);
      }

      // A copy, so that forced keys found in the data can be removed, leaving those with no
      // traffic for zero rows.
      List<String> remainingKeys = new ArrayList<>(forcedGrabKeys);
      List<InterfaceAggregateData> results = new ArrayList<>(forcedGrabKeys.size());

      if(forcedGrabKeys.size() > 0) {
         // The scan stops once it has as many matches as there are forced keys, or returns earlier
         // when topN rows exist.
         for(int i = sortedKeys.size() - 1; i >= 0 && results.size() < forcedGrabKeys.size(); --i) {
            String key = decoder.decode(sortedKeys.get(i));
            if(aggregationType == AggregatorBitRateAggregationType.PORT) {
               // Forced PORT keys match on the port alone, so the protocol half of the packed key
               // is ignored. The cast to short followed by getUnsignedShort keeps the value in the
               // range 0 to 65535.
               key = String.valueOf(TypeConversionUtils.getUnsignedShort((short) TypeConversionUtils.decodePort(sortedKeys.get(i))));
            }
            if(forcedGrabKeys.contains(key)) {
               long bytes = (long) sortedBytes.get(i);
               long duration = (long) aggregationTypeDurationAggregateData.aggregateMap.get(sortedKeys.get(i));
               float rate = (float) aggregationTypeRateAggregateData.aggregateMap.get(sortedKeys.get(i));
               AggregationTypeKeys keys = new AggregationTypeKeys(decoder.decode(sortedKeys.get(i)));
               if(aggregationType == AggregatorBitRateAggregationType.DSCP) {
                  keys.setDscp(getDscpString(decoder.decode(sortedKeys.get(i))));
               } else if(aggregationType == AggregatorBitRateAggregationType.PORT) {
                  int port = TypeConversionUtils.getUnsignedShort((short) TypeConversionUtils.decodePort(sortedKeys.get(i)));
                  int protocolIndex = TypeConversionUtils.getUnsignedByte((byte) TypeConversionUtils.decodeProtocol(sortedKeys.get(i)));
                  String portApplicationString = NFResources.getPortApplicationString(protocolIndex, port, portAssignmentsManager);
                  keys.setKey(String.valueOf(port));
                  keys.setPortApplication(portApplicationString);
               }
               InterfaceAggregateData data = new InterfaceAggregateData(keys, new BytesDurationAndRate(bytes, duration, rate));
               results.add(data);
               // Returning here, before remainingKeys is touched, means forced keys beyond topN
               // are cut off without zero rows.
               if(results.size() >= topN) {
                  return results;
               }
               // List.remove(Object) drops only the first equal string. If a forced key is listed
               // twice, one copy can stay and later get a zero row.
               remainingKeys.remove(key);
            }
         }
      }

      for(String remainingKey : remainingKeys) {
         // A forced key with no matching traffic still gets a row with zero bytes, duration and
         // rate, so each requested key appears until topN is reached.
         results.add(new InterfaceAggregateData(new AggregationTypeKeys(remainingKey), new BytesDurationAndRate(0, 0, 0)));
         if(results.size() >= topN) {
            return results;
         }
      }

      if(results.size() >= topN) {
         return results;
      }

      // Fills the remaining slots from the ranked list and skips rows already present. Whether a
      // row counts as present is decided by InterfaceAggregateData.equals.
      for(InterfaceAggregateData aggregateData : localTopNResults) {
         if(!results.contains(aggregateData)) {
            results.add(aggregateData);
            if(results.size() >= topN) {
               return results;
            }
         }
      }
      return results;
   }

   /**
    * Single pass over startTime to endTime for one exporter, filtered by oneMinuteFilter and the
    * interface map. Flows lasting 50000 or more add their own duration and a rate over that
    * duration. Shorter flows add bytes and a rate over pollingInterval but leave the key's
    * duration total unchanged.
    */
   private void processCollectorMinuteInterval(
         FlowStore flowStore,
         ExporterId exporterId,
         EfficientInternalAggregateData aggregationTypeBytesAggregateData,
         EfficientInternalAggregateData aggregationTypeDurationAggregateData,
         EfficientInternalAggregateData aggregationTypeRateAggregateData,
         Map<ImmutablePair<Integer, Integer>, PortAssignment> portAssignmentMap,
         AggregatorBitRateAggregationType aggregationType,
         List<String> forcedGrabKeys,
         int topN,
         long startTime,
         long endTime,
         long pollingInterval,
         InterfaceInfoMap interfaceInfoMap,
         PortAssignmentsManager portAssignmentsManager
   ) {
      // Let's retrieve a flowStore entry selection for data between startTime and endTime
      QueryPath queryPath = RawFlowStoreSchemaManager.resolveQueryPathForDevicesAsExporterIds(exporterId);
      // The required field sets of NETFLOW and MEDIANET are merged into one list, which the query
      // uses as its template filter.
      List<Collection<InfoElementId>> infoElementIdFilter = new ArrayList<>();
      infoElementIdFilter.addAll(FlowTechnologyType.NETFLOW.getDefinition().getRequiredFields());
      infoElementIdFilter.addAll(FlowTechnologyType.MEDIANET.getDefinition().getRequiredFields());
      RequiredFieldSetsFilter requiredFieldSetsFilter = new RequiredFieldSetsFilter(infoElementIdFilter);
      // Wraps the store's record iterator as NetFlowEntry objects. It must be closed, which the
      // finally block below does.
      NFStoreIterable<NetFlowEntry> selection = LegacyFlowStoreUtils.recordResourceIteratorToEntryIterable(
            flowStore.queryFlowRecords(new FlowStoreQueryParams()
                  .setQueryPath(queryPath)
                  .setTemplateFilter(requiredFieldSetsFilter)
                  .setTimeRange(startTime, endTime)
            ));

      try {
         // Adds oneMinuteFilter and the interface filter on top of the store's time range and
         // template filter.
         FilteredNetFlowEntrySelection filteredSelection = new FilteredNetFlowEntrySelection(selection, this.oneMinuteFilter, interfaceInfoMap /* interfaceFilter */);
         Iterator<NetFlowEntry> flowIterator = filteredSelection.iterator();

         long runningTotal = 0L;
         while(flowIterator.hasNext() && this.runProcess.get()) {
            NetFlowEntry entry = flowIterator.next();

            // We need to use long here because outBytes can be really high because of sampling
            long outBytes = entry.getOutBytes().getRawValue();
            if(this.flowSamplerMap != null) {
               // Scales the entry's bytes by its sampler rate when one resolves. For example, 1500
               // bytes with a sampler of 100 counts as 150000, and the long keeps such products
               // from overflowing an int.
               Integer sampler = FlowSamplerResolver.getSampler(entry.getFlexDataRecord(), this.flowSamplerMap);
               if(sampler != null) {
                  outBytes *= sampler.intValue();
               }
            }

            // The duration is last switched minus first switched, taken as ints. For example,
            // first 10000 and last 70000 give 60000, which takes the long-flow branch below.
            long duration = entry.getLastSwitched().getRawValue().intValue() - entry.getFirstSwitched().getRawValue().intValue();
            Integer key = null;

            // IP types use the IPv4 address's int value as the key. An address that isn't
            // IPv4-compatible leaves the key null, so the entry adds nothing.
            if(aggregationType == AggregatorBitRateAggregationType.SOURCE_IP_ADDRESS && entry.getSrcIPAddress().getObjectValue().isIpv4Compatible()) {
               key = ((Ipv4Address) entry.getSrcIPAddress().getObjectValue()).getValue();
            } else if(aggregationType == AggregatorBitRateAggregationType.DESTINATION_IP_ADDRESS && entry.getDstIPAddress().getObjectValue().isIpv4Compatible()) {
               key = ((Ipv4Address) entry.getDstIPAddress().getObjectValue()).getValue();
            } else if(aggregationType == AggregatorBitRateAggregationType.PORT) {
               Pair<Integer, String> pair = resolvePortAppName(portAssignmentMap, entry);
               // A null or INVALID_PORT result means the port couldn't be resolved, so the entry
               // is skipped after a throttled warning.
               if(pair.getFirst() != null && INVALID_PORT != pair.getFirst()) {
                  // Packs the protocol byte and the port short into one int. decodePort and
                  // decodeProtocol read it back when the rows are built.
                  key = TypeConversionUtils.encodePortProtocol(entry.getProtocol().getRawValue().byteValue(), pair.getFirst().shortValue());
               } else {
                  THROTTLED_UNRESOLVED_APPLICATION.log(entry.getDeviceSerial());
               }
            } else if(aggregationType == AggregatorBitRateAggregationType.DSCP && entry.getTos() != null) {
               // The key holds the raw TOS byte, not the shifted DSCP value. getDscpString does
               // the shift when the rows are built.
               key = new Integer(entry.getTos().getRawValue().byteValue());
            }
            if(null != key) {
               // For example, a flow lasting 40000 takes the else branch and is rated over
               // pollingInterval instead of its own duration.
               if(duration >= 50000) {  // proper duration
                  runningTotal += outBytes;
                  double keyBytesRunningTotal = aggregationTypeBytesAggregateData.aggregateMap.get(key);
                  double keyDurationRunningTotal = aggregationTypeDurationAggregateData.aggregateMap.get(key);
                  double keyRateRunningTotal = aggregationTypeRateAggregateData.aggregateMap.get(key);
                  keyBytesRunningTotal += outBytes;
                  keyDurationRunningTotal += duration;
                  keyRateRunningTotal += NFUtils.computeBitRate(outBytes, duration);
                  aggregationTypeBytesAggregateData.aggregateMap.put(key, keyBytesRunningTotal);
                  aggregationTypeDurationAggregateData.aggregateMap.put(key, keyDurationRunningTotal);
                  aggregationTypeRateAggregateData.aggregateMap.put(key, keyRateRunningTotal);
               } else { // use polling interval
                  runningTotal += outBytes;
                  double keyBytesRunningTotal = aggregationTypeBytesAggregateData.aggregateMap.get(key);
                  double keyRateRunningTotal = aggregationTypeRateAggregateData.aggregateMap.get(key);
                  keyBytesRunningTotal += outBytes;
                  // Only bytes and rate change here. The duration map is left as is, so short
                  // flows never add to a key's duration.
                  keyRateRunningTotal += NFUtils.computeBitRate(outBytes, pollingInterval);
                  aggregationTypeBytesAggregateData.aggregateMap.put(key, keyBytesRunningTotal);
                  aggregationTypeRateAggregateData.aggregateMap.put(key, keyRateRunningTotal);
               }
            }
            aggregationTypeBytesAggregateData.totalAggregate += runningTotal;
         }
      } finally {
         // Closing in finally releases the store iterator even when the scan ends through cancel
         // or an exception.
         selection.close();
      }
   }

   /**
    * Both IP types share IPDecoder, PORT needs the port assignments to build its decoder, and DSCP
    * uses TosDecoder. Any other type returns null.
    */
   private static TypeConversionUtils.IntDecoder getIntDecoder(AggregatorBitRateAggregationType aggregationType, PortAssignmentsManager portAssignmentsManager) {
      if(aggregationType == AggregatorBitRateAggregationType.SOURCE_IP_ADDRESS) {
         return new TypeConversionUtils.IPDecoder();
      } else if(aggregationType == AggregatorBitRateAggregationType.DESTINATION_IP_ADDRESS) {
         return new TypeConversionUtils.IPDecoder();
      } else if(aggregationType == AggregatorBitRateAggregationType.PORT) {
         return new TypeConversionUtils.PortProtocolDecoder(portAssignmentsManager);
      } else if(aggregationType == AggregatorBitRateAggregationType.DSCP) {
         return new TypeConversionUtils.TosDecoder();
      }
      return null;
   }

   /**
    * Ranks keys for the sub-minute path with the same priority order as the minute builder. Its
    * maps are filled by processCollector, so the duration of a key seen in the first pass starts
    * from pollingInterval.
    */
   private List<InterfaceAggregateData> aggregateIgnoreDuplicatesByField(FlowStore flowStore, DeviceSerial deviceSerial, AggregatorBitRateAggregationType aggregationType, List<String> forcedGrabKeys, int topN, long startTime, long endTime, long pollingInterval, InterfaceInfoMap interfaceInfoMap, PortAssignmentsManager portAssignmentsManager) {
      // Like the minute builder, a topN of zero returns an empty list before any query runs.
      if(topN == 0) {
         return new ArrayList<>(forcedGrabKeys.size());
      }
      EfficientInternalAggregateData aggregationTypeBytesAggregateData = new EfficientInternalAggregateData();
      EfficientInternalAggregateData aggregationTypeDurationAggregateData = new EfficientInternalAggregateData();
      EfficientInternalAggregateData aggregationTypeRateAggregateData = new EfficientInternalAggregateData();
      Map<ImmutablePair<Integer, Integer>, PortAssignment> portAssignmentMap = NFUtils.getPortAssignmentMap(portAssignmentsManager);
      TypeConversionUtils.IntDecoder decoder = getIntDecoder(aggregationType, portAssignmentsManager);
      processCollector(flowStore, aggregationTypeBytesAggregateData, aggregationTypeDurationAggregateData, aggregationTypeRateAggregateData, portAssignmentMap, aggregationType, forcedGrabKeys, topN, startTime, endTime, pollingInterval, interfaceInfoMap, portAssignmentsManager);
      IntArrayList sortedKeys = new IntArrayList(aggregationTypeBytesAggregateData.aggregateMap.size());
      DoubleArrayList sortedBytes = new DoubleArrayList(aggregationTypeBytesAggregateData.aggregateMap.size());
      aggregationTypeBytesAggregateData.aggregateMap.pairsSortedByValue(sortedKeys, sortedBytes);
      List<InterfaceAggregateData> localTopNResults = new ArrayList<>(topN > sortedKeys.size() ? sortedKeys.size() : topN);
      // Reads the sorted lists from the end, giving descending byte totals, and stops at topN
      // rows.
      for(int i = sortedKeys.size() - 1; i >= 0 && localTopNResults.size() < topN; --i) {
         long bytes = (long) sortedBytes.get(i);
         long duration = 0;
         float rate = 0f;
         duration = (long) aggregationTypeDurationAggregateData.aggregateMap.get(sortedKeys.get(i));
         rate = (float) aggregationTypeRateAggregateData.aggregateMap.get(sortedKeys.get(i));
         AggregationTypeKeys keys = new AggregationTypeKeys(decoder.decode(sortedKeys.get(i)));
         if(aggregationType == AggregatorBitRateAggregationType.DSCP) {
            keys.setDscp(getDscpString(decoder.decode(sortedKeys.get(i))));
         } else if(aggregationType == AggregatorBitRateAggregationType.PORT) {
            // The shown key is the port number alone. The application name comes from the unpacked
            // protocol and port.
            int port = TypeConversionUtils.decodePort(sortedKeys.get(i));
            int protocolIndex = TypeConversionUtils.getUnsignedByte((byte) TypeConversionUtils.decodeProtocol(sortedKeys.get(i)));
            String portApplicationString = NFResources.getPortApplicationString(protocolIndex, port, portAssignmentsManager);
            keys.setKey(String.valueOf(port));
            keys.setPortApplication(portApplicationString);
         }
         InterfaceAggregateData data = new InterfaceAggregateData(keys, new BytesDurationAndRate(bytes, duration, rate));
         localTopNResults.add(data);
      }
      // Forced keys found in the data are removed from this copy, and whatever remains becomes
      // zero rows.
      List<String> remainingKeys = new ArrayList<>(forcedGrabKeys);
      List<InterfaceAggregateData> results = new ArrayList<>(forcedGrabKeys.size());
      if(forcedGrabKeys.size() > 0) {
         for(int i = sortedKeys.size() - 1; i >= 0 && results.size() < forcedGrabKeys.size(); --i) {
            String key = decoder.decode(sortedKeys.get(i));
            if(aggregationType == AggregatorBitRateAggregationType.PORT) {
               // Matches on the unsigned port only, so keys that differ just by protocol all match
               // the same forced port string.
               key = String.valueOf(TypeConversionUtils.getUnsignedShort((short) TypeConversionUtils.decodePort(sortedKeys.get(i))));
            }
            if(forcedGrabKeys.contains(key)) {
               long bytes = (long) sortedBytes.get(i);
               long duration = 0;
               float rate = 0f;
               duration = (long) aggregationTypeDurationAggregateData.aggregateMap.get(sortedKeys.get(i));
               rate = (float) aggregationTypeRateAggregateData.aggregateMap.get(sortedKeys.get(i));
               AggregationTypeKeys keys = new AggregationTypeKeys(decoder.decode(sortedKeys.get(i)));
               if(aggregationType == AggregatorBitRateAggregationType.DSCP) {
                  keys.setDscp(getDscpString(decoder.decode(sortedKeys.get(i))));
               } else if(aggregationType == AggregatorBitRateAggregationType.PORT) {
                  int port = TypeConversionUtils.getUnsignedShort((short) TypeConversionUtils.decodePort(sortedKeys.get(i)));
                  int protocolIndex = TypeConversionUtils.getUnsignedByte((byte) TypeConversionUtils.decodeProtocol(sortedKeys.get(i)));
                  String portApplicationString = NFResources.getPortApplicationString(protocolIndex, port, portAssignmentsManager);
                  keys.setKey(String.valueOf(port));
                  keys.setPortApplication(portApplicationString);
               }
               InterfaceAggregateData data = new InterfaceAggregateData(keys, new BytesDurationAndRate(bytes, duration, rate));
               results.add(data);
               // When topN is smaller than the number of forced keys, the list is returned here,
               // and the later forced keys get no rows.
               if(results.size() >= topN) {
                  return results;
               }
               remainingKeys.remove(key);
            }
         }
      }
      for(String remainingKey : remainingKeys) {
         // Forced keys without traffic get a row of zeros, until topN rows exist.
         results.add(new InterfaceAggregateData(new AggregationTypeKeys(remainingKey), new BytesDurationAndRate(0, 0, 0)));
         if(results.size() >= topN) {
            return results;
         }
      }
      if(results.size() >= topN) {
         return results;
      }
      // Remaining slots take the highest-byte rows not already in the list, as judged by
      // InterfaceAggregateData.equals.
      for(InterfaceAggregateData aggregateData : localTopNResults) {
         if(!results.contains(aggregateData)) {
            results.add(aggregateData);
            if(results.size() >= topN) {
               return results;
            }
         }
      }
      return results;
   }

   /**
    * Two queries add into the same three maps. The first covers startTime to endTime through
    * lessThanThresholdFilter, and the second covers the last 60000 before endTime through
    * moreThanThresholdFilter. The query path comes from the exporterIds field, not from a
    * parameter.
    */
   private void processCollector(
         FlowStore flowStore,
         EfficientInternalAggregateData aggregationTypeBytesAggregateData,
         EfficientInternalAggregateData aggregationTypeDurationAggregateData,
         EfficientInternalAggregateData aggregationTypeRateAggregateData,
         Map<ImmutablePair<Integer, Integer>, PortAssignment> portAssignmentMap,
         AggregatorBitRateAggregationType aggregationType,
         List<String> forcedGrabKeys,
         int topN,
         long startTime,
         long endTime,
         long pollingInterval,
         InterfaceInfoMap interfaceInfoMap,
         PortAssignmentsManager portAssignmentsManager
   ) {
      boolean useOldWay = false;

      // The same NETFLOW and MEDIANET required field sets as the minute path serve as the template
      // filter for both queries.
      List<Collection<InfoElementId>> fieldTypeFilter = new ArrayList<>();
      fieldTypeFilter.addAll(FlowTechnologyType.NETFLOW.getDefinition().getRequiredFields());
      fieldTypeFilter.addAll(FlowTechnologyType.MEDIANET.getDefinition().getRequiredFields());
      RequiredFieldSetsFilter requiredFieldSetsFilter = new RequiredFieldSetsFilter(fieldTypeFilter);

      // Let's retrieve a flowStore entry selection for data between startTime and endTime
      QueryPath queryPath = RawFlowStoreSchemaManager.resolveQueryPathForDevicesAsExporterIds(exporterIds);
      NFStoreIterable<NetFlowEntry> selection = LegacyFlowStoreUtils.recordResourceIteratorToEntryIterable(
            flowStore.queryFlowRecords(new FlowStoreQueryParams()
                  .setQueryPath(queryPath)
                  .setTemplateFilter(requiredFieldSetsFilter)
                  .setTimeRange(startTime, endTime)
            ));

      try {
         // The first pass is filtered by lessThanThresholdFilter together with the interface map.
         FilteredNetFlowEntrySelection filteredSelection = new FilteredNetFlowEntrySelection(selection, this.lessThanThresholdFilter, interfaceInfoMap /* interfaceFilter */);
         Iterator<NetFlowEntry> flowIterator = filteredSelection.iterator();

         long runningTotal = 0L;
         while(flowIterator.hasNext() && this.runProcess.get()) {
            NetFlowEntry entry = flowIterator.next();

            // We need to use long here because outBytes can be really high because of sampling
            long outBytes = entry.getOutBytes().getRawValue();
            // Sampler scaling works as in the minute path: bytes are multiplied by the resolved
            // sampler rate, and a null map or sampler leaves them unscaled.
            if(this.flowSamplerMap != null) {
               Integer sampler = FlowSamplerResolver.getSampler(entry.getFlexDataRecord(), this.flowSamplerMap);
               if(sampler != null) {
                  outBytes *= sampler.intValue();
               }
            }
            long duration = entry.getLastSwitched().getRawValue().intValue() - entry.getFirstSwitched().getRawValue().intValue();
            // A flow whose first and last switched times are equal counts as lasting 1000.
            if(duration == 0) {
               duration = 1000;
            }

            Integer key = null;

            // Key selection matches the minute path: the IPv4 int, the packed port and protocol,
            // or the raw TOS byte. Any other case leaves the key null.
            if(aggregationType == AggregatorBitRateAggregationType.SOURCE_IP_ADDRESS && entry.getSrcIPAddress().getObjectValue().isIpv4Compatible()) {
               key = ((Ipv4Address) entry.getSrcIPAddress().getObjectValue()).getValue();
            } else if(aggregationType == AggregatorBitRateAggregationType.DESTINATION_IP_ADDRESS && entry.getDstIPAddress().getObjectValue().isIpv4Compatible()) {
               key = ((Ipv4Address) entry.getDstIPAddress().getObjectValue()).getValue();
            } else if(aggregationType == AggregatorBitRateAggregationType.PORT) {
               Pair<Integer, String> pair = resolvePortAppName(portAssignmentMap, entry);
               if(pair.getFirst() != null && INVALID_PORT != pair.getFirst()) {
                  key = TypeConversionUtils.encodePortProtocol(entry.getProtocol().getRawValue().byteValue(), pair.getFirst().shortValue());
               } else {
                  THROTTLED_UNRESOLVED_APPLICATION.log(entry.getDeviceSerial());
               }
            } else if(aggregationType == AggregatorBitRateAggregationType.DSCP && entry.getTos() != null) {
               key = new Integer(entry.getTos().getRawValue().byteValue());
            }

            if(null != key) {
               // Bytes are always summed. How duration and rate change is decided in the branch
               // below.
               runningTotal += outBytes;
               double keyBytesRunningTotal = aggregationTypeBytesAggregateData.aggregateMap.get(key);
               double keyDurationRunningTotal = aggregationTypeDurationAggregateData.aggregateMap.get(key);
               double keyRateRunningTotal = aggregationTypeRateAggregateData.aggregateMap.get(key);
               keyBytesRunningTotal += outBytes;
               if(useOldWay) {
                  keyDurationRunningTotal += duration;
                  keyRateRunningTotal += NFUtils.computeBitRate(outBytes, duration);
               } else {
                  // The key's duration is set to pollingInterval rather than summed, and its rate
                  // is recomputed from the key's cumulative bytes over that interval, so each
                  // entry replaces the rate instead of adding to it. For example, entries of 3000
                  // and 2000 bytes leave the rate of 5000 bytes over pollingInterval.
                  keyDurationRunningTotal = pollingInterval;
                  keyRateRunningTotal = NFUtils.computeBitRate((long) keyBytesRunningTotal, (long) keyDurationRunningTotal);
               }
               aggregationTypeBytesAggregateData.aggregateMap.put(key, keyBytesRunningTotal);
               aggregationTypeDurationAggregateData.aggregateMap.put(key, keyDurationRunningTotal);
               aggregationTypeRateAggregateData.aggregateMap.put(key, keyRateRunningTotal);
            }
            aggregationTypeBytesAggregateData.totalAggregate += runningTotal;
         }
      } finally {
         selection.close();
      }

      // Let's retrieve a flowStore entry selection for the last minute before endTime
      selection = LegacyFlowStoreUtils.recordResourceIteratorToEntryIterable(flowStore.queryFlowRecords(
            new FlowStoreQueryParams()
                  .setQueryPath(queryPath)
                  .setTemplateFilter(requiredFieldSetsFilter)
                  .setTimeRange(endTime - 60000, endTime)
      ));

      // The second query reuses the query path and template filter with a window of the last 60000
      // before endTime. The selection variable is reassigned only after the first selection has
      // been closed.
      try {
         // moreThanThresholdFilter picks the entries for this pass.
         FilteredNetFlowEntrySelection filteredSelection = new FilteredNetFlowEntrySelection(selection, this.moreThanThresholdFilter, interfaceInfoMap /* interfaceFilter */);
         Iterator<NetFlowEntry> flowIterator = filteredSelection.iterator();

         long runningTotal = 0L;
         while(flowIterator.hasNext() && this.runProcess.get()) {
            NetFlowEntry entry = flowIterator.next();

            // We need to use long here because outBytes can be really high because of sampling
            long outBytes = entry.getOutBytes().getRawValue();
            if(this.flowSamplerMap != null) {
               Integer sampler = FlowSamplerResolver.getSampler(entry.getFlexDataRecord(), this.flowSamplerMap);
               if(sampler != null) {
                  outBytes *= sampler.intValue();
               }
            }
            long duration = entry.getLastSwitched().getRawValue().intValue() - entry.getFirstSwitched().getRawValue().intValue();
            // Replacing a zero duration with 1000 means the rate added below never divides by a
            // zero duration.
            if(duration == 0) {
               duration = 1000;
            }
            Integer key = null;

            if(aggregationType == AggregatorBitRateAggregationType.SOURCE_IP_ADDRESS && entry.getSrcIPAddress().getObjectValue().isIpv4Compatible()) {
               key = ((Ipv4Address) entry.getSrcIPAddress().getObjectValue()).getValue();
            } else if(aggregationType == AggregatorBitRateAggregationType.DESTINATION_IP_ADDRESS && entry.getDstIPAddress().getObjectValue().isIpv4Compatible()) {
               key = ((Ipv4Address) entry.getDstIPAddress().getObjectValue()).getValue();
            } else if(aggregationType == AggregatorBitRateAggregationType.PORT) {
               Pair<Integer, String> pair = resolvePortAppName(portAssignmentMap, entry);
               if(pair.getFirst() != null && INVALID_PORT != pair.getFirst()) {
                  key = TypeConversionUtils.encodePortProtocol(entry.getProtocol().getRawValue().byteValue(), pair.getFirst().shortValue());
               } else {
                  THROTTLED_UNRESOLVED_APPLICATION.log(entry.getDeviceSerial());
               }
            } else if(aggregationType == AggregatorBitRateAggregationType.DSCP && entry.getTos() != null) {
               key = new Integer(entry.getTos().getRawValue().byteValue());
            }

            if(null != key) {
               runningTotal += outBytes;
               double keyBytesRunningTotal = aggregationTypeBytesAggregateData.aggregateMap.get(key);
               double keyDurationRunningTotal = aggregationTypeDurationAggregateData.aggregateMap.get(key);
               double keyRateRunningTotal = aggregationTypeRateAggregateData.aggregateMap.get(key);

               keyBytesRunningTotal += outBytes;
               // Unlike the first pass, this pass adds its durations and per-flow rates to
               // whatever the first pass left. A key seen in both passes ends with pollingInterval
               // plus these flow durations, and with the first-pass rate plus each flow's own
               // rate.
               keyDurationRunningTotal += duration;
               keyRateRunningTotal += NFUtils.computeBitRate(outBytes, duration);
               aggregationTypeBytesAggregateData.aggregateMap.put(key, keyBytesRunningTotal);
               aggregationTypeDurationAggregateData.aggregateMap.put(key, keyDurationRunningTotal);
               aggregationTypeRateAggregateData.aggregateMap.put(key, keyRateRunningTotal);
            }
            aggregationTypeBytesAggregateData.totalAggregate += runningTotal;
         }
      } finally {
         // The second selection is closed in its own finally block, which also covers a cancelled
         // scan.
         selection.close();
      }
   }

   /**
    * Reads the source port, destination port and protocol, and replaces any missing field with its
    * sentinel. NFUtils.resolvePortAppName then chooses the port and name, and the callers use only
    * the port from the returned pair.
    */
   private Pair<Integer, String> resolvePortAppName(Map<ImmutablePair<Integer, Integer>, PortAssignment> portAssignmentMap, NetFlowEntry entry) {
      ValidationUtils.checkNull(portAssignmentMap);
      ValidationUtils.checkNull(entry);

      FFPort srcPort = entry.getSrcPort();
      FFPort dstPort = entry.getDstPort();
      FFProtocol protocol = entry.getProtocol();
      // A missing port field becomes INVALID_PORT, which the callers reject if it comes back as
      // the resolved port.
      int sourcePort = srcPort != null ? srcPort.getRawValue().intValue() : INVALID_PORT;
      int destinationPort = dstPort != null ? dstPort.getRawValue().intValue() : INVALID_PORT;
      // A missing protocol becomes 255 rather than null, so the lookup always receives an int.
      int protocolIndex = protocol != null ? protocol.getRawValue().intValue() : INVALID_PROTOCOL;

      return NFUtils.resolvePortAppName(sourcePort, destinationPort, portAssignmentMap, protocolIndex);
   }
}
