/*
 * Task that does nothing: it returns null as its result, ignores cancellation and reports a fixed
 * description string.
 */
package com.melritix.lanet.server.core.reporting;

import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;

public class ReportExecutionEmptyTask<S extends ReportExecutionSpec<T>, T> implements ReportExecutionTask<S, T> {

    @Override
    public T call(LiveActionUser liveActionUser, S reportExecutionSpec) throws Exception {
        return null;
    }

    @Override
    public void cancel() {
        // no-op
    }

    @Override
    public String getReportInfo() {
        return "EMPTY REPORT EXECUTION TASK";
    }
}
