/*
 * Response body listing the flow segments and endpoints for one application over a time window.
 * Start and end are held as strings produced by Instant.toString in ISO-8601 form. The three
 * constructors differ in which fields they fill in and whether they allocate new lists. Setters
 * can replace the application, flows and endpoints afterwards.
 */
package com.melritix.lanet.server.rest.responses.topology.application;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.topologymanager.TopologyAttributeFlows;
import com.melritix.lanet.server.core.topologymanager.TopologyFlowEndpointModel;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TopologyApplicationFlows {
    private String start;
    private String end;
    private TopologyFlowAttribute application;
    private List<TopologyFlowEndpointModel> endpoints;
    private List<FlowSegment> flows;

    /**
     * Leaves start and end null and begins with empty mutable lists.
     */
    public TopologyApplicationFlows(TopologyFlowAttribute application) {
        this.application = application;
        this.flows = new ArrayList<>();
        this.endpoints = new ArrayList<>();
    }

    /**
     * Copies both collections into new ArrayLists, so later changes to the arguments do not reach
     * this object; a null start or end throws NullPointerException from toString.
     */
    public TopologyApplicationFlows(Instant start, Instant end, TopologyFlowAttribute application, Collection<FlowSegment> flows, Collection<TopologyFlowEndpointModel> endpoints) {
        this.start = start.toString();
        this.end = end.toString();
        this.application = application;
        this.flows = new ArrayList<>();
        this.flows.addAll(flows);
        this.endpoints = new ArrayList<>();
        this.endpoints.addAll(endpoints);
    }

    /**
     * Takes the lists from attributeFlows as returned, without allocating new ones, and uses its
     * attribute as the application.
     */
    public TopologyApplicationFlows(TopologyAttributeFlows attributeFlows) {
        ValidationUtils.checkNull(attributeFlows);
        this.start = attributeFlows.getStart().toString();
        this.end = attributeFlows.getEnd().toString();
        this.application = attributeFlows.getAttribute();
        this.flows = attributeFlows.getFlowSegments();
        this.endpoints = attributeFlows.getEndpoints();
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    public TopologyFlowAttribute getApplication() {
        return application;
    }

    public void setApplication(TopologyFlowAttribute application) {
        this.application = application;
    }

    public List<FlowSegment> getFlows() {
        return flows;
    }

    public void setFlows(List<FlowSegment> flows) {
        this.flows = flows;
    }

    public List<TopologyFlowEndpointModel> getEndpoints() {
        return endpoints;
    }

    public void setEndpoints(List<TopologyFlowEndpointModel> endpoints) {
        this.endpoints = endpoints;
    }
}
