/*
 * Builds a LongTermReportConfigurationManager whose collaborators are proxies that answer null,
 * and registers a site-to-site DSCP filter config carrying a display filter. It then asks whether
 * a live query with the same type, technology, empty search and filter can use the long-term
 * store. Only the FlexFilterEvaluator is a real object, and it is built on the same stubs as the
 * manager.
 */
package com.melritix.lanet.server.core.tech.netflow.longterm;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManager;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;
import com.melritix.lanet.netflow.filters.display.components.model.IpVersionMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedNetflowDisplayFilterSettingsEntry;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class LongTermReportConfigurationManagerTest {

    /**
     * Returns a JDK dynamic proxy for the given interface, and every method on it returns null. A
     * method with a primitive return type would throw NullPointerException when called, and a
     * non-interface type makes Proxy throw IllegalArgumentException.
     */
    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> null);
    }

    /** A scheduled site-to-site DSCP filter report keeps its display filter, so the live query with that filter must match it. */
    @Test
    void siteToSiteDscpLiveQueryMatchesScheduledConfigWithItsFilter() {
        // The manager and the evaluator get the same three stubs, so both see one empty
        // configuration, device history and property set.
        SdfConfigManager configManager = stub(SdfConfigManager.class);
        HistoricalDeviceInfoService deviceInfoService = stub(HistoricalDeviceInfoService.class);
        UserDefinedEntityProperties properties = stub(UserDefinedEntityProperties.class);
        LongTermReportConfigurationManager manager = new LongTermReportConfigurationManager(configManager, deviceInfoService,
                stub(HierarchyMonitorModel.class), properties, stub(NFDisplayFilterServerManager.class),
                new FlexFilterEvaluator(configManager, deviceInfoService, properties, stub(GroupService.class)));
        // The filter is named af41, has a random id and holds one SHOW entry for IPv4 flows with
        // DSCP value 34. The same instance is used to register and to query, so the test does not
        // depend on how two separate filter objects compare.
        ResolvedNFDisplayFilter filter = ResolvedNFDisplayFilter.newNoColorMappingInstance("af41", UUID.randomUUID(), Collections.singletonList(
                new ResolvedNetflowDisplayFilterSettingsEntry.Builder(FilterEntryAction.SHOW, IpVersionMatchType.IPv4).addDscpFilter(34).build()));
        FlowTechnologyTypeDefinition netflow = FlowTechnologyType.NETFLOW.getDefinition();

        // Registers the config as a scheduled report would, with an empty search string and the
        // filter attached.
        manager.addLongTermConfig(ReportTypeDto.SITE_TO_SITE_DSCP_FILTER, netflow, "", filter);

        // Queries across all devices with null, zeros for the numeric arguments, true for the flag
        // and the same filter. A true answer means the stored config still carries that filter.
        assertTrue(manager.isLongTermStoreApplicable(ReportTypeDto.SITE_TO_SITE_DSCP_FILTER, netflow, "",
                ReportingConstants.ALL_DEVICES_SERIAL, null, 0L, 0L, true, 0L, filter));
    }
}
