/*
 * Copies every raw flow packet from an existing flow store into a new one, passing each packet
 * through a function that may drop it, keep it or turn it into several packets. rewrite opens both
 * stores and lists the source band paths. It opens one prefetched packet query per band path and
 * merges those queries into a single stream ordered by packet time. The merged stream is flattened
 * through the rewriter, and the result is inserted into the destination in batches. Both stores
 * are closed in nested finally blocks, the destination before the source.
 */
package com.melritix.lanet.server.core.tech.flow.store.util;

import com.melritix.commons.collection.AbstractResourceIterator;
import com.melritix.commons.collection.IteratorUtils;
import com.melritix.commons.collection.PrefetchIteratorGroup;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.util.Log4jPattern;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.node.services.activator.NodeSnmpStoreActivator;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreException;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreConfig;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreImpl;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreVersionDesc;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreVersions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlowStoreRewriter {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Passed straight to PrefetchIteratorGroup, which applies them to every per-band-path query.
   */
  private static final int PREFETCH_THREAD_COUNT = 32;
  private static final int PREFETCH_BATCH_SIZE = 50;
  private static final int PREFETCH_BATCH_COUNT = 2;

  public static void main(String... args) throws Exception {
    Log4jUtils.configureConsoleAppender(Level.INFO, Log4jPattern.FULL);

    try {
      File sourceDir = new File("C:\\dev\\snmpstore");
      File destDir = new File("C:\\dev\\snmpstore-rewritten2");

      // The source config allows unbounded concurrent queries, since one query is opened per band
      // path. The destination config gets the largest possible segment interval.
      FlowStoreConfig sourceConfig = createFlowStoreConfig(sourceDir).setMaxConcurrentQueries(Integer.MAX_VALUE);
      FlowStoreConfig destConfig = createFlowStoreConfig(destDir).setMaxSegmentIntervalMillis(Long.MAX_VALUE);
      rewrite(sourceConfig, destConfig, FlowStoreVersions.ALL_AVAILABLE, getDataMagicNumber());
    } catch (Exception e) {
      LOGGER.error("", e);
    } finally {
      LOGGER.info("done.");
      // Exits whether or not the rewrite succeeded; a failure is only logged above.
      System.exit(0);
    }
  }

  private static FlowStoreConfig createFlowStoreConfig(File dir) {
    return NodeSnmpStoreActivator.createFlowStoreConfig(dir);
  }

  private static int getDataMagicNumber() {
    return 1904397922;
  }

  public static void rewrite(FlowStoreConfig sourceConfig, FlowStoreConfig destConfig, FlowStoreVersionDesc version, int dataMagicNumber) throws FlowStoreException {
    // Identity rewrite: each packet becomes a one-element list, so the destination receives the
    // same packets.
    rewrite(sourceConfig, destConfig, version, dataMagicNumber, packet -> Arrays.asList(packet));
  }

  public static void rewrite(FlowStoreConfig sourceConfig, FlowStoreConfig destConfig, FlowStoreVersionDesc version, int dataMagicNumber, Function<RawFlowPacket, List<RawFlowPacket>> rewriter) throws FlowStoreException {
    if (sourceConfig == null) {
      throw new IllegalArgumentException("sourceConfig is null");
    }

    if (destConfig == null) {
      throw new IllegalArgumentException("destConfig is null");
    }

    if (version == null) {
      throw new IllegalArgumentException("version is null");
    }

    // The destination must be new. This check runs before either store is opened.
    if (destConfig.getStoreDir().exists()) {
      throw new FlowStoreException("dest dir already exists: " + destConfig.getStoreDir());
    }

    if (rewriter == null) {
      throw new IllegalArgumentException("rewriter is null");
    }

    FlowStore sourceStore = new FlowStoreImpl(sourceConfig, version, dataMagicNumber);
    try {
      FlowStore destStore = new FlowStoreImpl(destConfig, version, dataMagicNumber);
      try {
        PrefetchIteratorGroup prefetch = new PrefetchIteratorGroup(PREFETCH_THREAD_COUNT, PREFETCH_BATCH_SIZE, PREFETCH_BATCH_COUNT);

        List<BandPath<String, ExporterId>> bandPaths = sourceStore.queryBandPaths();
        LOGGER.info(String.format("copying packets for %,d band paths", bandPaths.size()));

        List<ResourceIterator<RawFlowPacket>> iters = new ArrayList<>();
        for (BandPath<String, ExporterId> bandPath : bandPaths) {
          iters.add(prefetch.prefetch(sourceStore.queryRawPackets(new FlowStoreQueryParams().setBandPaths(bandPath))));
        }

        // Merges the per-band-path queries by packet timestamp, so packets from different band
        // paths are interleaved in time order before rewriting.
        try (ResourceIterator<RawFlowPacket> packetIter = flatMap(IteratorUtils.mergeOrderedResource(iters, RAW_FLOW_PACKET_COMPARATOR, true, true), rewriter)) {
          int batchSize = 1_000;
          int reportStatusInterval = 100_000;

          int wroteCount = 0;
          List<RawFlowPacket> packets = new ArrayList<>(batchSize);

          while (packetIter.hasNext()) {
            packets.add(packetIter.next());

            // Inserts every 1,000 packets. Because wroteCount only grows in steps of 1,000, the
            // progress log fires every 100 batches, at 100,000, 200,000 and so on.
            if (packets.size() >= batchSize) {
              destStore.insertPackets(packets);
              wroteCount += packets.size();
              packets.clear();
              if (wroteCount % reportStatusInterval == 0) {
                LOGGER.info(String.format("wrote %,d packets", wroteCount));
              }
            }
          }

          // Writes the remaining 0 to 999 packets. For example, 2,500 packets give full batches at
          // 1,000 and 2,000, and this final insert writes the last 500.
          destStore.insertPackets(packets);
          wroteCount += packets.size();
          packets.clear();
          LOGGER.info(String.format("wrote %,d packets", wroteCount));
        }
      } finally {
        destStore.close();
      }
    } finally {
      sourceStore.close();
    }
  }

  /**
   * Lazily expands each source element into the elements of its returned list, in order. Empty
   * lists are skipped, and the input is exhausted when the source runs out.
   */
  private static <T, U> ResourceIterator<U> flatMap(ResourceIterator<T> elementIter, Function<T, List<U>> function) {
    if (elementIter == null) {
      throw new IllegalArgumentException("elementIter is null");
    }

    if (function == null) {
      throw new IllegalArgumentException("function is null");
    }

    return new AbstractResourceIterator<U>(true) {
      private Iterator<U> iter;

      @Override
      protected ImmutableSingleton<U> fetchNext() {
        // Loops so that any run of empty lists is passed over before an element is returned.
        while (iter == null || !iter.hasNext()) {
          if (!elementIter.hasNext()) return null;
          T element = elementIter.next();
          iter = function.apply(element).iterator();
        }

        return new ImmutableSingleton<U>(iter.next());
      }

      @Override
      public void dispose() {
        // The source iterator is disposed first, and super.dispose still runs if that throws.
        try {
          elementIter.dispose();
        } finally {
          super.dispose();
        }
      }
    };
  }

  private static final Comparator<RawFlowPacket> RAW_FLOW_PACKET_COMPARATOR = new RawFlowPacketComparator();

  private static class RawFlowPacketComparator implements Comparator<RawFlowPacket> {
    @Override
    public int compare(RawFlowPacket packet1, RawFlowPacket packet2) {
      // Orders by time only; packets with equal timestamps compare as equal.
      return Long.compare(packet1.getTimeMillis(), packet2.getTimeMillis());
    }
  }

}
