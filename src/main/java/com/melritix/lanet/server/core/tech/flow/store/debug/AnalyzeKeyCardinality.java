/*
 * Measures how the number of distinct aggregation keys in a stored flow data set grows as the time
 * window widens. main opens a flow store for each selected data source, logs its time range and
 * builds a key extractor for the chosen key source. analyze then streams every flow record in
 * stored order, turns each into a key, and counts it in cumulative windows of 15 s, 30 s, 60 s and
 * so on from the first packet. It can optionally drop the key sets of windows it judges finished,
 * to save heap. Progress and final tables go to the console and to a log file.
 */
package com.melritix.lanet.server.core.tech.flow.store.debug;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.lang.MutableLong;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.util.Log4jPattern;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.commons.core.customapp.CustomApplication;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.customapp.SimpleCustomApplicationResolver;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManagerImpl;
import com.melritix.lanet.commons.core.ip.util.IanaPortAssignmentReader;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecordImpl;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyAggregatorResult;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker.KeyExtractor;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.QueryPath;
import com.melritix.lanet.commons.remote.service.LiveActionPerformanceInfoService;
import com.melritix.lanet.node.services.activator.NodeFlowStoreActivator;
import com.melritix.lanet.node.services.manager.DynamicCustomApplicationManager;
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;
import com.melritix.lanet.remote.netflow.result.NFNbarQueryResult;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexSrcAndDstIpAddressKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexApplicationStringKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.filter.ApplicationProjectionFilter;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;
import com.melritix.lanet.server.core.tech.flow.store.StructureType;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreConfig;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreImpl;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreVersions;
import com.melritix.lanet.server.core.tech.netflow.task.NFNbarQueryTask;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;
import com.melritix.lanet.server.viptela.dpi.ViptelaAppDpiApplication;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each run is driven by the settings in main; the key counts are held in Bin objects, one per
 * window size.
 */
public class AnalyzeKeyCardinality {
   private static final Logger LOGGER = LogManager.getLogger();
   /**
    * Width of the smallest window; window i ends at this value times 2^i, so windows end at 15 s,
    * 30 s, 60 s, 120 s and so on.
    */
   private static final long INITIAL_BIN_WIDTH_MILLIS = Duration.ofSeconds(15).toMillis();

   /**
    * The log file and one of the data source folders live under this folder.
    */
   private static final File ANALYZE_DIR = new File("c:\\Users\\analyst\\Desktop\\analyze key cardinality");
   /**
    * main deletes this file at startup, so it only holds the current run's output.
    */
   private static final File LOG_FILE = new File(ANALYZE_DIR,
         AnalyzeKeyCardinality.class.getSimpleName() + ".log");

   /** the folder containing our test data. */
   private static final File RUNAWAY_FLOWSTORE_DIR = new File("d:\\old customer issues\\runaway flowstore");

   /**
    * Each constant names a folder holding a flow store to analyze; main's list decides which ones
    * are read.
    */
   private enum DataSource {
      ALLEGIS(new File(RUNAWAY_FLOWSTORE_DIR, "customer a")),
      ARAB_BANK_1(new File(RUNAWAY_FLOWSTORE_DIR, "customer b")),
      ARAB_BANK_2(new File(RUNAWAY_FLOWSTORE_DIR, "customer b 2")),
      ARAB_BANK_3(new File(RUNAWAY_FLOWSTORE_DIR, "customer b 3")),
      BBT(new File(RUNAWAY_FLOWSTORE_DIR, "customer c")),
      FEDEX(new File(RUNAWAY_FLOWSTORE_DIR, "customer d")),
      FLEXTRONICS(new File(RUNAWAY_FLOWSTORE_DIR, "customer e")),
      IPAPER_1(new File(RUNAWAY_FLOWSTORE_DIR, "customer f")),
      IPAPER_2(new File(RUNAWAY_FLOWSTORE_DIR, "customer f2")),
      IPAPER_3(new File(RUNAWAY_FLOWSTORE_DIR, "customer f3")),
      IPAPER_4(new File(RUNAWAY_FLOWSTORE_DIR, "customer f4")),
      MOHAWK(new File(RUNAWAY_FLOWSTORE_DIR, "customer g")),
      MONSANTO(new File(RUNAWAY_FLOWSTORE_DIR, "customer h")),
      UN(new File(RUNAWAY_FLOWSTORE_DIR, "customer i")),
      UNIVAR(new File(RUNAWAY_FLOWSTORE_DIR, "customer j")),
      WILLIS_TOWERS_WATSON(new File(RUNAWAY_FLOWSTORE_DIR, "customer k")),
      WYNDHAM(new File(RUNAWAY_FLOWSTORE_DIR, "customer l data loss")),
      /**
       * This source is the only one for which isConserveHeapSpace can return true.
       */
      PRUDHVI(new File(ANALYZE_DIR, "tester flow gen")),
      ;

