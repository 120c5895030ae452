/*
 * Contract for holding the current maintenance-mode definition, replacing it outright or through a
 * function, clearing it, and telling registered listeners about changes.
 */
package com.melritix.lanet.server.core.maintenancemode;

import java.util.function.Function;

public interface MaintenanceModeManager
{

    MaintenanceModeDefinition getCurrentMaintenanceModeDefinition();

    void setMaintenanceMode(MaintenanceModeDefinition maintenanceModeDefinition);

    void applyMaintenanceModeDefinitionChange(Function<MaintenanceModeDefinition, MaintenanceModeDefinition> definitionChangeFunction);

    void clearMaintenanceMode();

    void addMaintenanceModeChangeListener(MaintenanceModeChangeListener maintenanceModeChangeListener);

    void removeMaintenanceModeChangeListener(MaintenanceModeChangeListener maintenanceModeChangeListener);

    void shutdown();

    /**
     * Receives either the newly active definition or a notice that maintenance mode was cleared.
     */
    interface MaintenanceModeChangeListener
    {

        void onNewMaintenanceModeSet(MaintenanceModeDefinition maintenanceModeDefinition);

        void onMaintenanceModeCleared();
    }
}
