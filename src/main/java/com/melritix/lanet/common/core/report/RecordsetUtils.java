/*
 * Registers the custom data types and aggregation functions used by report recordsets, and
 * provides helpers that log or merge recordsets. initialize must run on a RecordsetProvider before
 * recordsets can use the type names and function names defined here. The OR functions and the max
 * function treat null as "no value", so a missing value does not wipe out a present one.
 * mergeRecordsets copies rows field by field, by index, into a recordset supplied by the caller,
 * through a writer the caller also supplies.
 */
package com.melritix.lanet.common.core.report;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetCursor;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.status.EntityStatusIndicator;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RecordsetUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The TYPE_ constants are the names the data types are registered under in initialize.
     */
    public static final String TYPE_DEVICE_SERIAL = "DeviceSerial";

    public static final String TYPE_STATUS_INDICATOR = "StatusIndicator";

    public static final String TYPE_INTERFACE_DIRECTION = "InterfaceDirection";

    public static final String TYPE_EPOCH_TIMESTAMP = "EpochTimestamp";

    public static final String OR_BYTES_AGG_FUNCTION = "OrBytesAggFunction";

    public static final String OR_LONG_AGG_FUNCTION = "OrLongAggFunction";

    private RecordsetUtils() {
    }

    // registers the core NetFlow data types and aggregation functions with the given provider
    public static void initialize(RecordsetProvider recordsetProvider) {
        ValidationUtils.checkNull(recordsetProvider);

        recordsetProvider.addDataType(TYPE_DEVICE_SERIAL, DeviceSerial.class);
        recordsetProvider.addDataType(TYPE_STATUS_INDICATOR, EntityStatusIndicator.class);
        recordsetProvider.addDataType(TYPE_INTERFACE_DIRECTION, InterfaceDirection.class);
        // Epoch timestamps are stored as Long; the separate type name keeps them apart from plain
        // long fields.
        recordsetProvider.addDataType(TYPE_EPOCH_TIMESTAMP, Long.class);

        // Status indicators combine by taking the larger value, through the comparable max
        // function built below.
        recordsetProvider.addAggregationFunction("max", TYPE_STATUS_INDICATOR, EntityStatusIndicator.class, true, createMaxBiFunction(EntityStatusIndicator.class));

        // Byte and long fields registered with these OR functions merge as bit sets, e.g. flag
        // bits seen across several records.
        recordsetProvider.addAggregationFunction(OR_BYTES_AGG_FUNCTION, "byte", Byte.class, true, RecordsetUtils::orByteAggFunction);
        recordsetProvider.addAggregationFunction(OR_LONG_AGG_FUNCTION, "long", Long.class, true, RecordsetUtils::orLongAggFunction);
    }

    /**
     * The class argument is used only to fix the generic type T, and is checked for null;
     * comparison is done by CollectionUtils.maxNullable.
     */
    public static <T extends Comparable<T>> BiFunction<T, T, T> createMaxBiFunction(@SuppressWarnings("unused") Class<? extends T> clazz) {
        ValidationUtils.checkNull(clazz); // just to force the types
        return (comparable1, comparable2) -> CollectionUtils.maxNullable(comparable1, comparable2);
    }

    /*
     * Bit-wise aggregation of a single byte with another single byte
     */
    public static Byte orByteAggFunction(Byte byte1, Byte byte2) {
        // Example: 0x05 | 0x0A gives 0x0F. A null operand acts as "no value", so the other operand
        // is returned, and two nulls give null.
        if (byte1 != null && byte2 != null) {
            return (byte) (byte1 | byte2);
        }
        if (byte1 != null) {
            return byte1;
        }
        if (byte2 != null) {
            return byte2;
        }
        return null;
    }

    /**
     * Same rules as orByteAggFunction for longs: 5L | 10L gives 15L, and a single null yields the
     * other operand.
     */
    public static Long orLongAggFunction(Long long1, Long long2) {
        if (long1 != null && long2 != null) {
            return long1 | long2;
        }
        if (long1 != null) {
            return long1;
        }
        if (long2 != null) {
            return long2;
        }
        return null;
    }


    @SuppressWarnings("unused")
    public static void logRecordset(Recordset recordset) {
        ValidationUtils.checkNull(recordset);
        List<FieldDef> fields = recordset.getFields();
        RecordsetCursor cursor = recordset.cursor();
        Object[] fieldValues = new Object[fields.size()];
        while (cursor.hasNext()) {
            cursor.next();
            for (int i = 0; i < fields.size(); i++) {
                Object fieldValue = cursor.getFieldValue(i);
                fieldValues[i] = fieldValue;
            }
            // String.valueOf prints null fields as "null" rather than failing.
            String row = Stream.of(fieldValues).map(String::valueOf).collect(Collectors.joining(", "));
            LOGGER.error(row);
        }
    }

    /*
     * Merges the records in the given recordsets one after the other, in the order given. Requires consistent field
     * definitions and types. A single recordset is returned as is; otherwise a new recordset containing all the
     * merged records is returned.
     */
    public static Recordset mergeRecordsets(Supplier<Recordset> baseRecordsetSupplier,
            Function<Recordset, RecordWriter> mergingRecordWriter, Collection<Recordset> recordsets) {
        ValidationUtils.checkNull(baseRecordsetSupplier);
        ValidationUtils.checkNull(mergingRecordWriter);

        // A null collection gives null. An empty collection skips the size-1 shortcut and returns
        // the empty recordset from the supplier.
        if (recordsets == null) {
            return null;
        }

        // With exactly one recordset, that same instance (possibly null) is returned without
        // copying.
        if (recordsets.size() == 1) {
            return recordsets.iterator().next();
        }

        Recordset combinedRecordset = baseRecordsetSupplier.get();
        RecordWriter recordWriter = mergingRecordWriter.apply(combinedRecordset);

        // Field count comes from the combined recordset, so each source must have at least as many
        // fields, in the same order and types.
        List<FieldDef> fields = combinedRecordset.getFields();
        int fieldCount = fields.size();

        for (Recordset recordset : recordsets) {
            // Null entries in the collection are skipped, not treated as an error.
            if (recordset == null) {
                continue;
            }
            RecordsetCursor cursor = recordset.cursor();
            while (cursor.hasNext()) {
                cursor.next();
                for (int fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++) {
                    recordWriter.setFieldValue(fieldIndex, cursor.getFieldValue(fieldIndex));
                }
                // Each source row is written and then committed as one new record, keeping the
                // sources' order.
                recordWriter.commit();
            }
        }
        return combinedRecordset;
    }

}
