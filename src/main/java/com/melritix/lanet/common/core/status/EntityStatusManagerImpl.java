/*
 * Computes status results for sites, devices and interfaces by dispatching each query to a task
 * built for the requested entity type. The constructor registers one task supplier per type in a
 * private TaskFactory. Each query creates a fresh task from its supplier and narrows the requested
 * device serials to those the SDF config manager knows. It also gathers the enabled alert
 * identifier types from the node alerting configuration, then times the task's own query. No
 * per-query state is kept between calls.
 */
package com.melritix.lanet.common.core.status;

import com.melritix.commons.monitor.DebuggingTimer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.status.entities.StatusEntityId;
import com.melritix.lanet.common.core.status.tasks.DeviceStatusEntityIndicatorGenerationTask;
import com.melritix.lanet.common.core.status.tasks.InterfaceStatusEntityIndicatorGenerationTask;
import com.melritix.lanet.common.core.status.tasks.SiteStatusEntityIndicatorGenerationTask;
import com.melritix.lanet.common.core.status.tasks.StatusEntityIndicatorTask;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.qos.comparison.TimeRange;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;
import com.melritix.lanet.server.core.alerts2.NodeAlertingRegistrationManager;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.persistence.NodeAlertingConfiguration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EntityStatusManagerImpl
    implements EntityStatusManager
{
    private static final Logger LOGGER = LogManager.getLogger();

    private final SdfConfigManager sdfConfigManager;
    private final NodeAlertingRegistrationManager nodeAlertingRegistrationManager;
    /**
     * Maps each entity type to a supplier of a new task; it is filled only in the constructor and
     * only read afterwards.
     */
    private final TaskFactory taskRegistry;

    public EntityStatusManagerImpl(
            final NodeAlertingRegistrationManager nodeAlertingRegistrationManager,
            UserDefinedEntityProperties userDefinedEntityProperties,
            SdfConfigManager sdfConfigManager,
            SitesManager sitesManager,
            StatusAlertStore statusAlertStore,
            HierarchyMonitorModel hierarchyMonitorModel)
    {
        // The suppliers registered below capture these arguments and use them only when a query
        // creates a task, so checking them here surfaces a missing dependency at construction
        // instead.
        ValidationUtils.checkNull(nodeAlertingRegistrationManager);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(sdfConfigManager);
        ValidationUtils.checkNull(sitesManager);
        ValidationUtils.checkNull(statusAlertStore);

        this.nodeAlertingRegistrationManager = nodeAlertingRegistrationManager;
        this.sdfConfigManager = sdfConfigManager;
        // Registration order does not matter, because suppliers are stored by entity type.
        this.taskRegistry = new TaskFactory();

        /**
         * Register the site spec
         */
        this.taskRegistry.registerTask(StatusEntityType.SITE,
                () -> new SiteStatusEntityIndicatorGenerationTask(statusAlertStore, userDefinedEntityProperties, sitesManager, hierarchyMonitorModel));
        /**
         * Register the device spec
         */
        this.taskRegistry.registerTask(StatusEntityType.DEVICE,
                () -> new DeviceStatusEntityIndicatorGenerationTask(statusAlertStore, hierarchyMonitorModel));
        /**
         * Register the interface spec
         */
        this.taskRegistry.registerTask(StatusEntityType.INTERFACE,
                () -> new InterfaceStatusEntityIndicatorGenerationTask(sdfConfigManager, statusAlertStore, hierarchyMonitorModel));
    }

    @Override
    public <T extends StatusEntityId<?>> MultipleEntityStatusResults<T> query(StatusEntityType<T> statusEntityType, Set<DeviceSerial> deviceSerials,
                                                                             TimeRange timeRange) throws IllegalArgumentException
    {
        ValidationUtils.checkNull(statusEntityType);
        ValidationUtils.checkNull(deviceSerials);
        ValidationUtils.checkNull(timeRange);

        // createTask already throws IllegalArgumentException for an unregistered type; the null
        // check below covers a supplier that returns null.
        StatusEntityIndicatorTask<T> task = taskRegistry.createTask(statusEntityType);
        if (task == null)
        {
            throw new IllegalArgumentException("Unable to support query for " + statusEntityType);
        }

        // Works on a copy because retainAll mutates its receiver, which leaves both the caller's
        // set and the config manager's collection untouched. Example: known serials {A,B,C} and
        // requested {B,C,D} give {B,C}. With no overlap, the task receives an empty set.
        Set<DeviceSerial> nodeDeviceSerials = new HashSet<>(sdfConfigManager.getDeviceSerials());
        nodeDeviceSerials.retainAll(deviceSerials);

        NodeAlertingConfiguration nodeAlertingConfiguration = this.nodeAlertingRegistrationManager.getNodeAlertingConfiguration();
        // Only identifiers marked enabled are passed on, and the Set collapses duplicate alert
        // types.
        Set<AlertIdentifierType> enabledAlertTypes = nodeAlertingConfiguration.getIdentifiers().stream()
                .filter(AlertIdentifierConfig::isEnabled)
                .map(AlertIdentifierConfig::getAlertIdentifierType)
                .collect(Collectors.toSet());

        // The timer starts after validation and setup, so the logged time covers only the task's
        // own query.
        DebuggingTimer nodeTimer = new DebuggingTimer();
        nodeTimer.start();
        try {
            return task.query(enabledAlertTypes, nodeDeviceSerials, timeRange);
        } finally {
            nodeTimer.stop();
            // The suppliers defer building the message until info logging is enabled, and because
            // this runs in finally, the timing is logged even when the task throws.
            LOGGER.info("Node status request for {} for {} took {}", () -> statusEntityType, () -> timeRange, nodeTimer::getFormattedTime);

        }
    }

    @Override
    public void close() {

    }

    private static class TaskFactory
    {
        /**
         * The wildcard types drop the link between a key and its supplier's task type. Only
         * registerTask's signature keeps them matched, which is what lets the cast in createTask
         * hold.
         */
        private final Map<StatusEntityType<?>, Supplier<? extends StatusEntityIndicatorTask<?>>> taskCreator;

        public TaskFactory()
        {
            this.taskCreator = new HashMap<>();
        }

        /**
         * Registering the same type again replaces the earlier supplier.
         */
        public <T extends StatusEntityId<?>> void registerTask(StatusEntityType<T> statusEntityType, Supplier<StatusEntityIndicatorTask<T>> taskSupplier)
        {
            ValidationUtils.checkNull(statusEntityType);
            ValidationUtils.checkNull(taskSupplier);

            this.taskCreator.put(statusEntityType, taskSupplier);
        }

        public <T extends StatusEntityId<?>> StatusEntityIndicatorTask<T> createTask(StatusEntityType<T> statusEntityType)
                throws IllegalArgumentException
        {
            ValidationUtils.checkNull(statusEntityType);

            final Supplier<? extends StatusEntityIndicatorTask<?>> interfaceTaskSupplier = taskCreator.get(statusEntityType);
            if (interfaceTaskSupplier == null)
            {
                throw new IllegalArgumentException("No task creator could be found for type: " + statusEntityType);
            }
            // The supplier runs on every call, so each query gets a new task instance.
            return (StatusEntityIndicatorTask<T>)interfaceTaskSupplier.get();
        }
    }
}
