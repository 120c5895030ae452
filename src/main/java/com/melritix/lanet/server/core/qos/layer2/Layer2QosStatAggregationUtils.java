/*
 * Builds and merges Layer 2 QoS statistic recordsets. createNewRecordset defines the schema and
 * its key. createAggregatingAppender attaches per-field combine functions to a fresh recordset,
 * and aggregateRecordsets streams two inputs through that appender using
 * writeRecordsetToAggregatingAppender. postProcessRecordset has to run after merging, because it
 * derives rates from the summed totals and the summed time delta. getPortTypeString maps a port
 * type to its display label.
 */
package com.melritix.lanet.server.core.qos.layer2;

import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetCursor;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.recordset.index.IndexDef;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.device.HistoricalInterfaceInfo;
import com.melritix.lanet.commons.poller.util.DataUtil;

import java.util.Arrays;

public class Layer2QosStatAggregationUtils {

    /**
     * Each call returns a new, empty recordset, so callers can fill it without touching other
     * results; the job also returns one as its empty result.
     */
    public static Recordset createNewRecordset() {
        Recordset recordset = RecordsetProvider.getDefaultProvider().createRecordset();
        recordset.addField(new FieldDef("deviceSerial", "DeviceSerial"));
        recordset.addField(new FieldDef("ifIndex", "long"));
        recordset.addField(new FieldDef("queue", "int"));
        recordset.addField(new FieldDef("threshold", "int"));
        recordset.addField(new FieldDef("direction", "string", true));
        recordset.addField(new FieldDef("trust", "string", true));
        recordset.addField(new FieldDef("maxDropRate", "double", false, 0.0));
        recordset.addField(new FieldDef("minDropRate", "double", false, 0.0));
        recordset.addField(new FieldDef("totalPacketsDropped", "double"));
        recordset.addField(new FieldDef("totalPacketsEnqueued", "double", true));
        recordset.addField(new FieldDef("cosMap", "byte", true));
        recordset.addField(new FieldDef("dscpRange", "long", true));
        recordset.addField(new FieldDef("queryTimeMin", "long"));
        recordset.addField(new FieldDef("queryTimeMax", "long"));
        recordset.addField(new FieldDef("timeDeltaMillis", "long"));
        // These five fields form the row key, and rows that agree on all five are the ones the
        // aggregating appender combines. So trust, the counters, cosMap, dscpRange and the time
        // fields are the values merged per key.
        recordset.setPrimaryIndex(IndexDef.createAscendingIndex(
                "Layer2QosStats",
                Arrays.asList("deviceSerial", "ifIndex", "queue", "threshold", "direction"),
                true
        ));
        return recordset;
    }

    /**
     * Registers how each non-key field combines when a written row meets a row with the same key.
     * Counters and the time delta are summed, the drop-rate bounds and query-time bounds keep the
     * extreme, trust keeps the last written value, and cosMap and dscpRange use the named OR
     * functions. Rows written to the returned writer land in newRecordset.
     */
    public static RecordWriter createAggregatingAppender(Recordset newRecordset) {
        ValidationUtils.checkNull(newRecordset);
        Recordset.AggregatingRecordsetAppenderBuilder aggregatingAppenderBuilder = newRecordset.createAggregatingAppender();
        aggregatingAppenderBuilder.aggField("sum", "totalPacketsDropped", "double");
        aggregatingAppenderBuilder.aggField("sum", "totalPacketsEnqueued", "double");
        aggregatingAppenderBuilder.aggField("max", "maxDropRate");
        aggregatingAppenderBuilder.aggField("min", "minDropRate");
        aggregatingAppenderBuilder.aggField("min", "queryTimeMin");
        aggregatingAppenderBuilder.aggField("max", "queryTimeMax");
        aggregatingAppenderBuilder.aggField("last", "trust");
        aggregatingAppenderBuilder.aggField("OrBytesAggFunction", "cosMap");
        aggregatingAppenderBuilder.aggField("OrLongAggFunction", "dscpRange");
        // Summing the delta lets postProcessRecordset divide by the whole covered span. For
        // example, two rows with 10 and 5 drops over 60000 ms each merge to 15 drops over 120000
        // ms, not one interval.
        aggregatingAppenderBuilder.aggField("sum", "timeDeltaMillis");
        RecordWriter aggregatingAppender = aggregatingAppenderBuilder.build();
        return aggregatingAppender;
    }

