/*
 * Buffers time-ordered samples for a single segment, grouped by band, and later serializes them as
 * a segment index followed by the concatenated band data. Each band path gets a
 * BandSegmentInfoImpl. Its NodeInfo parents are created lazily, up to the pre-registered root,
 * with ids drawn from the directory map. Writing takes three calls in order: getProcessedIndexSize
 * fixes the band order and marks new nodes and bands, writeSegmentIndex assigns data offsets, and
 * writeSegmentData emits bytes in that same order. Readers see live contents through UnitImpl,
 * BandUnitImpl and snapshots, using the concurrent maps and the immutable BsiState swapped
 * atomically per band.
 */
package com.melritix.epic.impl.v4;

import com.melritix.commons.collection.AbstractIterator;
import com.melritix.commons.collection.AbstractResourceIterator;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.EmptyResourceIterator;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.collection.tuple.LongRange;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.io.LimitInputStream;
import com.melritix.commons.io.buffer.ArrayExpandableByteBuffer;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ByteBufferOutputStream;
import com.melritix.commons.io.buffer.CursorByteBuffer;
import com.melritix.commons.io.serializer.Serializer;
import com.melritix.epic.BandSegment;
import com.melritix.epic.EpicQueryTracer;
import com.melritix.epic.InvalidDataException;
import com.melritix.epic.Path;
import com.melritix.epic.Sample;
import com.melritix.epic.TimeFilter;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.epic.impl.common.EpicCommonUtils;
import com.melritix.epic.impl.common.QueryFuserContext;
import com.melritix.epic.impl.common.QueryFuserIteratorSuspendedException;
import com.melritix.epic.impl.compressor.Compressor;
import com.melritix.epic.impl.datahandler.DataHandler;

import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The writer side is single-threaded and guarded externally through getLock. The concurrent maps,
 * volatile end time and copy-on-write child lists let query-side objects read the same node and
 * band data while samples are still being added.
 */
@NotThreadSafe
final class SegmentWriterImpl<N, B, V, M> implements SegmentWriter<N, B>, com.melritix.epic.impl.common.SegmentWriter<N, B, V, M> {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Counts the three 4-byte ints that writeSegmentIndex writes before and between its tables: new
   * node count, new band count and band segment count.
   */
  private static final int SEGMENT_INDEX_HEADER_SIZE = 12;

  private final String instanceName;

  private final DataHandler<N, B, V, M> dataHandler;
  private final Serializer<M> metadataSerializer;
  private final DirectoryMap<N, B> directoryMap;
  private final Serializer<N> nodeSerializer;
  private final Serializer<B> bandSerializer;
  private final Compressor compressor;
  private final UnitOptions unitOptions;
  private final BsdSharedData<V> bsdSharedData;

  /**
   * Non-root nodes kept sorted by node id, so the index writes node entries in id order. The root
   * is never added here, so it is never written as a new node.
   */
  private final List<NodeInfo> nodeInfos = new ArrayList<>();
  /**
   * Writer-side lookup from node path to node. It starts with the root path registered, which is
   * where the recursion in getOrCreateNodeInfo stops.
   */
  private final Map<Path<N>, NodeInfo> nodePathNodeInfoMap = new HashMap<>();
  /**
   * The same nodes keyed by identity, read by UnitImpl to answer node time and child queries.
   */
  private final ConcurrentMap<NodeIdentity<N>, NodeInfo> sharedNodeInfoMap = new ConcurrentHashMap<>(16, 0.75f, 1);

  /**
   * Writer-side lookup by band path, checked first on every sample so an existing band skips
   * serialization and directory lookups.
   */
  private final Map<BandPath<N, B>, BandSegmentInfoImpl> bandPathSegmentInfoMap = new HashMap<>();
  /**
   * Keyed by identity and used for emptiness, size totals and the processed band list.
   */
  private final Map<BandIdentity<N, B>, BandSegmentInfoImpl> bandSegmentMap = new HashMap<>();
  /**
   * Copy of bandSegmentMap exposed to readers (getBands, hasBand, snapshots, UnitImpl). Entries
   * are put here last, once the band is fully built.
   */
  private final ConcurrentMap<BandIdentity<N, B>, BandSegmentInfoImpl> sharedBandSegmentMap =
      new ConcurrentHashMap<>(16, 0.75f, 1);

  /**
   * Set by getProcessedIndexSize and sorted by parent node id path. Both writeSegmentIndex and
   * writeSegmentData iterate it, so the offsets and the data bytes line up.
   */
  private List<BandSegmentInfoImpl> processedBandSegments;
  /**
   * Guards writeSegmentIndex against running before getProcessedIndexSize has built
   * processedBandSegments and the per-band index structs.
   */
  private boolean processedSegmentIndex;
  /**
   * Running totals built from each band's per-sample size deltas. getEstimatedSize combines them.
   */
  private long segmentUncompressedDataSize;
  private int segmentCompressedDataSize;
  private int segmentPendingDataSize;
  /**
   * Counts only samples accepted by their band.
   */
  private final AtomicInteger sampleCount = new AtomicInteger();

  private final long segmentId;
  private final long startTimeMillis;
  /**
   * Exclusive end: one past the latest accepted sample time, never below startTimeMillis.
   */
  private volatile long endTimeMillis;

  /**
   * Handed out to callers that coordinate access; this class never locks it.
   */
  private final Lock lock = new ReentrantLock();
  