      private final File storeDir;

      DataSource(File storeDir) {
         checkNull(storeDir);
         this.storeDir = storeDir;
      }

      public File getStoreDir() {
         return storeDir;
      }
   }

   /**
    * Selects which kind of key is counted; each constant holds a factory that builds a key maker
    * for a given store.
    */
   private enum KeySource {
      COMBINED_APPLICATION(AnalyzeKeyCardinality::makeCombinedApplicationKeyMaker),
      TOP_CONVERSATIONS(AnalyzeKeyCardinality::makeTopConversationsKeyMaker);

      private final Function<FlowStore, FlexKeyMaker> keyMakerSupplier;

      KeySource(Function<FlowStore, FlexKeyMaker> keyMakerSupplier) {
         checkNull(keyMakerSupplier);
         this.keyMakerSupplier = keyMakerSupplier;
      }

      public KeyExtractor getKeyExtractor(FlowStore flowStore) {
         checkNull(flowStore);
         // A new key maker is built on every call, so for the application key source the port
         // assignments and NBAR mappings are loaded again each time.
         return keyMakerSupplier.apply(flowStore).getKeyExtractor();
      }
   }

   /**
    * No-op service handed to the NBAR query task, which needs one to report into; every call is
    * ignored.
    */
   private static final LiveActionPerformanceInfoService DUMMY_PERF_INFO_SERVICE = new LiveActionPerformanceInfoService() {
      @Override
      public void addPerformanceInfo(String algorithm, String parameters, long queryStartTime, long queryEndTime, long executionTime, long numberOfRecordsAnalyzed, Long numberOfResults, long executionStartTime) {
      }

      public void addMessage(String message) {
      }

      @Override
      public void addPerformanceInfo(String algorithm, String nodeInfo, String parameters, FlexKeyAggregatorResult flexKeyAggregatorResult, long executionStartTime) {

      }

      @Override
      public void addPerformanceInfo(String algorithm, String nodeInfo, String parameters, long recordCount, long filteredRecordCount, long results, long executionTimeMillis, long executionStartTime) {

      }

   };

   /**
    * Sets up logging, then analyzes each selected data source in turn with the chosen key source.
    */
   public static void main(String... args) throws Exception {
      Log4jUtils.configureConsoleAppender(Level.INFO, Log4jPattern.PLAIN);

      // The old log is removed before the file appender is attached so the new run starts with an
      // empty file.
      if (LOG_FILE.exists()) {
         FileUtils.deleteOrThrow(LOG_FILE);
      }
      Log4jUtils.addFileAppender(LOG_FILE, Log4jPattern.PLAIN);

      // Edit these two lines to choose what is counted and which stores are read.
      KeySource keySource = KeySource.COMBINED_APPLICATION;
      List<DataSource> dataSources = Arrays.asList(DataSource.FEDEX);

      try {
         for (DataSource dataSource : dataSources) {
            LOGGER.info("");
            LOGGER.info("ANALYZING " + dataSource.getStoreDir());
            FlowStoreConfig config = NodeFlowStoreActivator.getFlowStoreConfig(dataSource.getStoreDir());
            // The store is closed after each data source; a failure on one source is logged and
            // the loop moves on to the next.
            try (
                  FlowStore flowStore = new FlowStoreImpl(config, FlowStoreVersions.ALL_AVAILABLE, -446501628);
            ) {
               showTimeRange(flowStore);
               KeyExtractor keyExtractor = keySource.getKeyExtractor(flowStore);
               boolean conserveHeapSpace = isConserveHeapSpace(keySource, dataSource);
               analyze(flowStore, keyExtractor, conserveHeapSpace);
            } catch (Exception e) {
               LOGGER.error("failure while processing " + dataSource.getStoreDir(), e);
            }
         }
      } catch (Throwable t) {
         LOGGER.error("", t);
      } finally {
         LOGGER.info("done");
         // Ends the JVM with status 0 whether or not an error was logged.
         System.exit(0);

      }
   }

