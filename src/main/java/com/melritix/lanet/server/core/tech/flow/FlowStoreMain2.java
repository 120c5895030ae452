/*
 * Opens a flow store on a fixed directory and logs diagnostics about its contents. Each diagnostic
 * either pulls results through a query, which returns a list or a ResourceIterator that must be
 * released, or passes a FlowStoreProcessor to processPackets. processPackets then calls back for
 * every template, data record or raw packet that matches the FlowStoreQueryParams. The callbacks
 * fill local maps or counters, which are logged only after processPackets returns. main runs
 * per-exporter statistics, then totals of options templates and options records across all
 * exporters, and closes the store before exiting.
 */
package com.melritix.lanet.server.core.tech.flow;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.data.flexible.TemplateRecord;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.NetflowInfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.tech.flow.data.FlowStoreProcessor;
import com.melritix.lanet.server.core.tech.flow.filter.RequiredInfoElementIdsFilter;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;
import com.melritix.lanet.server.core.tech.flow.store.StructureType;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreImpl;

import java.io.File;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections15.map.LazyMap;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlowStoreMain2 {

  private static final Logger LOGGER = LogManager.getLogger();

  public static void main(String... args) throws Exception {
    // Logging must be configured before anything else so that every later LOGGER call reaches the
    // console.
    Log4jUtils.configureConsoleAppender();

    try {

      File storeDir = new File("c:\\dev\\collector\\store_customerissue2");

      // The store is closed in the inner finally, so it is released even if one of the three
      // passes below throws.
      FlowStore flowStore = new FlowStoreImpl(storeDir);
      try {
        showStats(flowStore);
        readOptionsTemplates(flowStore);
        readOptionsRecords(flowStore);

      } finally {
        flowStore.close();
      }

    } catch (Throwable t) {
      // Any failure, including Errors, is logged with an empty message rather than propagated, so
      // main never throws.
      LOGGER.error("", t);

    } finally {
      LOGGER.info("done");
      // Exit status is 0 whether or not an exception was logged above.
      System.exit(0);
    }
  }

  /**
   * Logs four fields from at most 20 options records of one exporter, limited to templates that
   * contain APPLICATION_NAME.
   */
  private static void showNbarOptionsRecords(FlowStore flowStore, BandPath<String, ExporterId> bandPath) throws Exception {

    TemplateFilter templateFilter = new RequiredInfoElementIdsFilter(Arrays.asList(SnmpInfoElements.APPLICATION_NAME.getId()));

    ResourceIterator<DataRecord> records = flowStore.queryOptionsRecords(new FlowStoreQueryParams()
        .setBandPaths(bandPath)
        .setTemplateFilter(templateFilter));

    try {
      int i = 0;
      while (records.hasNext()) {
        DataRecord record = records.next();
        // The numeric ids are passed unchanged as NetFlow field type ids; an absent field prints
        // as a placeholder instead of failing.
        String system = readNetflowField(record, 143);
        String appTag = readNetflowField(record, 95);
        String name = readNetflowField(record, 96);
        String desc = readNetflowField(record, 94);

        LOGGER.info(String.format("%s, %s, %s, %s", system, appTag, name, desc));

        // Pre-increment makes the loop stop right after the 20th record is logged, because i
        // reaches 20 then.
        if (++i >= 20) {
          break;
        }
      }

    } finally {
      // The iterator is released here whether the loop ended normally, through the break, or with
      // an exception.
      records.dispose();
    }
  }

  /**
   * Builds a NetFlow InfoElementId from the raw type id and returns the field's toString, or "<no
   * such field>" when the record has no such field.
   */
  private static String readNetflowField(DataRecord record, int fieldTypeId) {
    InfoElementId iei = NetflowInfoElementId.create(fieldTypeId);
    Object systemObj = record.getFieldDataOrNull(iei);
    return systemObj != null ? systemObj.toString() : "<no such field>";
  }

  /**
   * Streams the options records of one exporter and counts how many records carry each distinct
   * APPLICATION_ID value.
   */
  private static void showNbarCounts(FlowStore flowStore, BandPath<String, ExporterId> bandPath) throws Exception {

    // LazyMap creates a zero Count on the first get of an unknown key, so the callbacks can
    // increment without a containsKey check. LinkedHashMap keeps keys in first-seen order.
    final Map<String, Count> systemCountMap = LazyMap.decorate(new LinkedHashMap<>(), () -> new Count());
    final Map<Long, Count> appTagCountMap = LazyMap.decorate(new LinkedHashMap<>(), () -> new Count());

    FlowStoreProcessor processor = new FlowStoreProcessor() {

      // Running total of processed records, used only to time the progress logging.
      private int count;

      @Override
      public void processTemplateRecord(TemplateRecord templateRecord) {}

      @Override
      public void processTemplate(Template template) {}

      @Override
      public void processDataRecord(DataRecord dataRecord) {

        // The element lookup depends on the template's flow version, so it is resolved per record
        // rather than once.
        FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
        try {
          String system = "";

          // The field value is read as a ByteBuffer, and the unsigned 32-bit value at offset 0 is
          // widened to a long key.
          Long appTag = ((ByteBuffer) dataRecord.readFieldValue(SnmpInfoElements.getInfoElement(flowVersion, SnmpInfoElements.APPLICATION_ID)))
              .getUnsignedInt(0);

          systemCountMap.get(system).count++;
          appTagCountMap.get(appTag).count++;

          // Logs progress at every millionth record, for example at 1,000,000 and 2,000,000, so
          // long runs show that they are moving.
          if (++count % 1000000 == 0) {
            LOGGER.info("unique systems: " + systemCountMap.size());
            LOGGER.info("unique app tags: " + appTagCountMap.size());
            LOGGER.info("");
          }
        } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
          // A record whose field is missing or malformed is logged and skipped; processing
          // continues with the next callback.
          LOGGER.error("", e);
        }
      }

      @Override
      public void processRawFlowPacket(RawFlowPacket packet) {}
    };

    TemplateFilter templateFilter = new RequiredInfoElementIdsFilter(Arrays.asList(SnmpInfoElements.APPLICATION_NAME.getId()));

    // setStructureTypes limits the callbacks to options records; the other processor methods are
    // empty stubs.
    flowStore.processPackets(processor, new FlowStoreQueryParams()
        .setBandPaths(bandPath)
        .setTemplateFilter(templateFilter)
        .setStructureTypes(StructureType.OPTIONS_RECORD));

    LOGGER.info("unique systems: " + systemCountMap.size());
    LOGGER.info("unique app tags: " + appTagCountMap.size());
  }

  /**
   * Collects the flow and options templates of one exporter and logs each distinct one.
   */
  private static void showTemplates(FlowStore flowStore, BandPath<String, ExporterId> bandPath) throws Exception {
    // A HashSet keeps templates that compare equal only once, even if the store reports them
    // repeatedly.
    final Set<Template> templates = new HashSet<>();

    FlowStoreProcessor processor = new FlowStoreProcessor() {

      @Override
      public void processTemplateRecord(TemplateRecord templateRecord) {}

      @Override
      public void processTemplate(Template template) {
        templates.add(template);
      }

      @Override
      public void processDataRecord(DataRecord dataRecord) {}

      @Override
      public void processRawFlowPacket(RawFlowPacket packet) {}
    };

    flowStore.processPackets(processor, new FlowStoreQueryParams()
        .setBandPaths(bandPath)
        .setStructureTypes(StructureType.FLOW_TEMPLATE, StructureType.OPTIONS_TEMPLATE));

    for (Template template : templates) {
      LOGGER.info(template);
    }
  }

  /**
   * For one exporter, counts options records and raw packets per timestamp in milliseconds, so
   * record times can be matched against packet times.
   */
  private static void showNbarOptionsTimes(FlowStore flowStore, BandPath<String, ExporterId> bandPath) throws Exception {

    class OptionCount {
      int packetCount;
      int recordCount;
    }

    // Records and packets share each timestamp key. A time seen only in packets therefore prints a
    // record count of 0, and a time seen only in records prints a packet count of 0.
    final Map<Long, OptionCount> countMap = LazyMap.decorate(new LinkedHashMap<>(), () -> new OptionCount());

    FlowStoreProcessor processor = new FlowStoreProcessor() {

      @Override
      public void processTemplateRecord(TemplateRecord templateRecord) {}

      @Override
      public void processTemplate(Template template) {}

      @Override
      public void processDataRecord(DataRecord dataRecord) {
        countMap.get(dataRecord.getTimeMillis()).recordCount++;
      }

      @Override
      public void processRawFlowPacket(RawFlowPacket packet) {
        countMap.get(packet.getTimeMillis()).packetCount++;
      }
    };

    TemplateFilter templateFilter = new RequiredInfoElementIdsFilter(Arrays.asList(SnmpInfoElements.APPLICATION_NAME.getId()));

    flowStore.processPackets(processor, new FlowStoreQueryParams()
        .setBandPaths(bandPath)
        .setTemplateFilter(templateFilter)
        .setStructureTypes(StructureType.OPTIONS_RECORD, StructureType.RAW_FLOW_PACKET));

    LOGGER.info("unique times: " + countMap.size());
    for (Map.Entry<Long, OptionCount> entry : countMap.entrySet()) {
      // %1$tF, %1$tT and %1$tL format the same millisecond key as date, time and milliseconds, and
      // %2$,d adds grouping separators.
      LOGGER.info(String.format("Options records with time %1$tF %1$tT.%1$tL: %2$,d", entry.getKey(), entry.getValue().recordCount));
    }

    for (Map.Entry<Long, OptionCount> entry : countMap.entrySet()) {
      LOGGER.info(String.format("Packets with time %1$tF %1$tT.%1$tL: %2$,d", entry.getKey(), entry.getValue().packetCount));
    }
  }

  /**
   * Queries options records across all exporters and logs the field ids and scope flags of the
   * first record's template only.
   */
  private static void showNbarOptionsFields(FlowStore flowStore) throws Exception {
    List<BandPath<String, ExporterId>> bandPaths = flowStore.queryBandPaths();

    TemplateFilter templateFilter = new RequiredInfoElementIdsFilter(Arrays.asList(SnmpInfoElements.APPLICATION_NAME.getId()));

    ResourceIterator<DataRecord> records = flowStore.queryOptionsRecords(new FlowStoreQueryParams()
        .setBandPaths(bandPaths)
        .setTemplateFilter(templateFilter));

    try {
      // An empty result is reported and returns early; the finally block still releases the
      // iterator.
      if (!records.hasNext()) {
        LOGGER.info("no records");
        return;
      }

      DataRecord record = records.next();
      for (BareTemplate.Field field : record.getTemplate().getFields()) {
        LOGGER.info(String.format("id = %s; scope = %s", field.getInfoElementId(), field.isScope()));
      }

    } finally {
      records.dispose();
    }
  }

  /**
   * Groups options templates and options records of one exporter by their set of info element ids
   * and logs how many of each share every set.
   */
  private static void showOptions(FlowStore flowStore, BandPath<String, ExporterId> bandPath) throws Exception {

    class OptionCount {
      int templateCount;
      int recordCount;
    }

    // Equal id sets share one counter through Set equality. HashMap gives no ordering, so the
    // groups print in arbitrary order.
    final Map<Set<InfoElementId>, OptionCount> optionCountMap = LazyMap.decorate(new HashMap<>(), () -> new OptionCount());

    FlowStoreProcessor processor = new FlowStoreProcessor() {

      @Override
      public void processTemplateRecord(TemplateRecord templateRecord) {}

      @Override
      public void processTemplate(Template template) {
        optionCountMap.get(template.getInfoElementIds()).templateCount++;
      }

      @Override
      public void processDataRecord(DataRecord dataRecord) {
        optionCountMap.get(dataRecord.getTemplate().getInfoElementIds()).recordCount++;
      }

      @Override
      public void processRawFlowPacket(RawFlowPacket packet) {}
    };

    flowStore.processPackets(processor, new FlowStoreQueryParams()
        .setBandPaths(bandPath)
        .setStructureTypes(StructureType.OPTIONS_TEMPLATE, StructureType.OPTIONS_RECORD));

    for (Map.Entry<Set<InfoElementId>, OptionCount> entry : optionCountMap.entrySet()) {
      LOGGER.info("Templates with fields: " + entry.getKey());
      LOGGER.info(String.format("  template count: %,d", entry.getValue().templateCount));
      LOGGER.info(String.format("  record count: %,d", entry.getValue().recordCount));
    }
  }

  /**
   * Same grouping as showOptions, with the map declared over Set<Integer>; keys are still whatever
   * getInfoElementIds returns.
   */
  private static void showOptions2(FlowStore flowStore, BandPath<String, ExporterId> bandPath) throws Exception {

    class OptionCount {
      int templateCount;
      int recordCount;
    }

    final Map<Set<Integer>, OptionCount> optionCountMap = LazyMap.decorate(new HashMap<>(), () -> new OptionCount());

    FlowStoreProcessor processor = new FlowStoreProcessor() {

      @Override
      public void processTemplateRecord(TemplateRecord templateRecord) {}

      @Override
      public void processTemplate(Template template) {
        optionCountMap.get(template.getInfoElementIds()).templateCount++;
      }

      @Override
      public void processDataRecord(DataRecord dataRecord) {
        optionCountMap.get(dataRecord.getTemplate().getInfoElementIds()).recordCount++;
      }

      @Override
      public void processRawFlowPacket(RawFlowPacket packet) {}
    };

    flowStore.processPackets(processor, new FlowStoreQueryParams()
        .setBandPaths(bandPath)
        .setStructureTypes(StructureType.OPTIONS_TEMPLATE, StructureType.OPTIONS_RECORD));

    for (Map.Entry<Set<Integer>, OptionCount> entry : optionCountMap.entrySet()) {
      LOGGER.info("Templates with fields: " + entry.getKey());
      LOGGER.info(String.format("  template count: %,d", entry.getValue().templateCount));
      LOGGER.info(String.format("  record count: %,d", entry.getValue().recordCount));
    }
  }

  /**
   * For each exporter, logs approximate counts per structure type from the store's estimator, then
   * exact counts from a full pass with Stats.
   */
  private static void showStats(FlowStore flowStore) throws Exception {
    List<BandPath<String, ExporterId>> bandPaths = flowStore.queryBandPaths();

    LOGGER.info("Exporter count: " + bandPaths.size());

    for (BandPath<String, ExporterId> bandPath : bandPaths) {
      LOGGER.info("");
      LOGGER.info("Exporter: " + bandPath.getBand().toDeviceSerial().getSerialString());

      LOGGER.info("Estimated counts:");
      for (StructureType type : StructureType.values()) {
        // RAW_FLOW_PACKET is left out of the estimates; its exact count still appears below as
        // packets.
        if (type == StructureType.RAW_FLOW_PACKET) {
          continue;
        }

        long value = flowStore.queryApproximateStructureCount(new FlowStoreQueryParams()
            .setBandPaths(bandPath)
            .setStructureTypes(type));

        LOGGER.info(String.format("  %s: %,d", type, value));
      }

      LOGGER.info("Actual counts:");
      // A fresh Stats per exporter keeps each exporter's counts separate.
      Stats stats = new Stats();

      // Requests every StructureType so that Stats receives template records, data records and raw
      // packets in a single pass.
      flowStore.processPackets(stats, new FlowStoreQueryParams().setBandPaths(bandPath)
          .setStructureTypes(EnumSet.allOf(StructureType.class)));

      LOGGER.info(String.format("  packets: %,d", stats.packetCount));
      LOGGER.info(String.format("  flow templates: %,d", stats.flowTemplateCount));
      LOGGER.info(String.format("  options templates: %,d", stats.optionsTemplateCount));
      LOGGER.info(String.format("  flow records: %,d", stats.flowRecordCount));
      LOGGER.info(String.format("  options records: %,d", stats.optionsRecordCount));
    }
  }

  /**
   * Counts the options records of all exporters by draining the iterator without inspecting any
   * record.
   */
  private static void readOptionsRecords(FlowStore flowStore) throws Exception {
    List<BandPath<String, ExporterId>> bandPaths = flowStore.queryBandPaths();

    ResourceIterator<DataRecord> records =
        flowStore.queryOptionsRecords(new FlowStoreQueryParams().setBandPaths(bandPaths));

    try {

      int count = 0;
      while (records.hasNext()) {
        records.next();
        count++;
      }

      LOGGER.info(String.format("read %,d options records", count));

    } finally {
      // close rather than dispose releases this iterator, again inside finally so it also happens
      // on an exception.
      records.close();
    }
  }

  /**
   * Loads all options templates for all exporters into one list and logs only its size.
   */
  private static void readOptionsTemplates(FlowStore flowStore) throws Exception {
    List<BandPath<String, ExporterId>> bandPaths = flowStore.queryBandPaths();

    List<Template> templates = flowStore.queryOptionsTemplates(new FlowStoreQueryParams().setBandPaths(bandPaths));

    LOGGER.info(String.format("read %,d options templates", templates.size()));
  }

  /**
   * Processor that counts callbacks by kind: raw packets, template records split into flow and
   * options, and data records split the same way.
   */
  private static class Stats implements FlowStoreProcessor {

    int packetCount = 0;
    int flowTemplateCount = 0;
    int optionsTemplateCount = 0;
    int flowRecordCount = 0;
    int optionsRecordCount = 0;

    /**
     * Templates are counted from template records via isFlowTemplate; anything not a flow template
     * counts as an options template.
     */
    @Override
    public void processTemplateRecord(TemplateRecord templateRecord) {
      if (templateRecord.isFlowTemplate()) {
        flowTemplateCount++;
      } else {
        optionsTemplateCount++;
      }
    }

    /**
     * Left empty so templates are counted only through processTemplateRecord and not a second time
     * here.
     */
    @Override
    public void processTemplate(Template template) {

    }

    @Override
    public void processDataRecord(DataRecord dataRecord) {
      // isFlowRecord decides the split; every other data record is counted as an options record.
      if (dataRecord.isFlowRecord()) {
        flowRecordCount++;
      } else {
        optionsRecordCount++;
      }
    }

    @Override
    public void processRawFlowPacket(RawFlowPacket packet) {
      packetCount++;
    }
  }
}