  public SegmentWriterImpl(String instanceName, DataHandler<N, B, V, M> dataHandler, DirectoryMap<N, B> directoryMap,
      Compressor compressor, UnitOptions unitOptions, BandSegmentDataOptions bandSegmentDataOptions, long segmentId,
      long initialSampleTimeMillis) {
    if (instanceName == null)
      throw new IllegalArgumentException("instanceName is null");
    if (dataHandler == null)
      throw new IllegalArgumentException("dataHandler is null");
    if (directoryMap == null)
      throw new IllegalArgumentException("directoryMap is null");
    if (compressor == null)
      throw new IllegalArgumentException("compressor is null");
    if (unitOptions == null)
      throw new IllegalArgumentException("unitOptions is null");
    if (bandSegmentDataOptions == null)
      throw new IllegalArgumentException("bandSegmentDataOptions is null");
    this.instanceName = instanceName;
    this.dataHandler = dataHandler;
    this.metadataSerializer = dataHandler.getMetadataSerializer();
    this.directoryMap = directoryMap;
    this.nodeSerializer = dataHandler.getNodeSerializer();
    this.bandSerializer = dataHandler.getBandSerializer();
    this.compressor = compressor;
    this.unitOptions = unitOptions;
    this.segmentId = segmentId;
    this.startTimeMillis = initialSampleTimeMillis;
    this.endTimeMillis = initialSampleTimeMillis;
    bsdSharedData = new BsdSharedData<>(dataHandler, bandSegmentDataOptions);

    // Registers the root so that every node path lookup ends at an existing NodeInfo. The root has
    // no symbol, which NodeInfo allows only for root identities.
    final NodeIdentity<N> rootNodeIdentity = NodeIdentity.root();
    final NodeInfo rootNodeInfo = new NodeInfo(rootNodeIdentity, null);
    nodePathNodeInfoMap.put(rootNodeIdentity.getNodePath(), rootNodeInfo);
    sharedNodeInfoMap.put(rootNodeIdentity, rootNodeInfo);
  }

  public Lock getLock() {
    return lock;
  }
  
  @Override
  public long getSegmentId() {
    return segmentId;
  }

  @Override
  public long getStartTimeMillis() {
    return startTimeMillis;
  }

  @Override
  public long getEndTimeMillis() {
    return endTimeMillis;
  }

  @Override
  public List<BandIdentity<N, B>> getBands() {
    // Returns a copy so callers can iterate while bands are still being added.
    return new ArrayList<>(sharedBandSegmentMap.keySet());
  }

  public boolean hasBand(BandIdentity<N, B> bandIdentity) {
    if (bandIdentity == null)
      throw new IllegalArgumentException("bandIdentity is null");

    return sharedBandSegmentMap.containsKey(bandIdentity);
  }

  /**
   * Always a single non-empty unit covering this whole segment.
   */
  public Collection<Unit<N, B, V, M>> getUnits() {
    return Collections.singletonList(new UnitImpl(false));
  }

  @Override
  public boolean addSample(Sample<N, B, V> sample) {
    return addSample(sample, null);
  }

  @Override
  public boolean addSample(Sample<N, B, V> sample, M metadata) {
    if (sample == null) {
      throw new IllegalArgumentException("sample is null");
    }
    // Metadata must be passed exactly when the data handler supplies a metadata serializer:
    // metadata without a serializer, or a serializer without metadata, is rejected.
    if ((metadata == null) != (metadataSerializer == null)) {
      if (metadata == null)
        throw new IllegalArgumentException("metadata not provided");
      else
        throw new IllegalArgumentException("metadata not supported");
    }
    // Rejects samples earlier than the latest accepted one. For example, after a sample at 100 the
    // end is 101, so a sample at 99 returns false (100 < 101), while another sample at 100 passes
    // this check.
    if (sample.getTime() + 1 < endTimeMillis) {
      return false;
    }
    boolean added = addSampleImpl(sample, metadata);
    if (added) {
      // Only an accepted sample moves the end forward. With start 50 and a sample at 100, the end
      // becomes 101.
      endTimeMillis = Math.max(startTimeMillis, sample.getTime() + 1);
    }
    return added;
  }

  private boolean addSampleImpl(Sample<N, B, V> sample, M metadata) {
    try {
      // May create the band and any missing ancestor nodes. Serialization failures of the band or
      // node symbols surface here as SerializationException.
      final BandSegmentInfoImpl bsi = getOrCreateBandSegmentInfo(sample.getBandPath(), sample.getTime(), metadata);
      boolean added = bsi.addSample(sample, metadata);
      if (added) {
        sampleCount.incrementAndGet();
      }
      // Each delta call resets its band's baseline, so this must run exactly once per sample to
      // keep the segment totals in step with the band's data, whether or not the sample was
      // accepted.
      segmentUncompressedDataSize += bsi.getDeltaUncompressedDataSize();
      segmentCompressedDataSize += bsi.getDeltaCompressedDataSize();
      segmentPendingDataSize += bsi.getDeltaPendingDataSize();
      return added;
    } catch (SerializationException se) {
      // A serialization failure rejects the sample and leaves the totals unchanged, because the
      // exception comes before any delta is taken.
      LOGGER.warn(String.format("[%s] failed to insert sample", instanceName), se);
      return false;
    }
  }

  private BandSegmentInfoImpl getOrCreateBandSegmentInfo(BandPath<N, B> bandPath, long time, M metadata)
      throws SerializationException {
    if (bandPath == null)
      throw new IllegalArgumentException("bandPath is null");

    BandSegmentInfoImpl bsi = bandPathSegmentInfoMap.get(bandPath);
    // First sample for this band path: the parent chain is resolved before the band identity, and
    // the band symbol is serialized before any map is changed. A serialization failure therefore
    // leaves no partial entry.
    if (bsi == null) {
      final NodeInfo parentNodeInfo = getOrCreateNodeInfo(bandPath.getNodePath());
      final BandIdentity<N, B> bandIdentity = directoryMap.getOrCreateBandIdentity(bandPath);
      ByteBuffer bandSymbol;
      try {
        bandSymbol = bandSerializer.toBytes(bandPath.getBand());
      } catch (Exception e) {
        throw new SerializationException("failed to serialize band symbol", e);
      }
      parentNodeInfo.addChildBand(bandIdentity);
      bsi = new BandSegmentInfoImpl(parentNodeInfo, bandIdentity, bandSymbol, time, metadata);
      bandPathSegmentInfoMap.put(bandPath, bsi);
      bandSegmentMap.put(bandIdentity, bsi);

      // Published to readers only after the parent node lists the band and both writer maps hold
      // it.
      sharedBandSegmentMap.put(bandIdentity, bsi);
    }
    return bsi;
  }

