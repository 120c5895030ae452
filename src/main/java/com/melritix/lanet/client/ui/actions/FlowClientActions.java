/*
 * Concrete client-actions class; its setClientServices override only delegates, so it behaves
 * exactly like the shared base wiring.
 */
package com.melritix.lanet.client.ui.actions;

import com.melritix.lanet.client.core.service.ClientServices;

public class FlowClientActions extends AbstractClientActions {

    @Override
    public void setClientServices(ClientServices services) {
        super.setClientServices(services);
    }

}
