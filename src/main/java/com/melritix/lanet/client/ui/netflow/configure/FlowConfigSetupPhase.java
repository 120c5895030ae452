/*
 * Lists the two steps of flow configuration setup, each carrying its instruction text indented by
 * four leading spaces.
 */
package com.melritix.lanet.client.ui.netflow.configure;

public enum FlowConfigSetupPhase {

    DEVICE_SELECTION_MODE("Select devices to configure flow"),
    CONFIGURE_DEVICES_MODE("Configure the type of flow you wish to receive from the interfaces");

    private final String instructions;

    private FlowConfigSetupPhase(String instructions) {
        this.instructions = "    " + instructions;
    }

    public String getInstructions() {
        return this.instructions;
    }
}