    /**
     * Neither argument is modified, and the result is always a fresh recordset. The job folds
     * several results by calling this repeatedly, feeding each output back in as the first
     * argument.
     */
    public static Recordset aggregateRecordsets(Recordset result, Recordset results) {
        ValidationUtils.checkAllNull(result, results);
        Recordset newRecordset = createNewRecordset();
        RecordWriter aggregatingAppender = createAggregatingAppender(newRecordset);
        writeRecordsetToAggregatingAppender(aggregatingAppender, result);
        writeRecordsetToAggregatingAppender(aggregatingAppender, results);
        return newRecordset;
    }

    /**
     * Copies all fifteen schema fields of each row and commits once per row; each commit lets the
     * appender merge the row into any row with the same key. A new schema field must be added here
     * too, or it will not be carried into the merged recordset.
     */
    public static void writeRecordsetToAggregatingAppender(RecordWriter aggregatingAppender, Recordset toAppend) {
        ValidationUtils.checkAllNull(aggregatingAppender, toAppend);
        RecordsetCursor cursor = toAppend.cursor();
        while (cursor.hasNext()) {
            cursor.next();
            aggregatingAppender.setFieldValue("deviceSerial", cursor.getFieldValue("deviceSerial"));
            aggregatingAppender.setFieldValue("direction", cursor.getFieldValue("direction"));
            aggregatingAppender.setFieldValue("queue", cursor.getFieldValue("queue"));
            aggregatingAppender.setFieldValue("threshold", cursor.getFieldValue("threshold"));
            aggregatingAppender.setFieldValue("ifIndex", cursor.getFieldValue("ifIndex"));
            aggregatingAppender.setFieldValue("trust", cursor.getFieldValue("trust"));
            aggregatingAppender.setFieldValue("totalPacketsDropped", cursor.getFieldValue("totalPacketsDropped"));
            aggregatingAppender.setFieldValue("minDropRate", cursor.getFieldValue("minDropRate"));
            aggregatingAppender.setFieldValue("maxDropRate", cursor.getFieldValue("maxDropRate"));
            aggregatingAppender.setFieldValue("totalPacketsEnqueued", cursor.getFieldValue("totalPacketsEnqueued"));
            aggregatingAppender.setFieldValue("cosMap", cursor.getFieldValue("cosMap"));
            aggregatingAppender.setFieldValue("dscpRange", cursor.getFieldValue("dscpRange"));
            aggregatingAppender.setFieldValue("queryTimeMin", cursor.getFieldValue("queryTimeMin"));
            aggregatingAppender.setFieldValue("queryTimeMax", cursor.getFieldValue("queryTimeMax"));
            aggregatingAppender.setFieldValue("timeDeltaMillis", cursor.getFieldValue("timeDeltaMillis"));
            aggregatingAppender.commit();
        }
    }

    /**
     * Mutates and returns the same recordset. avgDropRate is totalPacketsDropped divided by the
     * seconds DataUtil.getSecondsFromMillis gives for the summed timeDeltaMillis. enqueuedRate
     * does the same for totalPacketsEnqueued but stays null when that sum is null.
     */
    public static Recordset postProcessRecordset(Recordset toModify) {
        ValidationUtils.checkNull(toModify);

        // Derive per-second rates from the aggregated totals and the summed time delta
        toModify.addField(new FieldDef("avgDropRate", "double", false, 0.0));
        toModify.addField(new FieldDef("enqueuedRate", "double", true));
        toModify.update()
                .set("avgDropRate", "totalPacketsDropped", "timeDeltaMillis", (Double droppedPacketsSum, Long timeDeltaMillis) -> {
                    return (droppedPacketsSum / DataUtil.getSecondsFromMillis(timeDeltaMillis));
                })
                .set("enqueuedRate", "totalPacketsEnqueued", "timeDeltaMillis", (Double enqueuedPacketsSum, Long timeDeltaMillis) -> {
                    return enqueuedPacketsSum != null ?
                            (enqueuedPacketsSum / DataUtil.getSecondsFromMillis(timeDeltaMillis))
                            : null;
                })
                .execute();
        return toModify;
    }

    /**
     * Returns "Trunk" or "Access" for those two port types and an empty string for any other type;
     * checkNull rejects a null type.
     */
    public static String getPortTypeString(HistoricalInterfaceInfo.LanPortType lanPortType) {
        ValidationUtils.checkNull(lanPortType);
        String portTypeString = "";
        if (lanPortType == HistoricalInterfaceInfo.LanPortType.TRUNK_PORT) {
            portTypeString = "Trunk";
        } else if (lanPortType == HistoricalInterfaceInfo.LanPortType.ACCESS_PORT) {
            portTypeString = "Access";
        }
        return portTypeString;
    }

}