  private NodeInfo getOrCreateNodeInfo(Path<N> nodePath) throws SerializationException {
    if (nodePath == null)
      throw new IllegalArgumentException("nodePath is null");

    // @formatter:off
    // Path ${a/b/c}
    // First iteration:  nodePath = ${a/b/c}, nodeInfo == null
    // Second iteration:  nodePath = ${a/b}, nodeInfo == null
    // Third iteration:  nodePath = ${a} nodeInfo == null
    // Fourth iteration:  nodePath = ${}, nodeInfo == rootNodeInfo
    // @formatter:on

    NodeInfo nodeInfo = nodePathNodeInfoMap.get(nodePath);
    // The symbol is serialized before recursing, so a failing node stops the walk before its
    // ancestors get new entries. Ancestors already created on an earlier step of the same walk
    // remain.
    if (nodeInfo == null) {
      ByteBuffer nodeSymbol;
      try {
        nodeSymbol = nodeSerializer.toBytes(nodePath.getLastElement());
      } catch (Exception e) {
        throw new SerializationException("failed to serialize node", e);
      }
      // Recursion builds ancestors first, so a parent's identity and NodeInfo exist before the
      // child is attached to it.
      NodeInfo parentNodeInfo = getOrCreateNodeInfo(nodePath.getParent());

      final NodeIdentity<N> nodeIdentity = directoryMap.getOrCreateNodeIdentity(nodePath);

      nodeInfo = new NodeInfo(nodeIdentity, nodeSymbol);
      parentNodeInfo.addChildNode(nodeInfo);
      nodePathNodeInfoMap.put(nodePath, nodeInfo);
      sharedNodeInfoMap.put(nodeIdentity, nodeInfo);
      
      // add sorted
      int index = Collections.binarySearch(nodeInfos, nodeInfo);
      // binarySearch returns -(insertionPoint)-1 when absent. For example, ids [2, 5] and a new id
      // 3 give -2, so the node is inserted at index 1.
      if (index >= 0)
        throw new RuntimeException("unexpected error:  node already in list!");
      nodeInfos.add(-index - 1, nodeInfo);
    }
    return nodeInfo;
  }

  @Override
  public boolean isEmpty() {
    return bandSegmentMap.isEmpty();
  }

  /**
   * Adds an estimate for data not yet compressed, scaled by the ratio seen so far. Example:
   * compressed 1000, uncompressed 5000, pending 1000 gives ratio 1000/4000 = 0.25, so the result
   * is 1000 + 250 = 1250. When compressed or pending is zero or less, the compressed total is
   * returned unchanged.
   */
  public int getEstimatedSize() {
    int size = segmentCompressedDataSize;
    if (size <= 0 || segmentPendingDataSize <= 0) {
      return size;
    }
    final double ratio = (double) segmentCompressedDataSize / (segmentUncompressedDataSize - segmentPendingDataSize);
    size += (int) (segmentPendingDataSize * ratio);
    return size;
  }

  @Override
  public int getProcessedIndexSize(Predicate<NodeIdentity<N>> seenNodePredicate,
      Predicate<BandIdentity<N, B>> seenBandPredicate) throws InvalidDataException {
    // Fixes the band order used by both later write calls. Bands sharing a parent path string end
    // up next to each other.
    processedBandSegments = new ArrayList<>(bandSegmentMap.values());
    processedBandSegments.sort(Comparator.comparing(bandSegmentInfo -> bandSegmentInfo.parentNodeIdPathString));

    Collection<BandSegmentInfoImpl> bands = bandSegmentMap.values();
    int processedSize;

    processedSize = SEGMENT_INDEX_HEADER_SIZE;
    // Nodes that the predicate reports as unseen are flagged new and contribute a node table
    // entry: 12 bytes plus the symbol length.
    for (NodeInfo nodeInfo : nodeInfos) {
      if (!seenNodePredicate.test(nodeInfo.getNodeIdentity())) {
        nodeInfo.setNew(true);
        processedSize += nodeInfo.indexFileNodeTableSize();
      }
    }
    // Unseen bands add a band table entry. Every band adds its index record, and building that
    // record creates the band's index struct before offsets are known.
    for (BandSegmentInfoImpl bs : bands) {
      if (!seenBandPredicate.test(bs.getBandIdentity())) {
        bs.setNew(true);
        processedSize += bs.indexFileBandTableSize();
      }
      processedSize += bs.processedBandSegmentIndexSize();
    }

    // Node and band new-flags are set only, never cleared, so later calls can add more new entries
    // but never remove any.
    processedSegmentIndex = true;

    return processedSize;
  }

  @Override
  public int getProcessedDataSize() throws IOException {
    // Serializes each band's data into a buffer once and caches it. The total must equal the bytes
    // writeSegmentData will produce.
    Collection<BandSegmentInfoImpl> bands = bandSegmentMap.values();
    int processedSize = 0;

    for (BandSegmentInfoImpl bs : bands) {
      processedSize += bs.processedDataSize();
    }

    return processedSize;
  }

  @Override
  public int getSampleCount() {
    return sampleCount.get();
  }

  /**
   * Layout: new node count, new node entries, new band count, new band entries in processed order,
   * band segment count, then one index record per band. Each record's offsets are assigned while
   * it is written.
   */
  @Override
  public void writeSegmentIndex(DataOutput out, long dataOffset) throws InvalidDataException, IOException {
    if (out == null)
      throw new IllegalArgumentException("out is null");

    if (!processedSegmentIndex)
      throw new IllegalStateException("segment index not processed yet");

    // Counted in a separate pass first because the count precedes the entries in the output.
    int newNodeCount = 0;
    for (NodeInfo nodeInfo : nodeInfos)
      if (nodeInfo.isNew())
        newNodeCount++;
    out.writeInt(newNodeCount);
    for (NodeInfo nodeInfo : nodeInfos) {
      if (nodeInfo.isNew()) {
        nodeInfo.writeNewNodeEntry(out);
      }
    }

    int newBandCount = 0;
    for (BandSegmentInfoImpl bs : processedBandSegments)
      if (bs.isNew())
        newBandCount++;
    out.writeInt(newBandCount);
    for (BandSegmentInfoImpl bs : processedBandSegments) {
      if (bs.isNew()) {
        bs.writeNewBandEntry(out);
      }
    }

    out.writeInt(processedBandSegments.size());

    // Offsets run consecutively from dataOffset in processed order. For example, dataOffset 1000
    // with band sizes 40 and 60 gives ranges 1000–1040 and 1040–1100, which matches the order
    // writeSegmentData uses.
    long startOffset = dataOffset;
    for (BandSegmentInfoImpl bandSegment : processedBandSegments) {
      int processedDataSize = bandSegment.processedDataSize();
      long endOffset = startOffset + processedDataSize;
      bandSegment.setStartOffset(startOffset);
      bandSegment.setEndOffset(endOffset);
      bandSegment.writeBandIndex(out);
      startOffset = endOffset;
    }
  }

