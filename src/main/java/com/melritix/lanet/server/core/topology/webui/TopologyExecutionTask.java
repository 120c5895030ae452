/*
 * Runs one topology production for a spec and lets another thread cancel it midway. call records
 * the definition and producer, asks the producer for data, and throws CancelledException carrying
 * whatever was produced if cancel ran meanwhile; cancel forwards to the producer once it is known.
 */
package com.melritix.lanet.server.core.topology.webui;

import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.reporting.ReportExecutionTask;

public class TopologyExecutionTask implements ReportExecutionTask<TopologyExecutionSpec, TopologyData> {

    /**
     * Volatile so that call, cancel and getReportInfo see each other's writes across threads.
     */
    private volatile boolean isCancelled = false;
    private volatile TopologyDefinition topologyDefinition = null;
    private volatile TopologyProducer topologyProducer = null;

    @Override
    public TopologyData call(LiveActionUser liveActionUser, TopologyExecutionSpec reportExecutionSpec) throws CancelledException, Exception {
        if (reportExecutionSpec == null || isCancelled) {
            return null;
        }

        TopologyDefinition definition = reportExecutionSpec.getDefinition();
        WebUiTopologyQueryParams queryParams = reportExecutionSpec.getQueryParams();

        this.topologyDefinition = definition;
        this.topologyProducer = definition.getTopologyProducer();

        final TopologyData topologyData = topologyProducer.produce(queryParams);

        if (isCancelled) {
            throw new CancelledException(topologyData);
        } else {
            return topologyData;
        }
    }

    @Override
    public void cancel() {
        isCancelled = true;
        // Read once into a local so the null check and the cancel call use the same producer even
        // if call assigns it concurrently.
        TopologyProducer localProducer = this.topologyProducer;
        if (localProducer != null) {
            localProducer.cancel();
        }
    }

    @Override
    public String getReportInfo() {
        return "Topology Task" + (topologyDefinition != null ? ": " + topologyDefinition.getDisplayName() : "");
    }
}
