/*
 * LAN report for spanning-tree state that stores its params in a PropNode through the shared
 * StpStateReportParams importer/exporter. A failed import clears the params and logs a warning
 * instead of throwing.
 */
package com.melritix.lanet.commons.core.lan.reporting;

import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStoreException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StpStateReport extends AbstractLanReport<StpStateReportParams> {

    private static final Logger LOGGER = LogManager.getLogger();

    public StpStateReport(LanReportType reportType) {
        super(reportType);
    }

    @Override
    public StpStateReport copy() {
        final StpStateReport copy = new StpStateReport(getReportType());
        // The copy shares the same params object, which is declared immutable with final fields,
        // rather than copying it.
        copy.setReportParams(getReportParams());
        copy.setIsCannedReportFlag(isCannedReport());
        copy.setName(getName());
        return copy;
    }

    @Override
    public void importNode(PropNode node) {
        try {
            setReportParams(StpStateReportParams.getImporterExporter().importFromNode(node));
        } catch (PropNodeStoreException pnse) {
            // After a failed import the report has no params, so hasReportParams returns false and
            // export writes only the base fields.
            setReportParams(null);
            LOGGER.warn("Unable to import custom report settings for " + getName(), pnse);
        }
    }

    @Override
    public PropNode export(PropNode node) {
        PropNode reportNode = super.export(node);
        if (getReportParams() != null) {
            // The params are written into the same child node that super.export created, so the
            // type and the params sit together; this step is skipped when no params are set.
            StpStateReportParams.getImporterExporter().exportToNode(reportNode, getReportParams());
        }
        return reportNode;
    }

}
