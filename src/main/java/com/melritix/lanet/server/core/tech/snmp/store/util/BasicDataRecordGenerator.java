/*
 * Base for synthetic SNMP packet sources that encode records as IPFIX through one reused
 * PacketBuilder and wrap the bytes in RawFlowPacket objects. The objects carry a BandPath built
 * from a path string and an exporter. createTemplatePackets encodes the fixed template list.
 * createNextPackets asks the subclass for records through getNextFlowStructs, encodes them and
 * stamps them with a poll time that then moves forward by one period. Both methods clear the
 * builder after use, so output from one call never appears in the next.
 */
package com.melritix.lanet.server.core.tech.snmp.store.util;

import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.tech.flow.data.FlowStruct;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.server.core.tech.flow.data.packetbuilder.PacketBuilder;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;

import java.util.ArrayList;
import java.util.List;

public abstract class BasicDataRecordGenerator implements SnmpPacketBuilder {

  private final List<Template> templates;

  private final PacketBuilder packetBuilder;

  /**
   * pollPeriodMillis is the fixed step; nextPacketTimeMillis is the timestamp the next data batch
   * will carry, and it is mutable.
   */
  private final long pollPeriodMillis;
  private long nextPacketTimeMillis;

  private final BandPath<String, ExporterId> bandPath;

  /**
   * This is a scratch list reused on every createNextPackets call to collect subclass records.
   */
  private final List<FlowStruct> nextFlowStructs = new ArrayList<>();

  public BasicDataRecordGenerator(final ExporterId exporterId,
                                  final String bandPathString,
                                  final List<Template> templates,
                                  final long builderStartTimeMillis,
                                  final long pollPeriodMillis) {
    // Freezes the templates into an immutable list, so the template set stays fixed for the life
    // of the generator.
    this.templates = new ImmutableListBuilder<>(templates).freeze();
    this.nextPacketTimeMillis = builderStartTimeMillis;
    this.pollPeriodMillis = pollPeriodMillis;
    bandPath = new BandPath<>(Path.of(bandPathString), exporterId);
    // Builds the IPFIX encoder once and reuses it; every call must clear it after collecting
    // packets.
    packetBuilder = PacketBuilder.create(FlowVersion.IPFIX, 0, true);
  }

  @Override
  public void createTemplatePackets(List<RawFlowPacket> packets) {
    templates.forEach(packetBuilder::add);
    List<ImmutableByteBuffer> packetDatas = packetBuilder.getPackets();
    packetBuilder.clear();

    // Template packets use the current nextPacketTimeMillis but do not advance it, so sending
    // templates first does not shift the data timestamps.
    packetDatas.forEach(packetData -> packets.add(new RawFlowPacket(bandPath, 0, 0, nextPacketTimeMillis, packetData)));
  }

  @Override
  public void createNextPackets(List<RawFlowPacket> packets) {
    // The subclass appends into the shared list, which is emptied right after encoding, before the
    // next call can add to it again.
    getNextFlowStructs(nextFlowStructs);
    nextFlowStructs.forEach(packetBuilder::add);
    nextFlowStructs.clear();
    List<ImmutableByteBuffer> packetDatas = packetBuilder.getPackets();

    packetBuilder.clear();
    // Captures the time before advancing it. With start 1000 and period 60000, the first batch is
    // stamped 1000, the second 61000 and the third 121000.
    final long currentPacketTimeMillis = nextPacketTimeMillis;
    nextPacketTimeMillis += pollPeriodMillis;

    packetDatas.forEach(packetData -> packets.add(new RawFlowPacket(bandPath, 0, 0, currentPacketTimeMillis, packetData)));
  }

  /**
   * Subclasses append this poll's records to the given list; whatever they add is encoded into
   * that call's packets.
   */
  abstract protected void getNextFlowStructs(List<FlowStruct> flowStructs);

  protected long getPollPeriod() {
    return pollPeriodMillis;
  }

  protected long getNextPacketTimeMillis() {
    return nextPacketTimeMillis;
  }
}