  @Override
  public void writeSegmentData(DataOutput out) throws IOException {
    if (out == null)
      throw new IllegalArgumentException("out is null");

    // Uses processedBandSegments, so it depends on getProcessedIndexSize having run. It writes
    // each band's cached processed bytes.
    for (BandSegmentInfoImpl bandSegment : processedBandSegments)
      bandSegment.writeBandSegmentData(out);
  }

  @Override
  public Collection<? extends NodeInfo> getNodeInfos() {
    // Returns the live sorted list, not a copy.
    return nodeInfos;
  }

  @Override
  public Collection<? extends SegmentWriter.BandSegmentInfo<N, B>> getBandSegments() {
    return bandSegmentMap.values();
  }

  /**
   * With flush set, each band's pending data is flushed and its state's compressed size refreshed
   * before the snapshot captures that state.
   */
  public List<BandSegmentDataSnapshot<N, B, V, M>> getBandSegmentDataSnapshots(boolean flush) {
    List<BandSegmentDataSnapshot<N, B, V, M>> snapshots = new ArrayList<>();
    for (BandSegmentInfoImpl bandSegmentInfo : sharedBandSegmentMap.values()) {
      if (flush)
        bandSegmentInfo.flush();
      snapshots.add(new BandSegmentDataSnapshot<>(bandSegmentInfo));
    }
    return snapshots;
  }

  /**
   * A node in the segment's tree, holding its serialized symbol, children and the time span
   * covered by samples of its direct child bands.
   */
  @NotThreadSafe
  private final class NodeInfo implements SegmentWriter.NodeInfo<N>, Comparable<NodeInfo> {

    /**
     * Node id, parent node id and symbol length, each a 4-byte int, as written by
     * writeNewNodeEntry.
     */
    private static final int NODE_INDEX_HEADER_SIZE = 12;

    private final NodeIdentity<N> nodeIdentity;
    private final ByteBuffer nodeSymbol;
    /**
     * Copy-on-write lists let UnitImpl iterate children while the writer appends.
     */
    private final List<NodeInfo> childNodeInfos = new CopyOnWriteArrayList<>();
    private final List<BandIdentity<N, B>> childBands = new CopyOnWriteArrayList<>();

    private boolean isNew;

    /**
     * Null until a child band records a sample. The end is exclusive.
     */
    private volatile Long startTimeMillis;
    private volatile Long endTimeMillis;

    public NodeInfo(NodeIdentity<N> nodeIdentity, ByteBuffer nodeSymbol) {
      if (nodeIdentity == null)
        throw new IllegalArgumentException("nodeIdentity is null");
      // Only the root may lack a symbol.
      if (!nodeIdentity.isRoot() && nodeSymbol == null)
        throw new IllegalArgumentException("nodeSymbol is null");
      this.nodeIdentity = nodeIdentity;
      this.nodeSymbol = nodeSymbol;
    }

    public void addChildNode(NodeInfo nodeInfo) {
      if (nodeInfo == null)
        throw new IllegalArgumentException("nodeInfo is null");

      childNodeInfos.add(nodeInfo);
    }

    public void addChildBand(BandIdentity<N, B> bandIdentity) {
      if (bandIdentity == null)
        throw new IllegalArgumentException("bandIdentity is null");

      childBands.add(bandIdentity);
    }

    @Override
    public NodeIdentity<N> getNodeIdentity() {
      return nodeIdentity;
    }

    @Override
    public ByteBuffer getNodeSymbol() {
      return nodeSymbol;
    }

    public ImmutableList<NodeIdentity<N>> getNodeIdentities() {
      ImmutableListBuilder<NodeIdentity<N>> nodes = new ImmutableListBuilder<>();
      for (NodeInfo nodeInfo : childNodeInfos)
        nodes.add(nodeInfo.getNodeIdentity());
      return nodes.freeze();
    }

    public ImmutableList<BandIdentity<N, B>> getBandIdentities() {
      return CollectionUtils.toImmutableList(childBands);
    }

    public int indexFileNodeTableSize() {
      // Must match writeNewNodeEntry: three ints plus the symbol bytes.
      return NODE_INDEX_HEADER_SIZE + nodeSymbol.length();
    }

    public void setNew(boolean isNew) {
      this.isNew = isNew;
    }

    public boolean isNew() {
      return isNew;
    }

    /**
     * Calls getParentNodeIdentity on this node, which only non-root nodes reach, because the root
     * is never in nodeInfos.
     */
    public void writeNewNodeEntry(DataOutput out) throws IOException {
      out.writeInt(nodeIdentity.getNodeId());
      out.writeInt(nodeIdentity.getParentNodeIdentity().getNodeId());
      out.writeInt(nodeSymbol.length());
      nodeSymbol.writeTo(out);
    }

    @Override
    public int compareTo(NodeInfo nodeInfo) {
      // Orders by node id alone. That is the key for the sorted nodeInfos insertion.
      return Integer.compare(nodeIdentity.getNodeId(), nodeInfo.nodeIdentity.getNodeId());
    }

    /**
     * With recursion, returns the smallest start over this node and all its descendants. Nodes
     * with no samples (null) are skipped, and the result is null only if none has samples.
     */
    public Long getStartTimeMillis(boolean recurseNodes) {
      Long start = this.startTimeMillis;
      if (recurseNodes) {
        for (NodeInfo child : childNodeInfos) {
          Long start2 = child.getStartTimeMillis(recurseNodes);
          if (start2 != null && (start == null || start2 < start)) {
            start = start2;
          }
        }
      }
      return start;
    }

    /**
     * Mirror of getStartTimeMillis, keeping the largest exclusive end over the subtree.
     */
    public Long getEndTimeMillis(boolean recurseNodes) {
      Long end = this.endTimeMillis;
      if (recurseNodes) {
        for (NodeInfo child : childNodeInfos) {
          Long end2 = child.getEndTimeMillis(recurseNodes);
          if (end2 != null && (end == null || end2 > end)) {
            end = end2;
          }
        }
      }
      return end;
    }

