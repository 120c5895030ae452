/*
 * Single-method interface whose implementations re-run a query for a grab-cache page request and
 * return its CommandResult.
 */
package com.melritix.lanet.common.core.netflow.command;

import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.remote.netflow.request.report.NFTopAnalysisGrabCachePageRequest;

public interface NFTopAnalysisPagingQuery {
	public CommandResult executeReQuery(NFTopAnalysisGrabCachePageRequest grabRequest);

}
