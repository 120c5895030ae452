/*
 * Keeps the radial layout's stored positions in step with the configuration by listening for GNO
 * removals. Both single and bulk removal events pass each removed id to the layout's cleanUp.
 * Other event types are ignored.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.GenericNetworkObjectBulkEvent;
import com.melritix.lanet.commons.core.configmanager.GenericNetworkObjectConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;

public class GnoLayoutConfigListener extends SdfConfigAdapter {

    private final GnoRadialLayout layout;

    public GnoLayoutConfigListener(GnoRadialLayout layout) {
        ValidationUtils.checkNull(layout);
        this.layout = layout;
    }

    @Override
    public void genericNetworkObjectConfigEvent(GenericNetworkObjectConfigEvent event) {
        // cleanup layout info on GNO removal
        if (event.getType() == GenericNetworkObjectConfigEvent.Type.GENERIC_NETWORK_OBJECT_REMOVED) {
            // Without this, the layout would keep position data for ids that no longer exist in
            // the configuration.
            layout.cleanUp(event.getId());
        }
    }

    @Override
    public void genericNetworkObjectConfigBulkEvent(GenericNetworkObjectBulkEvent event) {
        // Bulk events carry whole objects rather than a single id, so each object's id is taken
        // before cleanUp is called.
        if (event.getType() == GenericNetworkObjectConfigEvent.Type.GENERIC_NETWORK_OBJECT_REMOVED) {
            for (GenericNetworkObject gno : event.getGnos()) {
                layout.cleanUp(gno.getId());
            }
        }
    }
}
