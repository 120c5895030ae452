/*
 * Opens the QoS debugger for an advisory's debugger result. handlePayload creates a modal dialog
 * owned by the advisory manager's advisory dialog and fills it with the result's device info,
 * hierarchy model, config model and ports. Because the dialog is modal, setVisible returns only
 * after the dialog closes.
 */
package com.melritix.lanet.client.ui.advisory;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.qosdebugger.QosDebuggerDialog;
import com.melritix.lanet.commons.core.qosdebugger.QosDebuggerResultDto;

public class AdvisoryDetailsQosDebuggerPayloadHandler {

    private final ClientServices clientServices;

    public AdvisoryDetailsQosDebuggerPayloadHandler(ClientServices clientServices) {
        ValidationUtils.checkNull(clientServices);
        this.clientServices = clientServices;
    }

    public void handlePayload(QosDebuggerResultDto qosDebuggerResultDto) {
        QosDebuggerDialog qosDebugDialog = new QosDebuggerDialog(clientServices.getAdvisoryManager().getAdvisoryDialog(),
                true,
                qosDebuggerResultDto.getDeviceInfo(),
                qosDebuggerResultDto.getHierarchyModel(),
                qosDebuggerResultDto.getConfigModel(),
                qosDebuggerResultDto.getPorts());
        qosDebugDialog.setVisible(true);
    }

}
