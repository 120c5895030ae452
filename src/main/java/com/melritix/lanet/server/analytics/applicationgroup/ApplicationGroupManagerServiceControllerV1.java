/*
 * Keeps the remote application group manager service in step with the locally monitored
 * application groups over two gRPC calls. start opens a streaming call that collects the remote
 * groups; when that stream completes, they are compared with the local groups and the needed
 * creations, updates and removals are sent over a second, manage call. A listener then forwards
 * later local changes over the same manage call. Setup, shutdown, synchronization, forwarding and
 * the stub's callbacks all run on one executor, and a volatile flag stops new work from being
 * queued after shutdown.
 */
package com.melritix.lanet.server.analytics.applicationgroup;

import com.melritix.analytics.api.callers.application_group_manager.v1.ManageApplicationGroupCaller;
import com.melritix.analytics.api.callers.application_group_manager.v1.StreamApplicationGroupCaller;
import com.melritix.analytics_api.application_group_manager.v1.ApplicationGroupChange;
import com.melritix.analytics_api.application_group_manager.v1.ApplicationGroupManagerGrpc;
import com.melritix.analytics_api.application_group_manager.v1.ManageApplicationGroupsRequest;
import com.melritix.analytics_api.application_group_manager.v1.StreamApplicationGroupsResponse;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.grpc.FieldPath;
import com.melritix.commons.grpc.GrpcExtractors;
import com.melritix.commons.grpc.controller.ServiceController;
import com.melritix.commons.grpc.controller.ServiceControllerContext;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.analytics.monitors.AnalyticsMonitoredApplicationGroupManager;
import com.melritix.lanet.server.analytics.monitors.AnalyticsMonitoringListener;
import com.melritix.lanet.server.core.applications.ApplicationGroup;
import com.melritix.protobuf.event.v1.ChangeType;

