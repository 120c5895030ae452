/*
 * Maps each report specification class to a supplier that builds a fresh task for it, so callers
 * get a task from a spec class without the spec knowing about task types. The static makers fill a
 * map through safeAdd and hand it to the private constructor, which copies it. makeFactory wires
 * flow, QoS, QoS query engine, REST report and topology tasks, while makeTestFactory wires only
 * flow and REST report tasks. registerTask and registerFactory can add entries later, and makeNew
 * reads a supplier under the same instance lock, then calls it outside the lock. A spec class with
 * no entry yields an empty task, not null.
 */
package com.melritix.lanet.server.core.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.remote.service.QosReportService;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.server.core.reporting.flow.ReportExecutionFlowProcessingTask;
import com.melritix.lanet.server.core.reporting.flow.ReportExecutionFlowSpec;
import com.melritix.lanet.server.core.reporting.qos.ReportExecutionQosProcessingTask;
import com.melritix.lanet.server.core.reporting.qos.ReportExecutionQosQueryEngineBurstableRateProcessingTask;
import com.melritix.lanet.server.core.reporting.qos.ReportExecutionQosQueryEngineBurstableRateSpec;
import com.melritix.lanet.server.core.reporting.qos.ReportExecutionQosQueryEngineReportDataProcessingTask;
import com.melritix.lanet.server.core.reporting.qos.ReportExecutionQosQueryEngineReportDataSpec;
import com.melritix.lanet.server.core.reporting.qos.ReportExecutionQosQueryEngineReportDeviceDataProcessingTask;
import com.melritix.lanet.server.core.reporting.qos.ReportExecutionQosQueryEngineReportDeviceDataSpec;
import com.melritix.lanet.server.core.reporting.qos.ReportExecutionQosSpec;
import com.melritix.lanet.server.core.reporting.rest.ReportExecutionRestReportTask;
import com.melritix.lanet.server.core.topology.webui.TopologyExecutionSpec;
import com.melritix.lanet.server.core.topology.webui.TopologyExecutionTask;
import com.melritix.lanet.server.rest.reports.RestReportExecutionSpec;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * This factory allows to create new task from specs, preventing the specs from depending on tasks.
 * It is also responsible to instantiate all known tasks.
 */
public class ReportExecutionTaskFactory {

    /**
     * Keyed by the exact spec Class: lookup uses Class equality, so a subclass of a registered
     * spec finds no supplier. After construction, reads and writes here hold this instance's lock.
     */
    private final Map<Class<? extends ReportExecutionSpec<?>>, Supplier<? extends ReportExecutionTask<?, ?>>> reportExecutionTaskMap = new HashMap<>();

    /**
     * putAll copies the entries, so later changes to the caller's map do not reach this factory.
     */
    private ReportExecutionTaskFactory(Map<Class<? extends ReportExecutionSpec<?>>, Supplier<? extends ReportExecutionTask<?, ?>>> injectedReportExecutionTaskMap) {
        ValidationUtils.checkNull(injectedReportExecutionTaskMap);
        reportExecutionTaskMap.putAll(injectedReportExecutionTaskMap);
    }

    /**
     * Starts with no suppliers, so makeNew returns an empty task for every class until tasks are
     * registered.
     */
    public static ReportExecutionTaskFactory makeEmptyFactory() {
        return new ReportExecutionTaskFactory(Collections.emptyMap());
    }

    /**
     * Registers only the flow task, built with the given NF service, and the REST report task.
     * Each lambda constructs on every get, so each makeNew call yields a new task instance.
     */
    public static ReportExecutionTaskFactory makeTestFactory(NFService nfService) {
        ValidationUtils.checkNull(nfService);
        Map<Class<? extends ReportExecutionSpec<?>>, Supplier<? extends ReportExecutionTask<?, ?>>> reportExecutionTaskMap = new HashMap<>();

        safeAdd(reportExecutionTaskMap, ReportExecutionFlowSpec.class, () -> new ReportExecutionFlowProcessingTask(nfService));
        safeAdd(reportExecutionTaskMap, RestReportExecutionSpec.class, ReportExecutionRestReportTask::new);

        return new ReportExecutionTaskFactory(reportExecutionTaskMap);
    }

