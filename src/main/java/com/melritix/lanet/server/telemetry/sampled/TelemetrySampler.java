package com.melritix.lanet.server.telemetry.sampled;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.customapp.CustomApplicationsManager;
import com.melritix.lanet.commons.core.user.OobReplicableUserAccountManager;
import com.melritix.lanet.server.core.license.ServerLicensePropertiesService;
import com.melritix.lanet.server.core.reporting.ReportExecutionManager;
import com.melritix.lanet.server.core.schedulereports.SavedReportsManager;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.services.ReplicateSdfConfigManager;
import com.melritix.lanet.server.core.services.ReplicateUserDefinedEntityProperties;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreManager;
import com.melritix.lanet.server.node.OobReplicableNodeManager;
import com.melritix.lanet.server.rest.reports.ReportFactory;
import com.melritix.lanet.server.telemetry.TelemetryEvent;
import com.melritix.lanet.server.telemetry.TelemetryStreamer;
import com.melritix.lanet.server.telemetry.asyncsampled.ApplicationPerformanceByAlertSample;
import com.melritix.lanet.server.telemetry.asyncsampled.AsyncSampled;
import com.melritix.lanet.server.telemetry.asyncsampled.FlowRatesAsyncSample;
import com.melritix.lanet.server.telemetry.asyncsampled.taskmanager.ManagedAsyncSampled;
import com.melritix.lanet.server.telemetry.asyncsampled.taskmanager.TelemetrySampleTaskManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Owns all telemetry sampling classes and centralizes dispatching of sampled telemetry events.
 */
public class TelemetrySampler implements TelemetryStreamer {

    /**
     * Copy-on-write lets listeners be added or removed while dispatch is iterating; each forEach
     * works on a snapshot. The async samplers receive this live list, not a copy.
     */
    private final List<StreamListener> streamListeners      = new CopyOnWriteArrayList<>();
    /**
     * These sampler lists are filled only in the constructor and are only read afterwards.
     */
    private List<Sampled>      sampledTelemetry             = new ArrayList<>();
    private List<AsyncSampled> asyncSampledTelemetry        = new ArrayList<>();
    private List<ManagedAsyncSampled> managedAsyncSampledTelemetry = new ArrayList<>();

    /**
     * One task manager is shared by every managed async sample, across all calls to
     * writeSampledTelemetryEvents.
     */
    private TelemetrySampleTaskManager sampleTaskManager    = new TelemetrySampleTaskManager();