import io.grpc.Channel;
import io.grpc.StatusException;
import io.grpc.stub.StreamObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ApplicationGroupManagerServiceControllerV1 implements ServiceController {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Upper bound on changes per manage request; larger batches are split across several requests.
	 */
	private static final int MANAGE_REQUEST_PAGE_SIZE = 40;

	/**
	 * Also given to the stub as its callback executor, so stream responses run on it alongside the
	 * tasks this class submits.
	 */
	private final SerializingExecutor executor = new SerializingExecutor("ApplicationGroupManagerServiceControllerV1");
	private final AnalyticsMonitoredApplicationGroupManager analyticsAppGroupManager;
	private final AnalyticsMonitoringListener<UUID, ApplicationGroup> appGroupChangeListener;

	private ServiceControllerContext context;
	private StreamApplicationGroupCaller streamAppGroupCaller;
	private ManageApplicationGroupCaller manageAppGroupCaller;
	/**
	 * Volatile so the checks in synchronize and forwardChanges, made before submitting to the
	 * executor, see the value written by the shutdown task.
	 */
	private volatile boolean shutdown = false;

	public ApplicationGroupManagerServiceControllerV1(
			AnalyticsMonitoredApplicationGroupManager analyticsAppGroupManager) {
		ValidationUtils.checkNull(analyticsAppGroupManager);
		this.analyticsAppGroupManager = analyticsAppGroupManager;
		// Local monitoring events go through forwardChanges, so they get the same paging and
		// shutdown check as synchronization results.
		this.appGroupChangeListener = new ApplicationGroupChangeListener(this::forwardChanges);
	}

	@Override
	public void start(Channel channel, ServiceControllerContext context) {
		ValidationUtils.checkNull(channel);
		ValidationUtils.checkNull(context);
		executor.execute(() -> {
			try {
				this.context = context;
				ApplicationGroupManagerGrpc.ApplicationGroupManagerStub stub = ApplicationGroupManagerGrpc.newStub(channel)
						.withWaitForReady()
						.withExecutor(executor);

				streamAppGroupCaller = new StreamApplicationGroupCaller(stub);
				streamAppGroupCaller.addResponseObserver(new StreamAppGroupObserver());
				streamAppGroupCaller.onError(context::onUnhandledError);
				streamAppGroupCaller.startCall();

				manageAppGroupCaller = new ManageApplicationGroupCaller(stub);
				// When the manage call completes, restartCall is invoked so a manage call is
				// available again for later requests.
				manageAppGroupCaller.onCompleted(() -> manageAppGroupCaller.restartCall());
				manageAppGroupCaller.onError(context::onUnhandledError);
				manageAppGroupCaller.startCall();

				// Registered last because forwardChanges writes to manageAppGroupCaller, which
				// must exist by the time the listener first fires.
				analyticsAppGroupManager.addListener(appGroupChangeListener);
			} catch (Exception e) {
				LOGGER.error("Failed to start ApplicationGroup gRPC service", e);
				context.onUnhandledError(e);
			}
		});
	}

	@Override
	public void shutdown() {
		executor.execute(() -> {
			try {
				shutdown = true;
				streamAppGroupCaller.stopCall();
				manageAppGroupCaller.stopCall();
				analyticsAppGroupManager.removeListener(appGroupChangeListener);
			} finally {
				// In finally so the context learns of the shutdown even if stopping a call or
				// removing the listener throws.
				context.onShutdown();
			}
		});
	}

	private void synchronize(List<com.melritix.analytics_api.application_group_manager.v1.ApplicationGroup> appGroupsFromAnalytics) {
		ValidationUtils.checkNull(appGroupsFromAnalytics);
		if (shutdown) {
			return;
		}
		// The local groups are read when this task runs, not when the remote list arrived.
		executor.execute(() -> {
			try {
				Map<UUID, ApplicationGroup> appGroupProperties = analyticsAppGroupManager.getAllMonitoredSettings();
				List<ApplicationGroupChange> changes = resolveDifferences(appGroupProperties, appGroupsFromAnalytics);
				forwardChanges(changes);
			} catch (Exception e) {
				LOGGER.error("Failed to synchronize application groups between {} and {}", "LiveNX", "LiveNA", e);
				context.onUnhandledError(e);
			}
		});
	}

	private void forwardChanges(List<ApplicationGroupChange> changes) {
		ValidationUtils.checkNull(changes);
		if (shutdown) {
			return;
		}
		executor.execute(() -> {
			// Example: 95 changes give three requests holding changes 0 to 39, 40 to 79 and 80 to
			// 94; an empty list sends no request.
			for (int i = 0; i < changes.size(); i += MANAGE_REQUEST_PAGE_SIZE) {
				List<ApplicationGroupChange> pagedChanges = changes.subList(i,
						Math.min(i + MANAGE_REQUEST_PAGE_SIZE, changes.size()));
				ManageApplicationGroupsRequest request = ManageApplicationGroupsRequest.newBuilder()
						.addAllApplicationGroupChanges(pagedChanges)
						.build();
				manageAppGroupCaller.getRequestObserver().onNext(request);
			}
		});
	}

	/**
	 * Matches groups by UUID: IDs on both sides become UPDATE, local-only IDs become CREATION and
	 * remote-only IDs become REMOVAL, ordered updates, then creations, then removals. For local
	 * {a, b} and remote {b, c} the result is UPDATE b, CREATION a, REMOVAL c. Remote groups whose
	 * ID cannot be extracted are logged and skipped, so they are never removed; if two remote
	 * groups share an ID, the later one replaces the earlier in the map.
	 */
	static List<ApplicationGroupChange> resolveDifferences(
			Map<UUID, ApplicationGroup> nxAnalyticsApplicationGroups,
			List<com.melritix.analytics_api.application_group_manager.v1.ApplicationGroup> naApplicationGroups) {
		ValidationUtils.checkNull(nxAnalyticsApplicationGroups);
		ValidationUtils.checkNull(naApplicationGroups);
		Set<UUID> nxIdentifiedAnalyticsAppGroupIds = nxAnalyticsApplicationGroups.keySet();
		FieldPath appGroupPath = FieldPath.forName("application_group");
		FieldPath idPath = appGroupPath.withChild("id");
		Map<UUID, com.melritix.analytics_api.application_group_manager.v1.ApplicationGroup> naAppGroupsById = new HashMap<>();
		for (com.melritix.analytics_api.application_group_manager.v1.ApplicationGroup naApplicationGroup : naApplicationGroups) {
			try {
				UUID naAppGroupId = GrpcExtractors.extractUuid(idPath, naApplicationGroup.getId());
				naAppGroupsById.put(naAppGroupId, naApplicationGroup);
			} catch (StatusException e) {
				LOGGER.warn("Unable to extract ID from an application group from LiveNA, skipping...", e);
			}
		}

		Set<UUID> updatableIds = CollectionUtils.setIntersection(
				nxIdentifiedAnalyticsAppGroupIds,
				naAppGroupsById.keySet());
		Set<UUID> addableIds = CollectionUtils.setDifference(
				nxIdentifiedAnalyticsAppGroupIds,
				naAppGroupsById.keySet());
		Set<UUID> removableIds = CollectionUtils.setDifference(
				naAppGroupsById.keySet(),
				nxIdentifiedAnalyticsAppGroupIds);

		List<ApplicationGroupChange> changes = new ArrayList<>(
				updatableIds.size() + addableIds.size() + removableIds.size());
		changes.addAll(updatableIds.stream()
				.map(id -> ApplicationGroupGrpcUtils.createApplicationGroupChange(
						nxAnalyticsApplicationGroups.get(id),
						ChangeType.UPDATE))
				.collect(Collectors.toList()));
		changes.addAll(addableIds.stream()
				.map(id -> ApplicationGroupGrpcUtils.createApplicationGroupChange(
						nxAnalyticsApplicationGroups.get(id),
						ChangeType.CREATION))
				.collect(Collectors.toList()));
		changes.addAll(removableIds.stream()
				.map(ApplicationGroupGrpcUtils::createApplicationGroupRemovalChange)
				.collect(Collectors.toList()));
		return changes;
	}

	private class StreamAppGroupObserver implements StreamObserver<StreamApplicationGroupsResponse> {

		/**
		 * Accumulates groups across all stream responses; the combined list is acted on only when
		 * the stream completes.
		 */
		private List<com.melritix.analytics_api.application_group_manager.v1.ApplicationGroup> applicationGroups = new ArrayList<>();

		@Override
		public void onNext(StreamApplicationGroupsResponse response) {
			ValidationUtils.checkNull(response);
			applicationGroups.addAll(response.getApplicationGroupsList());
		}

		@Override
		public void onCompleted() {
			// synchronize keeps its own reference to the collected list, and the field is then
			// cleared so the observer no longer holds it.
			synchronize(applicationGroups);
			applicationGroups = null;
		}

		@Override
		public void onError(Throwable t) {
			// Only logged here; the stream caller also has context::onUnhandledError registered as
			// its error handler in start.
			LOGGER.error("Exception in streaming application groups", t);
		}

	}

}
