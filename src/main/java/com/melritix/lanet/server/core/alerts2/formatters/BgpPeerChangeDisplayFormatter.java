/*
 * Builds the description shown for a BGP peer connection change alert. It combines a fixed title,
 * a one-sentence summary naming the peer address, the device and the new connection state, and the
 * display fields produced by the shared mapper. The config manager is used only to turn the device
 * serial into a display name.
 */
package com.melritix.lanet.server.core.alerts2.formatters;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertInternalState;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.AlertDtoToDisplayFieldMapper;
import com.melritix.lanet.server.core.alerts2.identifiers.BgpPeerChangeEventGenerator;

import java.util.Collections;

public class BgpPeerChangeDisplayFormatter implements AlertDisplayFormatter<BgpPeerChangeEventGenerator.BgpPeerChangeEvent> {

    private static final String ALERT_TITLE = "BGP Peer Connection Change";
    private final SdfConfigManager sdfConfigManager;
    private final AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper;

    public BgpPeerChangeDisplayFormatter(SdfConfigManager sdfConfigManager,
                                         AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper) {
        ValidationUtils.checkNull(sdfConfigManager);
        ValidationUtils.checkNull(alertDtoToDisplayFieldMapper);
        this.sdfConfigManager = sdfConfigManager;
        this.alertDtoToDisplayFieldMapper = alertDtoToDisplayFieldMapper;
    }

    @Override
    public AlertDescription createAlertDescription(AlertDto<BgpPeerChangeEventGenerator.BgpPeerChangeEvent> alert) {
        ValidationUtils.checkNull(alert);
        // The two empty lists leave the source-field and link sections blank for this alert type.
        return new AlertDescription(ALERT_TITLE,
                                    generateSummary(alert),
                                    alertDtoToDisplayFieldMapper.getDisplayFieldsFromAlert(alert).freeze(),
                                    Collections.emptyList(),
                                    Collections.emptyList());
    }

    private String generateSummary(AlertDto<BgpPeerChangeEventGenerator.BgpPeerChangeEvent> alert) {
        ValidationUtils.checkNull(alert);
        final BgpPeerChangeEventGenerator.BgpPeerChangeEvent payload = alert.getOriginEvent().getPayload();
        // A missing current state renders as "N/A".
        final String currentState = payload.getCurrentConnectionState() != null ?
                                        payload.getCurrentConnectionState().toString() : "N/A";
        final String peerRemoteAddress = payload.getPeerRemoteAddress().format();
        final String deviceName = AlertDisplayUtils.getDeviceNameOrDeviceSerical(sdfConfigManager, payload.getDeviceSerial());
        AlertInternalState state = alert.getState();
        final String summary = "BGP peer " + peerRemoteAddress + " for " + deviceName + " has changed states to " + currentState + ".";
        // Only INACTIVE_USER_RESOLVED gets the "User updated alert where" prefix. In every other
        // state, peer P on device D moving to state S reads "BGP peer P for D has changed states
        // to S."
        return state == AlertInternalState.INACTIVE_USER_RESOLVED ? "User updated alert where " + summary : summary;
    }
}