    /**
     * Widens the span to include the sample. For example, a span 100..151 with a sample at 90
     * becomes 90..151, and a sample at 200 makes the end 201.
     */
    public void addChildSampleTime(long sampleTimeMillis) {
      if (startTimeMillis == null || startTimeMillis > sampleTimeMillis)
        this.startTimeMillis = sampleTimeMillis;

      final long sampleEnd = sampleTimeMillis + 1;
      if (endTimeMillis == null || endTimeMillis < sampleEnd)
        this.endTimeMillis = sampleEnd;
    }
  }

  /**
   * Per-band state for this segment: the band's growing sample data, its index record and data
   * bytes once processed, and the delta baselines feeding the segment totals.
   */
  @NotThreadSafe
  private final class BandSegmentInfoImpl implements SegmentWriter.BandSegmentInfo<N, B> {

    private final NodeInfo parentNodeInfo;
    private final BandIdentity<N, B> bandIdentity;
    private final ByteBuffer bandSymbol;
    /**
     * Sort key for processedBandSegments, computed once from the parent node identity.
     */
    private final String parentNodeIdPathString;
    private final BandSegmentData<N, B, V> data;
    private final long startMillis;

    private long startOffset;
    private long endOffset;
    /**
     * Both are created lazily by the processing methods. Once either exists, addSample refuses
     * more samples.
     */
    private BandSegmentIndexStruct<N, B, M> processedBandSegmentIndex;
    private CursorByteBuffer processedData;
    /**
     * Holds the latest sample time (inclusive), sample count, compressed size and metadata as one
     * immutable value, so readers see all four from the same moment.
     */
    private final AtomicReference<BsiState> bsiStateRef;

    /**
     * Values seen at the previous delta call. They start at zero, so the first delta equals the
     * full current size.
     */
    private int lastCompressedDataSize;
    private long lastUncompressedDataSize;
    private int lastPendingDataSize;
    private boolean isNew;

    public BandSegmentInfoImpl(NodeInfo parentNodeInfo, BandIdentity<N, B> bandIdentity, ByteBuffer bandSymbol,
        long startMillis, M metadata) {
      if (parentNodeInfo == null)
        throw new IllegalArgumentException("parentNodeInfo is null");
      if (bandIdentity == null)
        throw new IllegalArgumentException("bandIdentity is null");
      if (bandSymbol == null)
        throw new IllegalArgumentException("bandSymbol is null");
      this.parentNodeInfo = parentNodeInfo;
      this.bandIdentity = bandIdentity;
      this.bandSymbol = bandSymbol;
      this.parentNodeIdPathString = EpicStoreUtils.getNodeIdPathString(bandIdentity.getParentNodeIdentity());
      this.data = new BandSegmentData<>(instanceName, bsdSharedData, startMillis, compressor, unitOptions);
      this.startMillis = startMillis;
      // Before any sample, the stored end equals the start and the count is zero.
      this.bsiStateRef = new AtomicReference<>(new BsiState(startMillis, 0, 0, metadata));
    }

    @Override
    public BandIdentity<N, B> getBandIdentity() {
      return bandIdentity;
    }

    @Override
    public ByteBuffer getBandSymbol() {
      return bandSymbol;
    }

    public long getStartTimeMillis() {
      return startMillis;
    }

    public long getEndTimeMillis() {
      // The state stores the last sample time, so one is added to give an exclusive end.
      return bsiStateRef.get().getEndMillis() + 1;
    }

    public BandSegmentImpl getBandSegment() {
      // Reads the state once so the end, count and metadata come from the same moment.
      final BsiState bsiState = bsiStateRef.get();
      return new BandSegmentImpl(bandIdentity, startMillis, bsiState.getEndMillis() + 1, bsiState.getSampleCount(),
          bsiState.getMetadata(), data);
    }

    /**
     * Also updates the index struct when it already exists, because getProcessedIndexSize builds
     * it before offsets are known.
     */
    public void setStartOffset(long startOffset) {
      this.startOffset = startOffset;
      if (processedBandSegmentIndex != null)
        processedBandSegmentIndex.setStartOffset(startOffset);
    }

    public void setEndOffset(long endOffset) {
      this.endOffset = endOffset;
      if (processedBandSegmentIndex != null)
        processedBandSegmentIndex.setEndOffset(endOffset);
    }

    private boolean addSample(Sample<N, B, V> sample, M metadata) {
      if (sample == null)
        throw new IllegalArgumentException("sample is null");
      if (metadata != null && metadataSerializer == null)
        throw new IllegalArgumentException("metadata not supported");
      if (metadata == null && metadataSerializer != null)
        throw new IllegalArgumentException("metadata not provided");
      // Once processed, the index and data bytes are cached, so further samples would not appear
      // in them.
      if (processedBandSegmentIndex != null || processedData != null)
        throw new IllegalStateException("band segment is already processed");

      final BsiState state = bsiStateRef.get();

      long sampleTimeMillis = sample.getTime();
      // Compares against the stored last sample time. The band data can also refuse the sample,
      // and then no state changes.
      if (sampleTimeMillis + 1 < state.getEndMillis()) {
        return false;
      }
      if (!data.addSample(sample)) {
        return false;
      }
      // The metadata of the latest accepted sample replaces the previous one. The compressed size
      // is read after the band data has taken the sample.
      bsiStateRef.set(new BsiState(sampleTimeMillis, state.getSampleCount() + 1, data.getCompressedSize(), metadata));
      // Widens the parent node's span, which UnitImpl reports for node time queries.
      parentNodeInfo.addChildSampleTime(sampleTimeMillis);
      return true;
    }

    public void flush() {
      data.flush();
      // Only the compressed size changes. End, count and metadata are kept.
      bsiStateRef.set(bsiStateRef.get().withCompressedSize(data.getCompressedSize()));
    }

    public void setNew(boolean isNew) {
      this.isNew = isNew;
    }

    public boolean isNew() {
      return isNew;
    }

    public int indexFileBandTableSize() {
      // Band id, parent node id and symbol length as 4-byte ints, plus the symbol, matching
      // writeNewBandEntry.
      return 12 + bandSymbol.length();
    }