    /**
     * Registers seven spec-to-task pairs. The three query engine tasks share the one
     * QosQueryEngine, but each makeNew call still builds a new task object. Listing a spec class
     * twice here would throw from safeAdd while the map is being built.
     */
    public static ReportExecutionTaskFactory makeFactory(NFService nfService, QosReportService qosReportService, QosQueryEngine qosQueryEngine) {
        ValidationUtils.checkNull(nfService);
        ValidationUtils.checkNull(qosReportService);
        ValidationUtils.checkNull(qosQueryEngine);

        Map<Class<? extends ReportExecutionSpec<?>>, Supplier<? extends ReportExecutionTask<?, ?>>> reportExecutionTaskMap = new HashMap<>();

        safeAdd(reportExecutionTaskMap, ReportExecutionFlowSpec.class, () -> new ReportExecutionFlowProcessingTask(nfService));
        safeAdd(reportExecutionTaskMap, ReportExecutionQosSpec.class, () -> new ReportExecutionQosProcessingTask(qosReportService));

        safeAdd(reportExecutionTaskMap, ReportExecutionQosQueryEngineReportDataSpec.class, () -> new ReportExecutionQosQueryEngineReportDataProcessingTask(qosQueryEngine));
        safeAdd(reportExecutionTaskMap, ReportExecutionQosQueryEngineReportDeviceDataSpec.class, () -> new ReportExecutionQosQueryEngineReportDeviceDataProcessingTask(qosQueryEngine));
        safeAdd(reportExecutionTaskMap, ReportExecutionQosQueryEngineBurstableRateSpec.class, () -> new ReportExecutionQosQueryEngineBurstableRateProcessingTask(qosQueryEngine));

        safeAdd(reportExecutionTaskMap, RestReportExecutionSpec.class, ReportExecutionRestReportTask::new);

        safeAdd(reportExecutionTaskMap, TopologyExecutionSpec.class, TopologyExecutionTask::new);

        return new ReportExecutionTaskFactory(reportExecutionTaskMap);
    }

    /**
     * The generic bounds tie the spec's result type R to the task's result type, so a spec can
     * only be paired with a task whose spec and result types match. The unchecked cast in makeNew
     * relies on this.
     */
    private static <R, S extends ReportExecutionSpec<R>> void safeAdd(Map<Class<? extends ReportExecutionSpec<?>>, Supplier<? extends ReportExecutionTask<?, ?>>> map, Class<S> specClass, Supplier<ReportExecutionTask<S, R>> task) {
        ValidationUtils.checkNull(map);
        ValidationUtils.checkNull(specClass);
        ValidationUtils.checkNull(task);
        // When the key is taken, putIfAbsent leaves the map unchanged and returns the earlier
        // supplier. A second registration for the same spec class therefore fails with
        // IllegalArgumentException instead of replacing the first.
        Supplier<? extends ReportExecutionTask<?, ?>> existingTaskSupplier = map.putIfAbsent(specClass, task);
        if (existingTaskSupplier != null) {
            throw new IllegalArgumentException("A task supplier already exists for specification " + specClass.getName());
        }
    }

    /**
     * Synchronized so that concurrent registrations and makeNew lookups see a consistent HashMap.
     * A spec class already present raises IllegalArgumentException through safeAdd.
     */
    public synchronized <R, S extends ReportExecutionSpec<R>> void registerTask(Class<S> specClass, Supplier<ReportExecutionTask<S, R>> taskSupplier) {
        ValidationUtils.checkNull(specClass);
        ValidationUtils.checkNull(taskSupplier);
        safeAdd(reportExecutionTaskMap, specClass, taskSupplier);
    }

    public synchronized void registerFactory(ReportExecutionTaskFactory taskFactory) {
        ValidationUtils.checkNull(taskFactory);
        // Unlike registerTask, putAll has no duplicate check: entries here for the same spec class
        // are overwritten by those of the given factory.
        reportExecutionTaskMap.putAll(taskFactory.reportExecutionTaskMap);
    }

    /**
     * Builds a new task from the supplier registered for exactly this class. When none is
     * registered, it returns a new ReportExecutionEmptyTask instead of null; for example,
     * ReportExecutionQosSpec gets one from a test factory.
     */
    @SuppressWarnings("unchecked")
    public <S extends ReportExecutionSpec<T>, T> ReportExecutionTask<S, T> makeNew(Class<S> classType) {
        ValidationUtils.checkNull(classType);
        Supplier<? extends ReportExecutionTask<?, ?>> taskSupplier;
        // Only the map read is locked. The supplier's get runs outside the lock, so slow task
        // construction does not block registrations or other lookups.
        synchronized (this) {
            taskSupplier = reportExecutionTaskMap.get(classType);
        }
        if (taskSupplier != null) {
            // The cast is not checked at runtime for the generic types; it holds because entries
            // enter maps only through safeAdd's matching bounds or copies of such maps.
            return (ReportExecutionTask<S, T>) taskSupplier.get();
        }
        return new ReportExecutionEmptyTask<>();
    }

}