   /**
    * Logs the first and last packet times and the span between them, or "no data!" when the store
    * returns no range.
    */
   private static void showTimeRange(FlowStore flowStore) throws Exception {
      ImmutablePair<Long, Long> timeRange = flowStore.queryPacketRange();
      if (timeRange == null) {
         LOGGER.info("no data!");

      } else {
         TimeIntervalFormat format = new TimeIntervalFormat();
         long start = timeRange.getFirst();
         long end = timeRange.getSecond();
         long interval = end - start;
         LOGGER.info(String.format("time range: %tc to %tc", start, end));
         LOGGER.info(String.format("time interval: %s", format.format(interval)));
         LOGGER.info("");
      }
   }

   /**
    * Heap saving is on only for the tester data source with the conversation key source; every
    * other combination returns false.
    */
   private static boolean isConserveHeapSpace(KeySource keySource, DataSource dataSource) {
      checkNull(keySource);
      checkNull(dataSource);
      if (dataSource == DataSource.PRUDHVI) {
         if (keySource == KeySource.COMBINED_APPLICATION) {
            return false;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Counts keys in cumulative windows: bin i ends up holding every key seen at offsets from 0 up
    * to 15 s × 2^i after the first packet time. Records with a null key are skipped and not
    * counted. A table is logged every 5,000,000 keyed records and again at the end, followed by a
    * CSV block of upper bound in millis, unique count and total count.
    */
   private static void analyze(FlowStore flowStore, KeyExtractor keyExtractor, boolean conserveHeapSpace) throws Exception {
      Long startMillis = flowStore.queryPacketRangeStart();
      if (startMillis == null) {
         LOGGER.error("no data");
         return;
      }

      // Last record offset seen per exporter; only kept when heap saving is on.
      Map<ExporterId, MutableLong> exporterIdToLastTimeHolder = new HashMap<>();
      List<Bin> bins = new ArrayList<>();
      // Offset below which bins are treated as finished; it only grows, as the largest stored
      // exporter time picked up at each exporter switch.
      long safeToCloseBefore = 0;
      ExporterId lastExporterId = null;

      try (ResourceIterator<DataRecord> iter = flowStore.queryFlowRecords()) {
         long recordCount = 0;
         TimeIntervalFormat timeFormat = new TimeIntervalFormat();
         while (iter.hasNext()) {
            DataRecord record = iter.next();
            ExporterId exporterId = record.getExporterId();
            long offsetTimeMillis = record.getTimeMillis() - startMillis;

            if (conserveHeapSpace) {
               MutableLong lastTimeHolder = exporterIdToLastTimeHolder.computeIfAbsent(exporterId, (eid) -> new MutableLong());
               // On a switch to another exporter, that exporter's previous last offset is folded
               // into the bound; the first record of a new exporter contributes 0 from the fresh
               // holder.
               if (!exporterId.equals(lastExporterId)) {
                  lastExporterId = exporterId;
                  long lastTime = lastTimeHolder.get();
                  safeToCloseBefore = Math.max(safeToCloseBefore, lastTime);
               }
               lastTimeHolder.set(offsetTimeMillis);
            }

            //note: we use startMillis to determine the offset/bin.
            FlexDataRecord flexDataRecord = new FlexDataRecordImpl(record);
            ImmutableByteBuffer key = keyExtractor.getKey(flexDataRecord);
            if (key != null) {
               recordCount++;
               // Bin 0 takes offsets below 15 s; otherwise the bin is 1 + floor(log2(offset /
               // 15000)), with integer division first. Example: offset 40,000 ms gives 40000/15000
               // = 2, log2(2) = 1, so bin 2 with range [30,000, 60,000).
               int binIndex = offsetTimeMillis >= INITIAL_BIN_WIDTH_MILLIS ? 1 + (int) log2(offsetTimeMillis / INITIAL_BIN_WIDTH_MILLIS) : 0;
               long binStartMillis = binIndex == 0 ? 0 : (long) (INITIAL_BIN_WIDTH_MILLIS * Math.pow(2, binIndex - 1));
               long binEndMillis = (long) (INITIAL_BIN_WIDTH_MILLIS * Math.pow(2, binIndex));

               // Guards the floating-point log and pow arithmetic; a misplaced record stops the
               // run with an exception. A record earlier than the range start has a negative
               // offset, lands in bin 0 and fails this check too.
               if (offsetTimeMillis < binStartMillis || offsetTimeMillis >= binEndMillis) {
                  LOGGER.info("record with time {} put in bin {} with range [{}, {}"
                              + "})", offsetTimeMillis, binIndex, binStartMillis, binEndMillis);
                  throw new RuntimeException("bin is wrong!");
               }

               // Missing bins are added as copies of the last bin so each new bin starts with all
               // keys from the shorter windows. When the list is empty the first bin starts empty,
               // and any bins between get copies of it without ever receiving this key.
               while (binIndex > bins.size() - 1) {
                  Bin bin = bins.size() > 0 ? new Bin(bins.get(bins.size() - 1)) : new Bin();
                  bins.add(bin);
               }

               // Adding the key to its bin and every later bin keeps the windows cumulative: a key
               // at 40 s is counted in the 60 s, 120 s and longer windows.
               for (int i = binIndex; i < bins.size(); i++) {
                  bins.get(i).addKey(key);
               }

               if (recordCount % 5_000_000 == 0) {
                  // A bin is closed once the bound passes its upper end, keeping only its unique
                  // count. Closing relies on no later record falling below that bound; if one
                  // does, addKey on the closed bin throws.
                  if (conserveHeapSpace) {
                     for (int i = 0; i < bins.size(); i++) {
                        Bin bin = bins.get(i);
                        if (!bin.isClosed()) {
                           long upperBound = (long) (INITIAL_BIN_WIDTH_MILLIS * Math.pow(2, i));
                           if (safeToCloseBefore > upperBound) {
                              bin.close();
                           }
                        }
                     }
                  }

                  StringBuilder buf = new StringBuilder();
                  for (int i = 0; i < bins.size(); i++) {
                     Bin bin = bins.get(i);
                     int uniqueCount = bin.getUniqueKeyCount();
                     int totalCount = bin.getKeyCount();
                     // A bin that never received a key has a total of 0, so this percent comes out
                     // as NaN, and the growth figure of the next bin divides by a zero unique
                     // count.
                     double uniquePercent = 100.0 * uniqueCount / totalCount;
                     Integer lastUniqueCount = i > 0 ? bins.get(i - 1).getUniqueKeyCount() : null;
                     long upperBound = (long) (INITIAL_BIN_WIDTH_MILLIS * Math.pow(2, i));
                     String closed = bin.isClosed() ? " (final)" : "";
                     // Growth is the percent change in unique keys from the next shorter window;
                     // for example, 1,000 then 1,250 unique keys prints +25.0%.
                     String growth = lastUniqueCount != null ? String.format(" (%+.1f%%)", 100.0 * (uniqueCount - lastUniqueCount) / lastUniqueCount) : "";
                     buf.append(String.format("unique keys for %s%s: %,d%s of %,d (%.2f%% unique)\n", timeFormat.format(upperBound), closed, uniqueCount, growth, totalCount, uniquePercent));
                  }
                  LOGGER.info(buf.toString());
               }

            }
         }

         // Final table in the same layout as the progress tables, without the final marker.
         StringBuilder buf = new StringBuilder();
         for (int i = 0; i < bins.size(); i++) {
            Bin bin = bins.get(i);
            int uniqueCount = bin.getUniqueKeyCount();
            int totalCount = bin.getKeyCount();
            double uniquePercent = 100.0 * uniqueCount / totalCount;
            Integer lastUniqueCount = i > 0 ? bins.get(i - 1).getUniqueKeyCount() : null;
            long upperBound = (long) (INITIAL_BIN_WIDTH_MILLIS * Math.pow(2, i));
            String growth = lastUniqueCount != null ? String.format(" (%+.1f%%)", 100.0 * (uniqueCount - lastUniqueCount) / lastUniqueCount) : "";
            buf.append(String.format("unique keys for %s: %,d%s of %,d (%.2f%% unique)\n", timeFormat.format(upperBound), uniqueCount, growth, totalCount, uniquePercent));
         }
         LOGGER.info(buf.toString());
         buf = new StringBuilder();
         // Comma-separated lines of window upper bound in millis, unique keys and total keys, one
         // line per bin.
         for (int i = 0; i < bins.size(); i++) {
            Bin bin = bins.get(i);
            int uniqueCount = bin.getUniqueKeyCount();
            int totalCount = bin.getKeyCount();
            long upperBound = (long) (INITIAL_BIN_WIDTH_MILLIS * Math.pow(2, i));
            buf.append(String.format("%d,%d,%d\n", upperBound, uniqueCount, totalCount));
         }
         LOGGER.info(buf.toString());

         LOGGER.info(String.format("processed %,d records", recordCount));
      }

   }

   /**
    * Counts how often each distinct key occurs, then logs the counts from largest to smallest. It
    * stops after 20,000,000 keyed records. Progress is shown against the store's approximate
    * record count, so the percent may not end at exactly 100.
    */
   private static void showHistogram(FlowStore flowStore, KeyExtractor keyExtractor) throws Exception {
      Long startMillis = flowStore.queryPacketRangeStart();
      if (startMillis == null) {
         LOGGER.error("no data");
         return;
      }
      long totalRecords = flowStore.queryApproximateStructureCount(new FlowStoreQueryParams().setStructureTypes(StructureType.FLOW_RECORD));

      try (ResourceIterator<DataRecord> iter = flowStore.queryFlowRecords()) {
         Map<Object, MutableLong> keyToCountMap = new HashMap<>();

         long recordCount = 0;
         while (iter.hasNext()) {
            DataRecord record = iter.next();
            FlexDataRecord flexDataRecord = new FlexDataRecordImpl(record);
            ImmutableByteBuffer key = keyExtractor.getKey(flexDataRecord);
            if (key == null) {
               continue;
            }
            recordCount++;
            // Keys serve as map keys here, so equal key buffers must compare equal for repeats to
            // be counted together.
            keyToCountMap.computeIfAbsent(key, (k) -> new MutableLong()).increment();
            if (recordCount % 5_000_000 == 0) {
               double progress = 100.0 * recordCount / totalRecords;
               LOGGER.info(String.format("processed %,d of %,d records (%.1f%%); %,d unique keys", recordCount, totalRecords, progress, keyToCountMap.size()));
            }

            if (recordCount % 20_000_000 == 0) {
               break;
            }
         }
         {
            double progress = 100.0 * recordCount / totalRecords;
            LOGGER.info(String.format("processed %,d of %,d records (%.1f%%); %,d unique keys", recordCount, totalRecords, progress, keyToCountMap.size()));
         }

         List<MutableLong> counts = new ArrayList<>(keyToCountMap.values());
         // Only the counts are kept and sorted in descending order; which key each count belongs
         // to is not logged.
         counts.sort(Comparator.comparing(MutableLong::get).reversed());

         LOGGER.info("");
         LOGGER.info("done sorting counts");
         LOGGER.info("");
         for (MutableLong count : counts) {
            LOGGER.info(count.get());
         }
      }
   }

   /**
    * Base-2 logarithm by change of base; a value of 0 gives negative infinity.
    */
   private static double log2(double n) {
      return Math.log(n) / Math.log(2);
   }

   @SuppressWarnings("unused")
   private static void analyzeOld(FlowStore flowStore, FlexKeyMaker keyMaker) throws Exception {
      Long startMillis = flowStore.queryPacketRangeStart();
      if (startMillis == null) {
         LOGGER.error("no data");
         return;
      }

      KeyExtractor keyExtractor = keyMaker.getKeyExtractor();
      List<Set<ImmutableByteBuffer>> binUniqueKeys = new ArrayList<>();

      try (ResourceIterator<DataRecord> iter = flowStore.queryFlowRecords()) {
         long recordCount = 0;
         TimeIntervalFormat timeFormat = new TimeIntervalFormat();
         while (iter.hasNext()) {
            DataRecord record = iter.next();
            long offsetTimeMillis = record.getTimeMillis() - startMillis;

            //note: we use startMillis to determine the offset/bin.
            FlexDataRecord flexDataRecord = new FlexDataRecordImpl(record);
            ImmutableByteBuffer key = keyExtractor.getKey(flexDataRecord);
            if (key == null) {
               continue;
            }

            recordCount++;
            // Example: offset 50,000 ms gives 50000/15000 = 3, and log2(1 + 3) = 2, so bin 2 with
            // range [45,000, 105,000).
            int binIndex = (int) log2(1 + (offsetTimeMillis / INITIAL_BIN_WIDTH_MILLIS));
            long binStartMillis = binIndex == 0 ? 0 : (long) (INITIAL_BIN_WIDTH_MILLIS * (Math.pow(2, binIndex) - 1));
            long binEndMillis = (long) (INITIAL_BIN_WIDTH_MILLIS * (Math.pow(2, binIndex + 1) - 1));

            if (offsetTimeMillis < binStartMillis || offsetTimeMillis >= binEndMillis) {
               LOGGER.info("record with time {} put in bin {} with range [{}, {}"
                           + "})", offsetTimeMillis, binIndex, binStartMillis, binEndMillis);
               throw new RuntimeException("bin is wrong!");
            }

            // Gaps are filled with empty sets so that index binIndex exists.
            while (binIndex > binUniqueKeys.size() - 1) {
               binUniqueKeys.add(new HashSet<>());
            }

            binUniqueKeys.get(binIndex).add(key);

            if (recordCount % 5_000_000 == 0) {
               StringBuilder buf = new StringBuilder();
               for (int i = 0; i < binUniqueKeys.size(); i++) {
                  int count = binUniqueKeys.get(i).size();
                  Integer lastCount = i > 0 ? binUniqueKeys.get(i - 1).size() : null;
                  long intervalSize = (long) (INITIAL_BIN_WIDTH_MILLIS * Math.pow(2, i));
                  // Growth compares each bin's unique count with the previous bin's; because the
                  // bins don't overlap, this compares neighboring intervals, not nested windows.
                  String growth = lastCount != null ? String.format(" (%+.1f%%)", 100.0 * (count - lastCount) / lastCount) : "";
                  buf.append(String.format("unique keys for %s: %,d %s\n", timeFormat.format(intervalSize), count, growth));
               }
               LOGGER.info(buf.toString());
            }

         }

         StringBuilder buf = new StringBuilder();
         for (int i = 0; i < binUniqueKeys.size(); i++) {
            int count = binUniqueKeys.get(i).size();
            Integer lastCount = i > 0 ? binUniqueKeys.get(i - 1).size() : null;
            long intervalSize = (long) (INITIAL_BIN_WIDTH_MILLIS * Math.pow(2, i));
            String growth = lastCount != null ? String.format(" (%+.1f%%)", 100.0 * (count - lastCount) / lastCount) : "";
            buf.append(String.format("unique keys for %s: %,d %s\n", timeFormat.format(intervalSize), count, growth));
         }
         LOGGER.info(buf.toString());

         LOGGER.info("");
         LOGGER.info(String.format("processed %,d records", recordCount));
      }

   }

   /**
    * Builds a key from the source and destination IP addresses; the store argument is not used.
    */
   private static FlexKeyMaker makeTopConversationsKeyMaker(FlowStore flowStore) {
      return new FlexSrcAndDstIpAddressKeyMaker(false);
   }

   /**
    * Wires the application-name key maker with minimal services. Custom applications are empty,
    * the DPI resolver and the dynamic manager resolve to null, and ports come from the IANA
    * assignment list. NBAR names are read from the store itself.
    */
   private static FlexKeyMaker makeCombinedApplicationKeyMaker(FlowStore flowStore) {
      FlexApplicationStringKeyMaker keyMaker = new FlexApplicationStringKeyMaker();

      CustomApplicationResolver customApplicationResolver = new SimpleCustomApplicationResolver(new CustomApplication[0]);
      ViptelaDpiApplicationResolver viptelaDpiApplicationResolver = new ViptelaDpiApplicationResolver() {
         @Override
         public ViptelaAppDpiApplication resolveFromAppId(int appId) {
            return null;
         }
      };

      DynamicCustomApplicationManager dynamicCustomApplicationManager = new DynamicCustomApplicationManager() {
         @Override
         public void addOrUpdate(IpAddress ipAddress, int port, String appName) {
         }

         @Override
         public void close() {
         }

         @Override
         public String resolve(IpAddress ipAddress, int port) {
            return null;
         }
      };
      // The dynamic resolver wraps the no-op manager above, so lookups through it go to a resolve
      // that returns null.
      NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver = new NodeUpdatingDynamicCustomApplicationResolver(dynamicCustomApplicationManager);

      PortAssignmentsManager portAssignmentsManager;
      try {
         // A failure to load port assignments is rethrown unchecked, because this method backs a
         // Function and cannot throw checked exceptions.
         portAssignmentsManager = new PortAssignmentsManagerImpl(IanaPortAssignmentReader.loadIanaPortAssignments());
      } catch (Exception e) {
         throw new RuntimeException("failed to load port assignments", e);
      }

      Map<ByteBuffer, String> combinedNbarIdIntToNameMap;
      try {
         // Queries the NBAR id-to-name mappings over the store up to its last packet time, for all
         // nodes, reporting into the no-op performance service.
         NFNbarQueryTask nfNbarQueryTask = new NFNbarQueryTask(flowStore, flowStore.queryPacketRangeEnd(), QueryPath.forAllNodes(), DUMMY_PERF_INFO_SERVICE);
         NFNbarQueryResult nbarQueryResult = nfNbarQueryTask.call();
         combinedNbarIdIntToNameMap = nbarQueryResult.getCombinedNbarIdToNameMap();
         LOGGER.info(String.format("loaded %,d nbar mappings", combinedNbarIdIntToNameMap.size()));
      } catch (Exception e) {
         throw new RuntimeException("failed to query for nbar mappings", e);
      }

      // No projection filter is applied to the key maker.
      ApplicationProjectionFilter applicationProjectionFilter = null;

      keyMaker.setServices(customApplicationResolver, viptelaDpiApplicationResolver, dynamicCustomApplicationResolver, portAssignmentsManager, combinedNbarIdIntToNameMap,
                           applicationProjectionFilter);

      return keyMaker;
   }

   /**
    * Key counts for one window. Open, it keeps the set of distinct keys. Closed, it keeps only the
    * distinct count, and the key set can be garbage collected.
    */
   private static class Bin {
      /**
       * Total keys added, duplicates included; the int counter can overflow past about 2.1 billion
       * keys.
       */
      private int keyCount;
      private Set<ImmutableByteBuffer> uniqueKeys;
      private boolean closed;
      /**
       * Distinct count frozen at close time; read only while closed.
       */
      private int closedUniqueKeys;

      public Bin() {
         uniqueKeys = new HashSet<>();
      }

      /**
       * Starts a new, longer window from everything the previous one holds. Copying a closed bin
       * throws because its key set is gone.
       */
      public Bin(Bin bin) {
         if (bin.isClosed()) {
            throw new RuntimeException("can't copy closed bin");
         }
         this.keyCount = bin.keyCount;
         this.uniqueKeys = new HashSet<>(bin.uniqueKeys);
      }

      /**
       * Counts every call, while the set counts each distinct key once.
       */
      public void addKey(ImmutableByteBuffer key) {
         if (closed) {
            throw new RuntimeException("can't add to closed bin");
         }

         keyCount++;
         uniqueKeys.add(key);
      }

      /**
       * Repeat calls do nothing, so the frozen count is never overwritten by a null set.
       */
      public void close() {
         if (!closed) {
            closedUniqueKeys = uniqueKeys.size();
            uniqueKeys = null;
            this.closed = true;
         }
      }

      public boolean isClosed() {
         return closed;
      }

      public int getKeyCount() {
         return keyCount;
      }

      /**
       * Returns the frozen count once closed, since the key set is then null.
       */
      public int getUniqueKeyCount() {
         return closed ? closedUniqueKeys : uniqueKeys.size();
      }
   }
}
