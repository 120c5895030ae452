/*
 * Supplies the shared default ExporterPacketErrorHandler, which tags each message with the
 * exporter and forwards it to the default PacketErrorHandler.
 */
package com.melritix.lanet.server.core.tech.flow.collector;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.server.core.tech.flow.data.PacketErrorHandler;

class DefaultExporterPacketErrorHandler {

    public static final ExporterPacketErrorHandler INSTANCE = (bandPath, message, exception) ->
            PacketErrorHandler.getDefault().handleError(
                    String.format("[DefaultExporterPacketErrorHandler] [%s] %s", formatExporterId(bandPath.getBand()), message),
                    exception);

    /**
     * Prefers the device serial string. If the conversion throws, it falls back to the exporter
     * id's own toString.
     */
    private static String formatExporterId(ExporterId exporterId) {
        ValidationUtils.checkNull(exporterId);
        try {
            return exporterId.toDeviceSerial().getSerialString();
        } catch (Exception e) {
            return exporterId.toString();
        }
    }

}
