/*
 * Declares triggering report scheduling and fetching report resources as zip bytes.
 */
package com.melritix.lanet.remote.service;

import java.io.IOException;

public interface ReportScheduleService {

    void schedule();

    byte[] getReportResourcesZip() throws IOException;

}