    /**
     * Constructor that initializes all sampling classes. Synchronously generated sampled events are added in the order
     * defined in this constructor. Asynchronously generated sampled events are indeterminate in their ordering.
     *
     * @param sdfConfigManager              Used for device data.
     * @param userDefinedEntityProperties   Used for device and site data.
     * @param serverLicensePropertiesService Used for license data.
     * @param oobReplicableUserAccountManager Used for user data.
     * @param savedReportsManager           Used to injest scheduled report data.
     * @param reportFactory                 The factory class for generating report information.
     * @param customApplicationsManager     The manager class for Custom Application data.
     * @param reportExecutionManager        The manager class for executing reports.
     * @param remoteServerServices          The facade for server services.
     * @param oobReplicableNodeManager      Used for node data.
     * @param alertStoreManager             Used for alert data.
     */
    public TelemetrySampler(ReplicateSdfConfigManager sdfConfigManager,
            ReplicateUserDefinedEntityProperties userDefinedEntityProperties,
            ServerLicensePropertiesService serverLicensePropertiesService,
            OobReplicableUserAccountManager oobReplicableUserAccountManager, SavedReportsManager savedReportsManager,
            ReportFactory reportFactory, CustomApplicationsManager customApplicationsManager,
            ReportExecutionManager reportExecutionManager, RemoteServerServices remoteServerServices,
            OobReplicableNodeManager oobReplicableNodeManager, AlertStoreManager alertStoreManager) {

        // All eleven dependencies are checked before any sampler is built.
        ValidationUtils.checkNull(sdfConfigManager);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(serverLicensePropertiesService);
        ValidationUtils.checkNull(oobReplicableUserAccountManager);
        ValidationUtils.checkNull(savedReportsManager);
        ValidationUtils.checkNull(reportFactory);
        ValidationUtils.checkNull(oobReplicableNodeManager);
        ValidationUtils.checkNull(customApplicationsManager);
        ValidationUtils.checkNull(alertStoreManager);
        ValidationUtils.checkNull(reportExecutionManager);
        ValidationUtils.checkNull(remoteServerServices);

        // The order of these add calls is the order in which the synchronous events reach
        // listeners.
        sampledTelemetry.add(
                new DevicesSample(sdfConfigManager, userDefinedEntityProperties, serverLicensePropertiesService));
        sampledTelemetry.add(new UsersSample(oobReplicableUserAccountManager));
        sampledTelemetry.add(new SitesSample(userDefinedEntityProperties));
        sampledTelemetry.add(new ReportsSample(savedReportsManager, reportFactory));
        sampledTelemetry.add(new LicenseInfoSample(serverLicensePropertiesService));
        sampledTelemetry.add(new DeploymentSample());
        sampledTelemetry.add(new NodesSample(oobReplicableNodeManager));
        sampledTelemetry.add(new NodesStorageSample(oobReplicableNodeManager, remoteServerServices.getDataManagement()));
        // Async samplers deliver their own events to the listeners, so they are kept apart from
        // the dispatch path.
        asyncSampledTelemetry.add(new CustomApplicationsSample(customApplicationsManager));
        asyncSampledTelemetry.add(new FlowRatesAsyncSample(reportExecutionManager, oobReplicableUserAccountManager));
        managedAsyncSampledTelemetry.add(new ApplicationPerformanceByAlertSample(alertStoreManager));
    }

    /**
     * Collects all sampled telemetry events and dispatches the data to registered listeners.
     */
    public void writeSampledTelemetryEvents() {
        // Async and managed async samples are started before the synchronous pass. Their events
        // arrive whenever they finish, in no fixed order.
        asyncSampledTelemetry.forEach(asyncSampled -> asyncSampled.takeSampleAsync(streamListeners));
        managedAsyncSampledTelemetry.forEach(managedAsyncSampled ->
                managedAsyncSampled.takeManagedAsyncSample(streamListeners, sampleTaskManager));
        // The sequential stream handles one element at a time, so each event is dispatched before
        // the next sample is taken. An exception from one sample stops the remaining ones.
        sampledTelemetry.stream().map(Sampled::takeSample).forEach(this::dispatch);
    }

    /**
     * Sends the specified TelemetryEvent to all listeners.
     *
     * @param telemetryEvent The event to be dispatched.
     */
    private void dispatch(TelemetryEvent<?> telemetryEvent) {
        // Every listener receives the same event instance.
        streamListeners.forEach(listener -> listener.addEvent(telemetryEvent));
    }

    /**
     * Adds a StreamListener to the list of TelemetryStreamer listeners.
     *
     * @param loggingStreamListener The listener to add.
     */
    @Override
    public void addListener(StreamListener loggingStreamListener) {
        // The list allows duplicates, so a listener added twice receives each synchronously
        // dispatched event twice.
        ValidationUtils.checkNull(loggingStreamListener);
        streamListeners.add(loggingStreamListener);
    }

    /**
     * Removes a StreamListener from the list of TelemetryStreamer listeners.
     *
     * @param loggingStreamListener The listener to remove.
     */
    @Override
    public void removeListener(StreamListener loggingStreamListener) {
        // Removes only the first matching occurrence of the listener.
        ValidationUtils.checkNull(loggingStreamListener);
        streamListeners.remove(loggingStreamListener);
    }
}
