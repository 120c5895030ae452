/*
 * Bundles a request's parameters (request time, node ids, result keys) with an id-to-name mapping
 * list and one result-set object per node. It is built either in one step through the validating
 * constructor, or empty and then filled through addParameters and addResultSets. Parameters is a
 * non-static inner class, so each instance belongs to an enclosing resource. addParameters creates
 * that instance on demand and afterwards only overwrites its fields.
 */
package com.melritix.lanet.server.rest.resources;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

public class SystemStatisticsResultsResource {
    private Parameters parameters;
    private List<InfoElementIdNameMapping> infoElementIdNameMapping;
    private List<NodeStatisticsResultSets> results;

    /**
     * Parameters must be non-null here. A null mapping list becomes an empty immutable list. The
     * result list is held as a mutable copy, empty when null.
     */
    public SystemStatisticsResultsResource(Parameters parameters, List<InfoElementIdNameMapping> idNameMappings, List<NodeStatisticsResultSets> results) {
        ValidationUtils.checkNull(parameters);
        this.parameters = parameters;
        this.infoElementIdNameMapping = idNameMappings == null ? CollectionUtils.emptyImmutableList() : CollectionUtils.toImmutableList(idNameMappings);
        this.results = results == null ? new ArrayList<>() : new ArrayList<>(results);
    }

    /**
     * Leaves parameters null, so getParameters returns null until addParameters runs; the mapping
     * list here is a mutable ArrayList.
     */
    public SystemStatisticsResultsResource() {
        this.results = new ArrayList<>();
        this.infoElementIdNameMapping = new ArrayList<>();
    }

    public List<InfoElementIdNameMapping> getIdNameMappings() {
        return this.infoElementIdNameMapping;
    }

    public void setIdNameMappings(List<InfoElementIdNameMapping> idNameMappings) {
        this.infoElementIdNameMapping = idNameMappings;
    }

    public Parameters getParameters() {
        return parameters;
    }

    public List<NodeStatisticsResultSets> getResults() {
        return results;
    }

    /**
     * Creates the list on first use if it is null, then appends; a null argument is appended as an
     * element.
     */
    public void addResultSets(NodeStatisticsResultSets result) {
        if(this.results == null) {
            this.results = new ArrayList<>();
        }
        this.results.add(result);
    }

    /**
     * The first call creates Parameters, and each later call overwrites all three fields of that
     * same object, so calling with time A and then time B leaves only B.
     */
    public void addParameters(String requestTime, List<String> nodeIds, List<String> resultKeys) {
        if(this.parameters == null) {
         this.parameters = new  Parameters();
        }
        this.parameters.setData(requestTime, nodeIds, resultKeys);
    }

    /**
     * As an inner class it needs an enclosing instance when created from outside this resource, as
     * in resource.new Parameters(...).
     */
    public class Parameters {
        String requestTime;
        List<String> nodeIds;
        List<String> resultKeys;

        /**
         * Keeps the given lists as references, without copying them.
         */
        public Parameters(String requestTime, List<String> id, List<String> resultKeys) {
            this.requestTime = requestTime;
            this.nodeIds = id;
            this.resultKeys = resultKeys;
        }

        /**
         * requestTime stays null and both lists start empty.
         */
        public Parameters() {
            this.nodeIds = CollectionUtils.emptyImmutableList();
            this.resultKeys = CollectionUtils.emptyImmutableList();
        }

        public String getRequestTime() {
            return requestTime;
        }

        public void setRequestTime(String requestTime) {
            this.requestTime = requestTime;
        }

        public List<String> getNodeIds() {
            return nodeIds;
        }

        public void setNodeIds(List<String> nodeIds) {
            this.nodeIds = nodeIds;
        }

        public List<String> getResultKeys() {
            return resultKeys;
        }

        public void setResultKeys(List<String> resultKeys) {
            this.resultKeys = resultKeys;
        }

        public void setData(String requestTime, List<String> nodeIds, List<String> resultKeys) {
            setRequestTime(requestTime);
            setNodeIds(nodeIds);
            setResultKeys(resultKeys);
        }
    }

}
