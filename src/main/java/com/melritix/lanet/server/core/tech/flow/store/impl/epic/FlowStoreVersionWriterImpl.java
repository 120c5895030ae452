/*
 * Adapts a generic version writer, typed to string node paths, ExporterId bands, FlowMessage
 * values and FlowStoreMeta metadata, to the flow store's writer interface. Inserts unpack each
 * RawFlowPacket into its stored sample and send the whole list to the writer as one batch.
 * Queries, size, backup, purge and close calls go straight to the same wrapped writer, so every
 * call on this object acts on that one shared instance. Band segments returned by queries are
 * mapped one by one into ExporterSegmentImpl objects. Store failures from insert and backup come
 * back as FlowStoreException, with the original exception kept as the cause.
 */
package com.melritix.lanet.server.core.tech.flow.store.impl.epic;

import com.melritix.commons.collection.ConvertingResourceIterator;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.epic.BandSegment;
import com.melritix.epic.EpicQueryTracer;
import com.melritix.epic.EpicStoreException;
import com.melritix.epic.Path;
import com.melritix.epic.Sample;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.epic.impl.common.EpicVersionWriter;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.server.core.tech.flow.collector.ExporterPacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.store.FlowMessage;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreException;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryTracer;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.ExporterSegment;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreVersionWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FlowStoreVersionWriterImpl implements FlowStoreVersionWriter {
  /**
   * The only state; every method delegates to this writer, so closing this object through close()
   * also closes it.
   */
  private final EpicVersionWriter<String, ExporterId, FlowMessage, FlowStoreMeta> writer;

  public FlowStoreVersionWriterImpl(EpicVersionWriter<String, ExporterId, FlowMessage, FlowStoreMeta> writer) {
    // Checked once here so that no later delegating call can fail on a null writer.
    if (writer == null) {
      throw new IllegalArgumentException("writer is null");
    }

    this.writer = writer;
  }

  @Override
  public void insertPackets(List<RawFlowPacket> packets, ExporterPacketErrorHandler packetErrorHandler) throws FlowStoreException {
    // A null list is a caller error, but an empty list returns before the writer is touched, so no
    // empty batch is ever inserted.
    if (packets == null) {
      throw new IllegalArgumentException("packets is null");
    }
    if (packets.isEmpty()) {
      return;
    }
    try {
      // Presized to the packet count; samples keep the packets' order, and the error handler is
      // passed through unchanged.
      List<Sample<String, ExporterId, FlowMessage>> samples = new ArrayList<>(packets.size());
      for (RawFlowPacket packet : packets) {
        samples.add(packet.getSample());
      }
      writer.insertSamples(samples, packetErrorHandler);
    } catch (EpicStoreException ese) {
      // The message is empty; the detail stays in the wrapped EpicStoreException cause.
      throw new FlowStoreException("", ese);
    }
  }

  @Override
  public Long queryPacketRangeStart(Path<String> nodePath, boolean recurseNodes, EpicQueryTracer queryTracer) {
    // The packet range of a node is the band time range the writer keeps for it, optionally
    // including child nodes.
    return writer.queryBandTimeRangeStart(nodePath, recurseNodes, queryTracer);
  }

  @Override
  public Long queryPacketRangeEnd(Path<String> nodePath, boolean recurseNodes, EpicQueryTracer queryTracer) {
    return writer.queryBandTimeRangeEnd(nodePath, recurseNodes, queryTracer);
  }

  @Override
  public List<Path<String>> queryNodePaths(Path<String> nodePath, long startMillis, long endMillis, TimeFilter timeFilter, boolean recurseNodes, FlowStoreQueryTracer queryTracer) {
    return writer.queryNodePaths(nodePath, startMillis, endMillis, timeFilter, recurseNodes, queryTracer);
  }

  @Override
  public List<BandPath<String, ExporterId>> queryBandPaths(Path<String> nodePath, long startMillis, long endMillis, TimeFilter timeFilter, boolean recurseNodes, FlowStoreQueryTracer queryTracer) {
    return writer.queryBandPaths(nodePath, startMillis, endMillis, timeFilter, recurseNodes, queryTracer);
  }

  @Override
  public ResourceIterator<ExporterSegment> queryExporterSegments(BandPath<String, ExporterId> bandPath, long startMillis, long endMillis, boolean reverse, TimeFilter timeFilter, FlowStoreQueryTracer queryTracer) {
    // The writer's segment iterator is wrapped, not copied into a list; each band segment it
    // yields is turned into an ExporterSegmentImpl by the lambda below.
    ResourceIterator<BandSegment<String, ExporterId, FlowMessage, FlowStoreMeta>> bandSegments = writer.queryBandSegments(bandPath, startMillis, endMillis, reverse, timeFilter, queryTracer);
    return new ConvertingResourceIterator<>(bandSegments, bandSegment -> new ExporterSegmentImpl(bandSegment));
  }

  @Override
  public long getPurgeableStoredSize() {
    return writer.getPurgeableStoredSize();
  }

  @Override
  public List<File> backup() throws FlowStoreException {
    try {
      return writer.backup();
    } catch (EpicStoreException ese) {
      // Same wrapping as in insertPackets: empty message, store exception as cause.
      throw new FlowStoreException("", ese);
    }
  }

  @Override
  public List<File> purgeBefore(long endTimeMillis) {
    // Returns whatever files the writer reports for the purge; no filtering or deletion happens
    // here.
    return writer.purgeBefore(endTimeMillis);
  }

  @Override
  public List<File> purgeOldest(long sizeBytes) {
    return writer.purgeOldest(sizeBytes);
  }

  @Override
  public void closeSegment() {
    writer.closeSegment();
  }

  @Override
  public void closeFile() {
    writer.closeFile();
  }

  @Override
  public void close() {
    writer.close();
  }

}
