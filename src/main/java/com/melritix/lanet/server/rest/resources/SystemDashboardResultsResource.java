/*
 * Response body for a system dashboard query: the request Parameters plus a list of
 * SystemStatisticsResultSets. It is either built whole through the two-argument constructor, or
 * started empty and then filled by addParameters and addResultSets. addParameters creates the
 * Parameters object on first use.
 */
package com.melritix.lanet.server.rest.resources;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemDashboardResultsResource {

    private Parameters parameters;
    private List<SystemStatisticsResultSets> results;

    /**
     * parameters must be non-null here. results is copied into a new ArrayList, and null is
     * treated as empty.
     */
    public SystemDashboardResultsResource(Parameters parameters, List<SystemStatisticsResultSets> results) {
        ValidationUtils.checkNull(parameters);
        this.parameters=parameters;
        this.results = results == null ? new ArrayList<>() : new ArrayList<>(results);
    }

    /**
     * Leaves parameters null until addParameters is first called.
     */
    public SystemDashboardResultsResource() {
        results = new ArrayList<>();
    }

    public Parameters getParameters() {
        return parameters;
    }

    public List<SystemStatisticsResultSets> getResults() {
        return results;
    }

    public void addResultSets(SystemStatisticsResultSets result) {
        if (results == null) {
            results = new ArrayList<>();
        }
        results.add(result);
    }

    /**
     * Creates Parameters on the first call. Each call then overwrites all three fields, so only
     * the last call's values remain.
     */
    public void addParameters(String requestTime, List<String> nodeIds, HashMap<String, String> resultKeys) {
        if (parameters == null) {
            parameters = new Parameters();
        }
        parameters.setData(requestTime, nodeIds, resultKeys);
    }

    /**
     * An inner, non-static class, so each Parameters instance is tied to an enclosing
     * SystemDashboardResultsResource; the one created in addParameters belongs to this instance.
     */
    public class Parameters {

        String requestTime;
        List<String> nodeIds;
        Map<String, String> resultKeys;

        /**
         * Starts with empty immutable collections and a null requestTime until setData or the
         * setters replace them.
         */
        public Parameters() {
            nodeIds = CollectionUtils.emptyImmutableList();
            resultKeys = CollectionUtils.emptyImmutableMap();
        }

        public Parameters(String requestTime, List<String> id, HashMap<String, String> resultKeys) {
            this.requestTime = requestTime;
            this.nodeIds = id;
            this.resultKeys = resultKeys;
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

        public Map<String, String> getResultKeys() {
            return resultKeys;
        }

        public void setResultKeys(HashMap<String, String> resultKeys) {
            this.resultKeys = resultKeys;
        }

        public void setData(String requestTime, List<String> nodeIds, HashMap<String, String> resultKeys) {
            setRequestTime(requestTime);
            setNodeIds(nodeIds);
            setResultKeys(resultKeys);

        }
    }
}
