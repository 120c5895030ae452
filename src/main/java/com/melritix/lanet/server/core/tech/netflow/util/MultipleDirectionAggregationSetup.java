/*
 * Holds per-direction filter inputs and results for reports that aggregate inbound and outbound
 * traffic separately. Callers first store a pair of task display filters and a
 * FastExporterIdInterfaceFilter for each direction, then call setupFiltersForBothDirections. That
 * method feeds each direction's inputs to NFFlexTaskFilterSetup and keeps the resulting Filter,
 * which the two getters then return. The object is mutable and keeps its state between calls, with
 * one InfoForDirection instance per direction.
 */
package com.melritix.lanet.server.core.tech.netflow.util;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.FastExporterIdInterfaceFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.tech.netflow.task.NFFlexTaskFilterSetup;

public class MultipleDirectionAggregationSetup {

    /**
     * Both slots are created up front, so their fields stay null until the setters run.
     */
    private final InfoForDirection inbound = new InfoForDirection();
    private final InfoForDirection outbound = new InfoForDirection();

    public void setupFiltersForBothDirections(DeviceToInterfaceInfoMap deviceToInterfaceInfoMap,
                                               ReportDefinition reportDefinition) {

        // Reads the inputs stored by the inbound setter; if that setter was never called, null
        // values are handed to NFFlexTaskFilterSetup.
        final Filter inboundFilter = new NFFlexTaskFilterSetup(inbound.getTaskFiltersForFastInterfaceFilter(),
                inbound.getFastExporterIdInterfaceFilter(),
                deviceToInterfaceInfoMap, reportDefinition).getFilter();

        this.inbound.setFilter(inboundFilter);
        // Same build for outbound, sharing the device map and report definition; only the
        // per-direction inputs differ.
        final Filter outboundFilter = new NFFlexTaskFilterSetup(outbound.getTaskFiltersForFastInterfaceFilter(),
                outbound.getFastExporterIdInterfaceFilter(),
                deviceToInterfaceInfoMap, reportDefinition).getFilter();
        this.outbound.setFilter(outboundFilter);
    }

    /**
     * Returns null until setupFiltersForBothDirections has run.
     */
    public Filter getInboundFilter(){
        return this.inbound.getFilter();
    }

    public Filter getOutboundFilter(){
        return this.outbound.getFilter();
    }

    /**
     * The pair's first element is the task display filters and its second the
     * FastExporterIdInterfaceFilter; both inputs are replaced, but a filter already built stays
     * until setup runs again.
     */
    public void setTaskFilterAndFastExporterIdInterfaceFilterInbound(Pair<ResolvedNFDisplayFilter[], FastExporterIdInterfaceFilter> taskFilterAndFastExporterIdInterfaceFilter){
        ValidationUtils.checkNull(taskFilterAndFastExporterIdInterfaceFilter);
        this.inbound.setTaskFiltersForFastInterfaceFilter(taskFilterAndFastExporterIdInterfaceFilter.getFirst());
        this.inbound.setFastExporterIdInterfaceFilter(taskFilterAndFastExporterIdInterfaceFilter.getSecond());
    }

    public void setTaskFilterAndFastExporterIdInterfaceFilterOutbound(Pair<ResolvedNFDisplayFilter[], FastExporterIdInterfaceFilter> taskFilterAndFastExporterIdInterfaceFilter){
        ValidationUtils.checkNull(taskFilterAndFastExporterIdInterfaceFilter);
        this.outbound.setTaskFiltersForFastInterfaceFilter(taskFilterAndFastExporterIdInterfaceFilter.getFirst());
        this.outbound.setFastExporterIdInterfaceFilter(taskFilterAndFastExporterIdInterfaceFilter.getSecond());
    }

    /**
     * Mutable holder for one direction: the two inputs set by the outer setters and the Filter
     * built from them, which setFilter checks with checkNull.
     */
    private class InfoForDirection {
        private ResolvedNFDisplayFilter[] taskFiltersForFastInterfaceFilter;
        private FastExporterIdInterfaceFilter fastExporterIdInterfaceFilter;
        private Filter filter;

        private void setTaskFiltersForFastInterfaceFilter(ResolvedNFDisplayFilter[] taskFiltersForFastInterfaceFilter) {
            this.taskFiltersForFastInterfaceFilter = taskFiltersForFastInterfaceFilter;
        }

        private void setFastExporterIdInterfaceFilter(FastExporterIdInterfaceFilter fastExporterIdInterfaceFilter) {
            this.fastExporterIdInterfaceFilter = fastExporterIdInterfaceFilter;
        }

        private void setFilter(Filter filter) {
            ValidationUtils.checkNull(filter);
            this.filter = filter;
        }

        private ResolvedNFDisplayFilter[] getTaskFiltersForFastInterfaceFilter() {
            return taskFiltersForFastInterfaceFilter;
        }

        private FastExporterIdInterfaceFilter getFastExporterIdInterfaceFilter() {
            return fastExporterIdInterfaceFilter;
        }

        private Filter getFilter() {
            return filter;
        }
    }

}
