package com.melritix.lanet.server.core.tech.flow.collector;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.server.core.tech.flow.data.PacketErrorHandler;

import javax.annotation.Nullable;

/**
 * Object that handles errors encountered while processing flow packets, such as repetitive parsing exceptions from malformed packets.
 * Note: Implementations of this interface may be stateful.
 */
public interface ExporterPacketErrorHandler {

    static ExporterPacketErrorHandler getDefault() {
        return DefaultExporterPacketErrorHandler.INSTANCE;
    }

    /**
     * Overload for errors without an exception; passes null as the exception.
     */
    default void handleError(BandPath<String, ExporterId> bandPath, String errorMessage) {
        ValidationUtils.checkNull(bandPath);
        ValidationUtils.checkNull(errorMessage);

        handleError(bandPath, errorMessage, null);
    }

    void handleError(BandPath<String, ExporterId> bandPath, String errorMessage, @Nullable Exception exception);

    /**
     * Binds the band path, so code that only knows a message and an exception still reports
     * against this exporter.
     */
    default PacketErrorHandler getErrorHandler(BandPath<String, ExporterId> bandPath) {
        ValidationUtils.checkNull(bandPath);

        return (message, exception) -> handleError(bandPath, message, exception);
    }

}