    public int processedBandSegmentIndexSize() throws InvalidDataException {
      processBandSegmentIndex();
      // The leading 4 bytes are the band id that writeBandIndex writes before the struct's buffer.
      return 4 + processedBandSegmentIndex.length();
    }

    /**
     * Returns the growth since the last call and moves the baseline. Calling it twice in a row
     * returns zero the second time.
     */
    public long getDeltaUncompressedDataSize() {
      final long current = data.getUncompressedSize();
      final long change = current - lastUncompressedDataSize;
      lastUncompressedDataSize = current;
      return change;
    }

    public int getDeltaCompressedDataSize() {
      final int current = data.getCompressedSize();
      final int change = current - lastCompressedDataSize;
      lastCompressedDataSize = current;
      return change;
    }

    public int getDeltaPendingDataSize() {
      final int current = data.getPendingSize();
      final int change = current - lastPendingDataSize;
      lastPendingDataSize = current;
      return change;
    }

    public int processedDataSize() throws IOException {
      processData();
      return processedData.length();
    }

    /**
     * Built once from the state at the first call. Samples are then refused, so the count and end
     * stay fixed. Offsets start at their current field values and are updated later through the
     * setters.
     */
    private void processBandSegmentIndex() throws InvalidDataException {
      if (processedBandSegmentIndex == null) {
        final BsiState state = bsiStateRef.get();
        BandSegmentIndexStruct<N, B, M> index = BandSegmentIndexStruct.create(
            dataHandler, segmentId, bandIdentity, state.getMetadata());
        index.setSampleCount(state.getSampleCount());
        index.setStartMillis(startMillis);
        index.setEndMillis(state.getEndMillis() + 1);
        index.setStartOffset(startOffset);
        index.setEndOffset(endOffset);
        processedBandSegmentIndex = index;
      }
    }

    /**
     * Serializes the band data into an expandable buffer once. Later size and write calls reuse
     * these exact bytes.
     */
    private void processData() throws IOException {
      if (processedData == null) {
        CursorByteBuffer buffer = new ArrayExpandableByteBuffer();
        OutputStream out = new ByteBufferOutputStream(buffer);
        data.writeTo(out);
        out.close();
        processedData = buffer;
      }
    }

    public void writeNewBandEntry(DataOutput out) throws IOException {
      if (out == null)
        throw new IllegalArgumentException("out is null");

      out.writeInt(bandIdentity.getBandId());
      out.writeInt(bandIdentity.getParentNodeIdentity().getNodeId());
      out.writeInt(bandSymbol.length());
      bandSymbol.writeTo(out);
    }

    public void writeBandIndex(DataOutput out) throws InvalidDataException, IOException {
      if (out == null)
        throw new IllegalArgumentException("out is null");

      // Builds the index struct if not yet built, then writes the band id ahead of the struct
      // bytes.
      processBandSegmentIndex();
      out.writeInt(bandIdentity.getBandId());
      processedBandSegmentIndex.getBuffer().writeTo(out);
    }

    public void writeBandSegmentData(DataOutput out) throws IOException {
      if (out == null)
        throw new IllegalArgumentException("out is null");

      processData();
      processedData.writeTo(out);
    }

    @Override
    public ByteBuffer getBandSegmentIndexData() throws InvalidDataException {
      processBandSegmentIndex();
      return processedBandSegmentIndex.getBuffer();
    }

  }

  /**
   * Immutable, so a reader holding one instance sees consistent values even while the writer swaps
   * in a new one.
   */
  @Immutable
  private class BsiState {

    /**
     * Time of the latest accepted sample, or the band start before any sample.
     */
    private final long endMillis;
    private final int sampleCount;
    private final int compressedSize;
    private final M metadata;

    public BsiState(long endMillis, int sampleCount, int compressedSize, M metadata) {
      this.endMillis = endMillis;
      this.sampleCount = sampleCount;
      this.compressedSize = compressedSize;
      this.metadata = metadata;
    }

    public long getEndMillis() {
      return endMillis;
    }

    public int getSampleCount() {
      return sampleCount;
    }

    public int getCompressedSize() {
      return compressedSize;
    }

    public BsiState withCompressedSize(int compressedSize) {
      return new BsiState(endMillis, sampleCount, compressedSize, metadata);
    }

    public M getMetadata() {
      return metadata;
    }

  }

  /**
   * Captures one band's state at construction. Its count, end and compressed size stay fixed while
   * the band keeps growing.
   */
  @ThreadSafe
  public static final class BandSegmentDataSnapshot<N, B, V, M> {

    private final SegmentWriterImpl<N, B, V, M>.BandSegmentInfoImpl bandSegmentInfo;
    private final SegmentWriterImpl<N, B, V, M>.BsiState bsiState;

    public BandSegmentDataSnapshot(SegmentWriterImpl<N, B, V, M>.BandSegmentInfoImpl bandSegmentInfo) {
      if (bandSegmentInfo == null)
        throw new IllegalArgumentException("bandSegmentInfo is null");

      this.bandSegmentInfo = bandSegmentInfo;
      // Read once here. Every later getter uses this captured state, not the live one.
      this.bsiState = bandSegmentInfo.bsiStateRef.get();
    }

    public BandIdentity<N, B> getBandIdentity() {
      return bandSegmentInfo.getBandIdentity();
    }

    public M getMetadata() {
      return bsiState.getMetadata();
    }

    public long getStartTimeMillis() {
      return bandSegmentInfo.getStartTimeMillis();
    }

    public long getEndTimeMillis() {
      return bsiState.getEndMillis() + 1;
    }

    public int getSampleCount() {
      return bsiState.getSampleCount();
    }

    public int getCompressedSize() {
      return bsiState.getCompressedSize();
    }

    /**
     * Caps the published stream at the compressed size recorded in the snapshot, so bytes
     * compressed afterwards are not exposed.
     */
    public InputStream getCompressedData() {
      final int compressedSize = getCompressedSize();
      return new LimitInputStream(bandSegmentInfo.data.getPublishedCompressedInputStream(), compressedSize);
    }

  }

  /**
   * Query view of the segment. It reads the shared maps, so it reflects samples added after it was
   * created.
   */
  @ThreadSafe
  private final class UnitImpl implements Unit<N, B, V, M> {

    /**
     * An empty unit returns no child nodes, no child bands and no band unit. Its time getters
     * still answer from the shared maps.
     */
    private final boolean empty;

