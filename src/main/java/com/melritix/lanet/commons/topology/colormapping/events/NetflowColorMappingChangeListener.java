/*
 * Listener callback that receives a NetflowColorMappingChangeEvent carrying the new Netflow color
 * mappings.
 */
package com.melritix.lanet.commons.topology.colormapping.events;

import java.util.EventListener;

public interface NetflowColorMappingChangeListener extends EventListener {

    void netflowColorMappingChanged(NetflowColorMappingChangeEvent event);
}
