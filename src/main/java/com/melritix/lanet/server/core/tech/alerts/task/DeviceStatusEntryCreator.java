/*
 * Builds one flex data record per device that summarises its group, site, last change time, string
 * tags, system description, mapped status priority, CPU and memory usage and the aggregated alert
 * counts. It can also add default records for viewable devices that the search did not return, and
 * then orders the whole list. The constructor fixes a template whose field order must match, value
 * for value, the list that createEntry builds. FlexDataEntryCreator encodes that list. The status
 * comes from a StatusIndicatorFactory built over the hierarchy model, site and tags from
 * user-defined entity properties, the group from the group service, and the description from the
 * config manager.
 */
package com.melritix.lanet.server.core.tech.alerts.task;

import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.server.rest.responses.ResponseUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class DeviceStatusEntryCreator {
    /**
     * Sentinel stored when the usage map has no reading for the device. INVALID_MEMORY plays the
     * same role for memory.
     */
    public static final int INVALID_CPU = -1;
    public static final int INVALID_MEMORY = -1;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final SdfConfigManager configManager;
    private final GroupService groupService;
    private final StatusIndicatorFactory statusIndicatorFactory;
    private final FlexDataEntryCreator flexDataEntryCreator;

    /**
     * All four dependencies must be non-null, and ValidationUtils checks each one. The hierarchy
     * model is used only to build the status factory, so it is not kept as a field.
     */
    public DeviceStatusEntryCreator(final UserDefinedEntityProperties userDefinedEntityProperties,
            final SdfConfigManager configManager,
            final HierarchyMonitorModel hierarchyModel,
            final GroupService groupService) {
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(hierarchyModel);
        ValidationUtils.checkNull(groupService);
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.configManager = configManager;
        this.groupService = groupService;
        statusIndicatorFactory = new StatusIndicatorFactory(hierarchyModel);

        // The field order here defines the record layout: group, site, date changed, tags,
        // description, status, CPU and memory, then interface errors, congestion drops and other
        // alerts. Adding or reordering a field needs a matching change to the value list in
        // createEntry and to the default counts in addMissingEntriesAndSort.
        final Template.Builder templateBuilder = new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_GROUP)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DEVICE_SITE)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DATE_CHANGED)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_TAGS)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DESCRIPTION)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_STATUS_MAPPED)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_QOS_CPU)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_QOS_MEMORY)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_INTERFACE_ERRORS_ALERTS)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_CONGESTION_DROPS)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_ALERT_OTHER);
        final Template template = templateBuilder.build();

        // A single creator is built from this template and used for every entry this object
        // produces.
        flexDataEntryCreator = new FlexDataEntryCreator(template);
    }

    /**
     * Create an entry with alerts aggregation data field.
     */
    public FlexDataEntry createEntry(final DeviceSerial deviceSerial,
            final Map<DeviceSerial, Integer> cpuUsageMap,
            final Map<DeviceSerial, Integer> memoryUsageMap,
            final Map<DeviceSerial, Long> dateChangedMap,
            final List<UnsignedLong> orderedAggregatedValues) {
        // Group, site, tags and description each fall back to an empty string when the lookup
        // finds nothing, so those record fields are never left unset.
        final String groupName = getGroupName(deviceSerial);

        final String site = getSiteName(deviceSerial);

        final StatusIndicator deviceStatus = statusIndicatorFactory.getDeviceStatus(deviceSerial);

        // A device missing from the CPU or memory map gets -1, so a record can still be built for
        // a device with no usage samples.
        int cpu = INVALID_CPU;
        final Integer cpuValue = cpuUsageMap.get(deviceSerial);
        if (cpuValue != null) {
            cpu = cpuValue;
        }
        int memory = INVALID_MEMORY;
        final Integer memoryValue = memoryUsageMap.get(deviceSerial);
        if (memoryValue != null) {
            memory = memoryValue;
        }
        // With no change time the field stays empty. Otherwise the epoch value is formatted by
        // ResponseUtils.convertToStandardTime.
        String dateChanged = "";
        final Long dateChangedLong = dateChangedMap.get(deviceSerial);
        if (dateChangedLong != null) {
            dateChanged = ResponseUtils.convertToStandardTime(dateChangedLong.longValue());
        }

        final String tags = getTags(deviceSerial);

        final String description = getDescription(deviceSerial);

        // Values must follow the template's field order exactly, because the builder assigns them
        // to fields by position.
        final List<Object> values = new ArrayList<Object>();
        values.add(groupName);
        values.add(site);
        values.add(dateChanged);
        values.add(tags);
        values.add(description);
        // The status is stored as its numeric priority, which EntryComparator later reads back to
        // order devices within a site.
        values.add(new UnsignedInteger(deviceStatus.getPriority()));
        values.add(new UnsignedInteger(cpu));
        values.add(new UnsignedInteger(memory));

        // Aggregated counts are appended in the order given, so callers must supply them as
        // interface errors, congestion drops and then other alerts.
        for (final UnsignedLong unsignedLong : orderedAggregatedValues) {
            values.add(unsignedLong);
        }

        // Returns null when encoding fails, because FlexDataEntryCreator logs and swallows
        // InvalidDataException.
        return flexDataEntryCreator.createEntry(deviceSerial, values);
    }

    /**
     * Add the missing entries for devices that were not in the flex search
     */
    public void addMissingEntriesAndSort(final List<FlexDataEntry> entries, final Set<DeviceSerial> viewableDeviceSerials) {
        // Computes the viewable devices that have no entry yet. For example, if entries exist for
        // A and B and the viewable set is {A, B, C}, only C is added.
        final Set<DeviceSerial> foundDevices = entries.stream().map(entry -> entry.getDeviceSerial()).collect(Collectors.toSet());
        final Set<DeviceSerial> devicesToAdd = new HashSet<>(viewableDeviceSerials);
        devicesToAdd.removeAll(foundDevices);

        if (!devicesToAdd.isEmpty()) {
            // Empty maps make CPU and memory fall back to -1 and the date to an empty string. The
            // three zero counts fill the alert fields.
            final Map<DeviceSerial, Integer> cpuUsageMap = Collections.emptyMap();
            final Map<DeviceSerial, Integer> memoryUsageMap = Collections.emptyMap();
            final Map<DeviceSerial, Long> dateChangedMap = Collections.emptyMap();
            final List<UnsignedLong> orderedAggregatedValues = new ArrayList<UnsignedLong>();
            orderedAggregatedValues.add(new UnsignedLong(0L)); // Interface errors
            orderedAggregatedValues.add(new UnsignedLong(0L)); // Congestion drops
            orderedAggregatedValues.add(new UnsignedLong(0L)); // Other alerts

            for (final DeviceSerial deviceSerial : devicesToAdd) {
                final FlexDataEntry emptyEntry = createEntry(deviceSerial, cpuUsageMap, memoryUsageMap, dateChangedMap,
                        orderedAggregatedValues);
                // A device whose record could not be encoded is left out rather than added as
                // null.
                if (emptyEntry != null) {
                    entries.add(emptyEntry);
                }
            }
        }

        // Sorts in place on every call, even when nothing was added.
        entries.sort(new EntryComparator());
    }

    /**
     * Sort first by site name and then by status. Devices with no site name will be at the end.
     */
    private class EntryComparator implements Comparator<FlexDataEntry> {
        private final SiteComparator siteComparator = new SiteComparator();

        /**
         * Sorts by site first. Only when sites compare equal does the status priority decide.
         */
        @Override
        public int compare(final FlexDataEntry o1, final FlexDataEntry o2) {
            final String readSiteString = readSiteString(o1);
            final String readSiteString2 = readSiteString(o2);
            final int siteCompare = siteComparator.compare(readSiteString, readSiteString2);

            if (siteCompare == 0) {
                final int readStatusPriority = readStatusPriority(o1);
                final int readStatusPriority2 = readStatusPriority(o2);

                // The arguments are swapped so that a higher priority sorts first. With priorities
                // 3 for o1 and 1 for o2, Integer.compare(1, 3) returns -1, so o1 comes first.
                return Integer.compare(readStatusPriority2, readStatusPriority);
            }
            return siteCompare;
        }

        /**
         * Yields null when the site field cannot be read, and SiteComparator then places that
         * entry last.
         */
        private String readSiteString(final FlexDataEntry entry) {
            String siteName = null;
            try {
                siteName = entry.getDataRecord().readFieldValue(SnmpInfoElements.LIVEACTION_DEVICE_SITE);
            } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
            }
            return siteName;
        }

        /**
         * An unreadable status counts as priority 0, which places it after any positive priority
         * within the same site.
         */
        private int readStatusPriority(final FlexDataEntry entry) {
            int priority = 0;
            try {
                final UnsignedInteger status = entry.getDataRecord()
                        .readFieldValue(SnmpInfoElements.LIVEACTION_STATUS_MAPPED);
                priority = status.getUnsignedValue();
            } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
            }
            return priority;
        }

    }

    /**
     * When the site is not set, we should put the device towards the end
     */
    private class SiteComparator implements Comparator<String> {
        /**
         * Named sites are ordered with the collator from Utils.getPrimaryCollator rather than with
         * plain String ordering.
         */
        private final Collator primaryCollator = Utils.getPrimaryCollator();

        @Override
        public int compare(final String o1, final String o2) {
            // The overall order is named sites first, then empty names, then nulls. Comparing null
            // with "" returns 1, so null sorts after empty, and two nulls compare equal.
            if (o1 == null && o2 != null) {
                return 1;
            }
            if (o2 == null && o1 != null) {
                return -1;
            }
            if (o1 == null) {
                return 0;
            }

            // Both values are non-null from here on, so isEmpty cannot be called on null.
            if (o1.isEmpty() && !o2.isEmpty()) {
                return 1;
            }
            if (!o1.isEmpty() && o2.isEmpty()) {
                return -1;
            }

            return primaryCollator.compare(o1, o2);
        }

    }

    /**
     * Uses the single group that the group service reports for the device, or an empty string when
     * there is none.
     */
    private String getGroupName(final DeviceSerial deviceSerial) {
        final Group2 group = groupService.getGroupWithMember(deviceSerial);
        if (group != null) {
            return group.getName();
        }
        return "";
    }

    /**
     * Starts from an empty string so a device unknown to the config manager still gets a
     * description value.
     */
    private String getDescription(final DeviceSerial deviceSerial) {
        String description = "";
        final DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
        if (deviceInfo != null) {
            description = deviceInfo.getSystemDescription();
        }
        return description;
    }

    /**
     * Only one site tag is used. When several exist, which one is chosen depends on the set's
     * iteration order.
     */
    private String getSiteName(final DeviceSerial deviceSerial) {
        final DeviceEntityId deviceEntityId = new DeviceEntityId(deviceSerial);
        String site = "";
        final Set<EntityTag> sites = userDefinedEntityProperties.getTagsForEntityId(deviceEntityId, EntityTag.EntityTagType.SITE);
        if (!sites.isEmpty()) {
            final EntityTag siteTag = sites.iterator().next();
            site = siteTag.getName();
        }
        return site;
    }

    /**
     * Joins all string tags with ", ", so tags core and lab give "core, lab" in set iteration
     * order. A null set gives an empty string.
     */
    private String getTags(final DeviceSerial deviceSerial) {
        String tags = "";
        final DeviceEntityId deviceEntityId = new DeviceEntityId(deviceSerial);
        final Set<EntityTag> tagsForEntityId = userDefinedEntityProperties.getTagsForEntityId(deviceEntityId,
                EntityTag.EntityTagType.STR);
        if (tagsForEntityId != null) {
            tags = tagsForEntityId.stream().map(tag -> tag.getName()).collect(Collectors.joining(", "));
        }
        return tags;
    }
}
