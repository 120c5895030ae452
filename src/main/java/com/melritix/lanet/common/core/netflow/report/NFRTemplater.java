/*
 * Declares a report builder contract: build() returns a CommandResult or build(result) takes one,
 * and the output is read as headers, rows or JSON.
 */
package com.melritix.lanet.common.core.netflow.report;

import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;

import java.util.List;

public interface NFRTemplater {
    NetFlowTimeSeriesReport getReport();

    CommandResult build();

    void build(CommandResult result);

    List<String> getHeaders();

    List<List<String>> getRows();

    String getTimeSeriesJson();

    String getAggregateJson();
}
