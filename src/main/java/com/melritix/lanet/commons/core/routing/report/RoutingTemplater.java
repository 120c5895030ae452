/*
 * Contract for a routing report templater: fetch with build() or feed a result to build(result),
 * then read the headers and the accumulated rows.
 */
package com.melritix.lanet.commons.core.routing.report;

import com.melritix.lanet.commons.remote.dto.routing.historical.RoutingHistoricalDto;

import java.util.List;

public interface RoutingTemplater {

    public RoutingReport getReport();

    public RoutingHistoricalDto build();

    public void build(RoutingHistoricalDto result);

    public List<String> getHeaders();

    public List<String> getServerHeaders();

    public List<List<String>> getRows();

}
