/*
 * Callback form of the report service's three calls: each returns void and hands its result to an
 * AsyncCallback.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.concurrent.AsyncCallback;

public interface LanReportServiceAsync {
    void queryLanData(LanReportRequest requestedLanInfo, AsyncCallback<ILanReportEvent> callback);

    void generateId(AsyncCallback<String> callback);

    void stopQuery(String eventId, AsyncCallback<Void> callback);
}
