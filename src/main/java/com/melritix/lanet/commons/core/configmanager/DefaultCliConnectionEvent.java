package com.melritix.lanet.commons.core.configmanager;

import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.node.NodeId;

/**
 * The default CLI connection settings of a node changed; the settings are the new ones.
 */
public class DefaultCliConnectionEvent extends NodeConfigEvent {
    private final CliConnectionSettings cliConnectionSettings;

    public DefaultCliConnectionEvent(Object source, NodeId nodeId, CliConnectionSettings cliConnectionSettings) {
        super(source, nodeId);
        this.cliConnectionSettings = cliConnectionSettings;
    }

    public CliConnectionSettings getCliConnectionSettings() {
        return cliConnectionSettings;
    }
}
