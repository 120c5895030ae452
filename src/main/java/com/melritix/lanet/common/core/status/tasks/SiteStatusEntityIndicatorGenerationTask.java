/*
 * Rolls device-level status results up into site-level results, and can flatten them into a
 * recordset keyed by site name. query runs DeviceStatusEntityIndicatorGenerationTask over the
 * serials. It maps each device result to a site through an IndexedDeviceToSiteResolver over
 * user-defined entity properties and the SitesManager, copying overall status and contributing
 * alerts across unchanged. Untagged devices go to the unspecified site, and tags naming an unknown
 * site are logged and dropped. The output holds one result per kept device result, so a site ID
 * can repeat. createRecordset(sitesManager, results) resolves IDs back to names and writes rows
 * through an appender that aggregates non-key fields with "max".
 */
package com.melritix.lanet.common.core.status.tasks;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.recordset.index.IndexDef;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.status.EntityStatusResult;
import com.melritix.lanet.common.core.status.MultipleEntityStatusResults;
import com.melritix.lanet.common.core.status.StatusAlertStore;
import com.melritix.lanet.common.core.status.entities.DeviceStatusEntityId;
import com.melritix.lanet.common.core.status.entities.SiteStatusEntityId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.comparison.TimeRange;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.IndexedDeviceToSiteResolver;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.site.SiteConstants;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.rest.qos.StatusReportUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SiteStatusEntityIndicatorGenerationTask implements StatusEntityIndicatorTask<SiteStatusEntityId> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Field names of the site recordset; they also serve as the setFieldValue keys in
     * createRecordset(sitesManager, results).
     */
    public static final String SITE_NAME = "SiteName";
    public static final String SITE_STATUS = "SiteStatus";
    public static final String DEVICE_REACHABILITY = "DeviceReachability";
    public static final String DEVICE_CPU_MEMORY = "DeviceCpuMemory";
    public static final String CONGESTION_DROPS = "CongestionDrops";

    private final StatusAlertStore statusAlertStore;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final SitesManager sitesManager;
    private final HierarchyMonitorModel hierarchyMonitorModel;

    public SiteStatusEntityIndicatorGenerationTask(StatusAlertStore statusAlertStore,
                                                   UserDefinedEntityProperties userDefinedEntityProperties,
                                                   SitesManager sitesManager,
                                                   HierarchyMonitorModel hierarchyMonitorModel) {
        ValidationUtils.checkNull(statusAlertStore);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(sitesManager);
        ValidationUtils.checkNull(hierarchyMonitorModel);
        this.statusAlertStore = statusAlertStore;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.sitesManager = sitesManager;
        this.hierarchyMonitorModel = hierarchyMonitorModel;
    }

    @Override
    public MultipleEntityStatusResults<SiteStatusEntityId> query(Set<AlertIdentifierType> enabledAlertTypes, Set<DeviceSerial> deviceSerials, TimeRange timeRange) {
        ValidationUtils.checkNull(enabledAlertTypes);
        ValidationUtils.checkNull(deviceSerials);
        ValidationUtils.checkNull(timeRange);
        // A fresh device task is built on every call from this task's alert store and hierarchy
        // model.
        final DeviceStatusEntityIndicatorGenerationTask task = new DeviceStatusEntityIndicatorGenerationTask(statusAlertStore, hierarchyMonitorModel);
        final MultipleEntityStatusResults<DeviceStatusEntityId> deviceStatusEntityResults = task.query(enabledAlertTypes, deviceSerials, timeRange);
        List<EntityStatusResult<SiteStatusEntityId>> siteResults = new ArrayList<>();
        // Built once per query and reused for every device result in the loop.
        final IndexedDeviceToSiteResolver indexedDeviceToSiteResolver = new IndexedDeviceToSiteResolver(userDefinedEntityProperties);
        for (EntityStatusResult<DeviceStatusEntityId> result : deviceStatusEntityResults.getResults()) {
            final EntityTag siteTag = indexedDeviceToSiteResolver.getSite(result.getStatusEntityId().getIdentifier());
            String siteId;
            // A device with no site tag is counted under the unspecified site rather than being
            // dropped.
            if (siteTag == null) {
                siteId = SiteConstants.UNSPECIFIED_SITE.getId();
            } else {
                try {
                    final Site site = sitesManager.getSiteByName(siteTag.getName());
                    siteId = site.getId();
                } catch (NoSuchObjectException e) {
                    LOGGER.warn("Unable to find site with name " + siteTag.getName() + ". Ignoring entity result");
                    continue;
                }
            }
            // No merging happens here: two devices in the same site yield two results with the
            // same SiteStatusEntityId.
            siteResults.add(new EntityStatusResult<>(
                new SiteStatusEntityId(siteId),
                result.getOverallStatus(),
                result.getContributingAlerts())
            );
        }
        return new MultipleEntityStatusResults<>(siteResults);
    }

    /**
     * One string key column, the site name, with a single-field ascending primary index, plus four
     * status columns.
     */
    public static Recordset createRecordset() {
        final Recordset recordset = RecordsetProvider.getDefaultProvider().createRecordset();
        recordset.addField(new FieldDef(SITE_NAME, "string"));
        recordset.addField(new FieldDef(SITE_STATUS, "StatusIndicator"));
        recordset.addField(new FieldDef(DEVICE_REACHABILITY, "StatusIndicator"));
        recordset.addField(new FieldDef(DEVICE_CPU_MEMORY, "StatusIndicator"));
        recordset.addField(new FieldDef(CONGESTION_DROPS, "StatusIndicator"));
        recordset.setPrimaryIndex(IndexDef.createAscendingIndex("siteNameIndex", Collections.singletonList(SITE_NAME), true));
        return recordset;
    }

    /**
     * Every field outside the primary index, that is all four status columns, is registered with
     * the "max" aggregation.
     */
    private static RecordWriter createAggregatingAppender(Recordset result) {
        ValidationUtils.checkNull(result);
        Recordset.AggregatingRecordsetAppenderBuilder aggregatingAppender = result.createAggregatingAppender();
        IndexDef primaryIndex = result.getPrimaryIndex();
        List<String> fieldNames = result.getFieldNames();
        for (String fieldName : fieldNames) {
            if (!primaryIndex.containsField(fieldName)) {
                aggregatingAppender = aggregatingAppender.aggField("max", fieldName);
            }
        }
        return aggregatingAppender.build();
    }

    /**
     * Expects results whose IDs came from query: the unspecified-site ID maps to its constant name
     * without a lookup. Any other ID is looked up by ID, and a missing site is logged and skipped.
     * For example, two results for site "A" are both written under the key "A".
     */
    public static Recordset createRecordset(SitesManager sitesManager, MultipleEntityStatusResults<SiteStatusEntityId> results) {
        ValidationUtils.checkNull(sitesManager);
        ValidationUtils.checkNull(results);
        Recordset recordset = createRecordset();
        RecordWriter recordWriter = createAggregatingAppender(recordset);
        for (EntityStatusResult<SiteStatusEntityId> result : results.getResults()) {
            String siteId = result.getStatusEntityId().getIdentifier();
            String siteName;
            if (SiteConstants.UNSPECIFIED_SITE.getId().equals(siteId)) {
                siteName = SiteConstants.UNSPECIFIED_SITE.getSiteName();
            } else {
                final Site site = sitesManager.getSiteById(siteId);
                if (site == null) {
                    LOGGER.warn("Unable to find name for site with id " + siteId + ". Skipping record");
                    continue;
                }
                siteName = site.getSiteName();
            }

            recordWriter.setFieldValue(SITE_NAME, siteName);
            recordWriter.setFieldValue(SITE_STATUS, result.getOverallStatus());
            // Three status columns are derived from the same result by StatusReportUtils;
            // SITE_STATUS is the result's overall status as is.
            recordWriter.setFieldValue(DEVICE_REACHABILITY, StatusReportUtils.getDeviceDownStatus(result));
            recordWriter.setFieldValue(DEVICE_CPU_MEMORY, StatusReportUtils.getCpuOrMemoryStatus(result, false));
            recordWriter.setFieldValue(CONGESTION_DROPS, StatusReportUtils.getCongestionDrops(result, false));
            recordWriter.commit();
        }
        return recordset;
    }
}
