/*
 * Builds a per-service-provider availability table from interface availability data. Calls must
 * follow this order: createNewRecordset defines the columns, createAggregatingAppender wraps that
 * recordset, commitToAggregatingAppender writes one row per interface, and
 * postProcessAggregatedRecordset adds the average availability column. createRecordsetParser
 * describes how the finished recordset is labelled, sorted and charted.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.recordset.index.IndexDef;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.remote.dto.state.DeviceInterfaceAvailabilityDataDto;
import com.melritix.lanet.server.rest.reports.parsers.RecordsetFieldDisplaySchema;
import com.melritix.lanet.server.rest.reports.parsers.RestReportTableRecordsetParser;

import java.util.Collection;
import java.util.Collections;

public class ServiceProviderAvailabilityAggregationUtils {
    private static final String SERVICE_PROVIDER_KEY = "sp";
    private static final String INTERFACE_COUNT_KEY = "numInterfaces";
    private static final String INTERFACE_DOWN_COUNT_KEY = "numInterfacesDown";
    private static final String SERVICE_PROVIDER_AVAILABILITY_KEY = "serviceProviderAvailability";
    private static final String AVG_SERVICE_PROVIDER_AVAILABILITY_KEY = "avgServiceProviderAvailability";

    public static Recordset createNewRecordset() {
        Recordset recordset = RecordsetProvider.getDefaultProvider().createRecordset();
        recordset.addField(new FieldDef(SERVICE_PROVIDER_KEY, "string"));
        recordset.addField(new FieldDef(INTERFACE_COUNT_KEY, "long"));
        recordset.addField(new FieldDef(INTERFACE_DOWN_COUNT_KEY, "long"));
        recordset.addField(new FieldDef(SERVICE_PROVIDER_AVAILABILITY_KEY, "double"));
        // The unique ascending primary index on the provider name allows at most one row per
        // provider.
        recordset.setPrimaryIndex(IndexDef.createAscendingIndex("spAvailabilityIndex", Collections.singletonList(SERVICE_PROVIDER_KEY), true));
        return recordset;
    }

    public static RecordWriter createAggregatingAppender(Recordset recordset) {
        ValidationUtils.checkNull(recordset);
        Recordset.AggregatingRecordsetAppenderBuilder aggregatingRecordsetAppenderBuilder = recordset.createAggregatingAppender();
        // Availability values are summed per provider, and the two interface fields are counted.
        // Example: interfaces at 100, 95 and 80 give a sum of 275, an interface count of 3 and a
        // down count of 2.
        aggregatingRecordsetAppenderBuilder.aggField("sum", SERVICE_PROVIDER_AVAILABILITY_KEY, "double");
        aggregatingRecordsetAppenderBuilder.aggField("count", INTERFACE_COUNT_KEY);
        aggregatingRecordsetAppenderBuilder.aggField("count", INTERFACE_DOWN_COUNT_KEY);
        return aggregatingRecordsetAppenderBuilder.build();
    }

    public static void commitToAggregatingAppender(
        RecordWriter aggregatingAppender,
        String serviceProviderName,
        Collection<DeviceInterfaceAvailabilityDataDto.InterfaceAvailabilityDto> interfaceAvailabilityDtos
    ) {
        // The provider name must be non-empty and both other arguments non-null. An empty
        // collection commits no rows.
        ValidationUtils.checkEmptyString(serviceProviderName);
        ValidationUtils.checkNull(aggregatingAppender);
        ValidationUtils.checkNull(interfaceAvailabilityDtos);

        for (DeviceInterfaceAvailabilityDataDto.InterfaceAvailabilityDto interfaceAvailabilityDto : interfaceAvailabilityDtos) {
            double avgAvailability = interfaceAvailabilityDto.getAvgAvailability();
            aggregatingAppender.setFieldValue(SERVICE_PROVIDER_KEY, serviceProviderName);
            aggregatingAppender.setFieldValue(SERVICE_PROVIDER_AVAILABILITY_KEY, avgAvailability);
            aggregatingAppender.setFieldValue(INTERFACE_COUNT_KEY, 1L);
            // Only interfaces below full availability are counted as down
            aggregatingAppender.setFieldValue(INTERFACE_DOWN_COUNT_KEY, avgAvailability != 100.0 ? 1L : null);
            aggregatingAppender.commit();
        }
    }

    public static Recordset postProcessAggregatedRecordset(Recordset recordset) {
        ValidationUtils.checkNull(recordset);
        // The average column starts at 0.0 for every row before the update fills it.
        recordset.addField(new FieldDef(AVG_SERVICE_PROVIDER_AVAILABILITY_KEY, "double", false, 0.0D));
        // Each row's average is its summed availability divided by its interface count, so 275
        // over 3 interfaces gives about 91.67.
        recordset.update().set(
                AVG_SERVICE_PROVIDER_AVAILABILITY_KEY,
                SERVICE_PROVIDER_AVAILABILITY_KEY,
                INTERFACE_COUNT_KEY,
                (sumAvgAvailability, totalInterfaceCount) -> ((Double) sumAvgAvailability) / ((Long) totalInterfaceCount).doubleValue()
        ).execute();
        return recordset;
    }

    /**
     * The average column is shown as "Availability" with a percent unit, and the raw sum stays
     * hidden. Rows sort by ascending average, so the least available providers come first, and the
     * chart plots the average.
     */
    public static RestReportTableRecordsetParser createRecordsetParser() {
        return new RestReportTableRecordsetParser.Builder()
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(SERVICE_PROVIDER_KEY).displayName("Service Provider").build())
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(INTERFACE_COUNT_KEY)
                        .displayName("Interface Count")
                        .build()
                )
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(INTERFACE_DOWN_COUNT_KEY)
                        .displayName("Interfaces Experiencing Any Outage Count")
                        .build()
                )
                .addFieldDisplaySchema(AVG_SERVICE_PROVIDER_AVAILABILITY_KEY, "Availability", "%")
                .hideField(SERVICE_PROVIDER_AVAILABILITY_KEY)
                .ascending(AVG_SERVICE_PROVIDER_AVAILABILITY_KEY)
                .chartByField(AVG_SERVICE_PROVIDER_AVAILABILITY_KEY)
                .build();
    }
}