    public UnitImpl(boolean empty) {
      this.empty = empty;
    }

    @Override
    public long getStartTimeMillis() {
      return SegmentWriterImpl.this.getStartTimeMillis();
    }

    @Override
    public long getEndTimeMillis() {
      return SegmentWriterImpl.this.getEndTimeMillis();
    }

    @Override
    public Long getStartTimeMillis(NodeIdentity<N> nodeIdentity, boolean recurseNodes) {
      if (nodeIdentity == null) {
        throw new IllegalArgumentException("nodeIdentity is null");
      }
      // Unknown nodes give null rather than an exception. A known node without samples in its
      // subtree also gives null.
      NodeInfo nodeInfo = SegmentWriterImpl.this.sharedNodeInfoMap.get(nodeIdentity);
      return nodeInfo != null ? nodeInfo.getStartTimeMillis(recurseNodes) : null;
    }

    @Override
    public Long getEndTimeMillis(NodeIdentity<N> nodeIdentity, boolean recurseNodes) {
      if (nodeIdentity == null) {
        throw new IllegalArgumentException("nodeIdentity is null");
      }
      NodeInfo nodeInfo = SegmentWriterImpl.this.sharedNodeInfoMap.get(nodeIdentity);
      return nodeInfo != null ? nodeInfo.getEndTimeMillis(recurseNodes) : null;
    }

    @Override
    public Long getStartTimeMillis(BandIdentity<N, B> bandIdentity) {
      if (bandIdentity == null) {
        throw new IllegalArgumentException("bandIdentity is null");
      }
      BandSegmentInfoImpl bsi = SegmentWriterImpl.this.sharedBandSegmentMap.get(bandIdentity);
      return bsi != null ? bsi.getStartTimeMillis() : null;
    }

    @Override
    public Long getEndTimeMillis(BandIdentity<N, B> bandIdentity) {
      if (bandIdentity == null) {
        throw new IllegalArgumentException("bandIdentity is null");
      }
      BandSegmentInfoImpl bsi = SegmentWriterImpl.this.sharedBandSegmentMap.get(bandIdentity);
      return bsi != null ? bsi.getEndTimeMillis() : null;
    }

    @Override
    public List<NodeIdentity<N>> getNodeIdentities(NodeIdentity<N> parentNodeIdentity) {
      if (parentNodeIdentity == null) {
        throw new IllegalArgumentException("parentNodeIdentity is null");
      }
      NodeInfo nodeInfo;
      // The map lookup happens only for a non-empty unit. The result is an immutable copy of the
      // node's current children.
      if (!empty && (nodeInfo = SegmentWriterImpl.this.sharedNodeInfoMap.get(parentNodeIdentity)) != null) {
        return nodeInfo.getNodeIdentities();
      }
      return CollectionUtils.emptyImmutableList();
    }

    @Override
    public List<BandIdentity<N, B>> getBandIdentities(NodeIdentity<N> parentNodeIdentity) {
      if (parentNodeIdentity == null) {
        throw new IllegalArgumentException("parentNodeIdentity is null");
      }
      NodeInfo nodeInfo;
      if (!empty && (nodeInfo = SegmentWriterImpl.this.sharedNodeInfoMap.get(parentNodeIdentity)) != null) {
        return nodeInfo.getBandIdentities();
      }
      return CollectionUtils.emptyImmutableList();
    }

    @Override
    public BandUnit<N, B, V, M> getBandUnit(BandIdentity<N, B> bandIdentity, EpicQueryTracer queryTracer) {
      // Empty units answer null, as do bands absent from this segment.
      if (empty) {
        return null;  // we return a null band unit, not an empty coll
      }
      try {
        // A missing band yields null. NoSuchObjectException from the lookup or the band unit
        // construction is also turned into null.
        BandSegmentInfoImpl bsi = SegmentWriterImpl.this.sharedBandSegmentMap.get(bandIdentity);
        return bsi != null ? new BandUnitImpl(bsi) : null;
      } catch (NoSuchObjectException nsoe) {
        return null;
      }
    }

    /**
     * Returns this unit when this segment id lies in [startSegmentId, endSegmentId). For example,
     * id 5 with range 5..6 keeps this unit, while range 6..8 gives an empty one.
     */
    @Override
    public Unit<N, B, V, M> subUnitBySegmentIdRange(long startSegmentId, long endSegmentId) {
      // just return empty unit if mine is not included
      return (empty || (SegmentWriterImpl.this.segmentId >= startSegmentId
          && SegmentWriterImpl.this.segmentId < endSegmentId)) ? this : new UnitImpl(true);
    }
  }

  /**
   * Query access to a single band's data within this segment.
   */
  @ThreadSafe
  private final class BandUnitImpl implements BandUnit<N, B, V, M> {

    private final BandSegmentInfoImpl bandSegmentInfo;

    public BandUnitImpl(BandSegmentInfoImpl bandSegmentInfo) {
      if (bandSegmentInfo == null) {
        throw new IllegalArgumentException("bandSegmentInfo is null");
      }
      this.bandSegmentInfo = bandSegmentInfo;
    }

    @Override
    public BandIdentity<N, B> getBandIdentity() {
      return bandSegmentInfo.getBandIdentity();
    }

    @Override
    public Iterable<BandSegment<N, B, V, M>> getBandSegments(final long startMillis, final long endMillis,
        boolean reverse, final TimeFilter timeFilter) {
      // Each iteration makes a fresh iterator, and each iterator builds a new BandSegmentImpl from
      // the band's current state.
      return () -> new AbstractIterator<BandSegment<N, B, V, M>>() {

        private final Iterator<BandSegmentInfoImpl> bsiIter =
            Collections.singletonList(bandSegmentInfo).iterator();

        @Override
        protected ImmutableSingleton<BandSegment<N, B, V, M>> fetchNext() {
          while (true) {
            if (!bsiIter.hasNext()) {
              return null;
            }
            final BandSegmentImpl bandSegment = bsiIter.next().getBandSegment();
            // The segment is skipped when its range does not overlap the query bounds or the time
            // filter refuses its start and end. The iterator then ends, because there is only one
            // candidate.
            if (!LongRange.overlaps(bandSegment.getRange(), startMillis, endMillis, false, true)
                || (timeFilter != null && !timeFilter.accept(bandSegment.getStartTime(), bandSegment.getEndTime()))) {
              continue;
            }
            return new ImmutableSingleton<>(bandSegment);
          }
        }
      };
    }
  }

