/*
 * Callback form of ReportScheduleService. The zip's byte array is delivered to an AsyncCallback
 * instead of returned.
 */
package com.melritix.lanet.remote.service;

import com.melritix.commons.concurrent.AsyncCallback;

import java.io.IOException;

public interface ReportScheduleServiceAsync {

    void schedule(AsyncCallback<Void> async);

    void getReportResourcesZip(AsyncCallback<byte[]> async) throws IOException;
}