  /**
   * A fixed view of one band segment: the time bounds and count are frozen at construction, while
   * the underlying data object is shared and may keep growing.
   */
  @ThreadSafe
  private final class BandSegmentImpl implements BandSegment<N, B, V, M> {

    private final BandIdentity<N, B> bandIdentity;
    private final long startTimeMillis;
    private final long endTimeMillis;
    private final int sampleCount;
    private final M metadata;
    private final BandSegmentData<N, B, V> bandSegmentData;

    public BandSegmentImpl(BandIdentity<N, B> bandIdentity, long startTimeMillis, long endTimeMillis, int sampleCount,
        M metadata, BandSegmentData<N, B, V> bandSegmentData) {
      if (bandIdentity == null)
        throw new IllegalArgumentException("bandIdentity is null");
      if (bandSegmentData == null)
        throw new IllegalArgumentException("bandSegmentData is null");
      if (startTimeMillis > endTimeMillis)
        throw new IllegalArgumentException("startTimeMillis is greater than endTimeMillis");
      if (sampleCount < 0)
        throw new IllegalArgumentException("sampleCount is negative");
      this.bandIdentity = bandIdentity;
      this.startTimeMillis = startTimeMillis;
      this.endTimeMillis = endTimeMillis;
      this.sampleCount = sampleCount;
      this.metadata = metadata;
      this.bandSegmentData = bandSegmentData;
    }

    @Override
    public BandPath<N, B> getBandPath() {
      return bandIdentity.getBandPath();
    }

    @Override
    public long getStartTime() {
      return startTimeMillis;
    }

    @Override
    public long getEndTime() {
      return endTimeMillis;
    }

    @Override
    public int getSampleCount() {
      return sampleCount;
    }

    @Override
    public int getApproximateSampleCount(long startMillis, long endMillis) {
      long segmentStart = getStartTime();
      long segmentEnd = getEndTime();
      int sampleCount = getSampleCount();
      // Scales the sample count by how much of the segment the query range covers. The
      // interpolation itself is done by EpicCommonUtils.getInterpolatedCount.
      return EpicCommonUtils.getInterpolatedCount(sampleCount, segmentStart, segmentEnd, startMillis, endMillis);
    }

    @Override
    public M getMetadata() {
      return metadata;
    }

    @Override
    public ResourceIterator<Sample<N, B, V>> querySamples(EpicQueryTracer queryTracer) {
      // Unbounded range, later clamped to this segment's own bounds.
      return querySamples(Long.MIN_VALUE, Long.MAX_VALUE, null, queryTracer);
    }

    @Override
    public ResourceIterator<Sample<N, B, V>> querySamples(long startTime, long endTime, TimeFilter timeFilter,
        EpicQueryTracer queryTracer) {
      return querySamples(startTime, endTime, false, timeFilter, queryTracer);
    }
    
    @Override
    @Deprecated
    public ResourceIterator<Sample<N, B, V>> querySamples(long startTime, long endTime, boolean reverse,
        TimeFilter timeFilter, EpicQueryTracer queryTracer) {
      ResourceIterator<Sample<N, B, V>> samples = querySamplesImpl(startTime, endTime, timeFilter);
      // Under a query fuser context, the iterator starts suspended and carries this segment id.
      if (QueryFuserContext.getCurrentContextOrNull() != null) {
        samples = EpicCommonUtils.suspendInitially(samples, new QueryFuserIteratorSuspendedException(segmentId, 0));
      }
      // Reversal is applied last, on top of any suspension wrapper.
      if (reverse) {
        samples = EpicCommonUtils.reverseLazily(samples);
      }
      return samples;
    }
    
    /**
     * Returns samples in [startTime, endTime) limited to this segment's bounds and its frozen
     * sample count.
     */
    private ResourceIterator<Sample<N, B, V>> querySamplesImpl(long startTime, long endTime, TimeFilter timeFilter) {
      if (startTime > endTime) {
        throw new IllegalArgumentException("startTime is greater than endTime");
      }
      // Clamps to the segment. For example, a segment of 100..151 queried for 0..120 reads
      // 100..120, and a query of 200..300 clamps to 200..151 and returns the empty iterator.
      startTime = Math.max(startTime, startTimeMillis);
      endTime = Math.min(endTime, endTimeMillis);
      if (startTime >= endTime) {
        return new EmptyResourceIterator<>();
      }
      // Copies into final locals for the anonymous iterator. These shadow the segment's own fields
      // of the same names.
      final long startTimeMillis = startTime;
      final long endTimeMillis = endTime;
      return new AbstractResourceIterator<Sample<N, B, V>>() {

        private final ResourceIterator<Sample<N, B, V>> samples =
            bandSegmentData.getSamples(bandIdentity.getBandPath(), timeFilter);

        private boolean done;
        private int count;

        @Override
        protected ImmutableSingleton<Sample<N, B, V>> fetchNext() {
          while (!done && samples.hasNext()) {
            Sample<N, B, V> sample = samples.next();
            long sampleTime = sample.getTime();
            // Counts every sample read, including those skipped for being early. Reading stops
            // once the count passes the frozen sample count, so samples added after this view was
            // built are not returned.
            count++;
            if (sampleTime < startTimeMillis) {
              continue;
            }
            // Data is read in time order, so the first sample at or past the end finishes
            // iteration for good through the done flag.
            if (sampleTime >= endTimeMillis || count > BandSegmentImpl.this.sampleCount) {
              done = true;
              return null;
            }
            return ImmutableSingleton.makeSingleton(sample);
          }
          return null;
        }

        @Override
        public void dispose() {
          // The underlying sample iterator is disposed even if the superclass disposal throws.
          try {
            super.dispose();
          } finally {
            samples.dispose();
          }
        }
      };
    }
  }

  /**
   * Checked exception for node or band symbol serialization failures. addSampleImpl turns it into
   * a rejected sample with a warning log.
   */
  private static class SerializationException extends Exception {

    public SerializationException(String msg, Throwable cause) {
      super(msg, cause);
    }

  }

}
