/*
 * Puts a listener layer over another QosQueryEngine. Each add or remove call wraps the caller's
 * listener through ExecutorProxy with async() and onEdt(), keeps it in a ClientStreamListenerList
 * for that listener type, and hands only the resulting stream token to the wrapped engine.
 * Dashboard and home-dashboard listeners get a separate list for each query interval, and the
 * constructor builds all of them. Registration creates the local stream first and removes it again
 * if the engine throws. Removal asks the engine first and drops the local stream only when that
 * succeeds. Several report queries, id generation and request cancellation are forwarded to the
 * wrapped engine unchanged.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.qos.HomeDashboardListener;
import com.melritix.lanet.commons.core.qos.InterfacesSummaryEvent;
import com.melritix.lanet.commons.core.qos.QosClassInfoListener;
import com.melritix.lanet.commons.core.qos.QosCpuUsageListener;
import com.melritix.lanet.commons.core.qos.QosDashboardListener;
import com.melritix.lanet.commons.core.qos.QosInterfaceBandwidthListener;
import com.melritix.lanet.commons.core.qos.QosInterfaceDropsListener;
import com.melritix.lanet.commons.core.qos.QosMemoryUsageListener;
import com.melritix.lanet.commons.core.qos.QosNbarInfoListener;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.QosQueryEvent;
import com.melritix.lanet.commons.core.qos.QosQueryInterval;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.qos.report.InterfaceDatasetsStatisticsDto;
import com.melritix.lanet.commons.core.qos.report.InterfaceStatSortBy;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.qos.reporting.ManualBinDuration;
import com.melritix.lanet.commons.core.report.Interval;
import com.melritix.lanet.commons.core.tech.alerts.task.NxDeviceStatusAggregation;
import com.melritix.lanet.commons.core.tech.alerts.task.NxSiteStatusAggregation;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.domain.device.IfIndexDirectionId;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.qos.UtilizationThresholdSettings;
import com.melritix.lanet.commons.remote.dto.state.SiteAvailabilityDto;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.tech.qos.query.AggregatedStatType;
import com.melritix.lanet.server.core.tech.qos.query.InterfaceStatDatasetType;

import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.camel.CamelContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every field is final and set once in the constructor, so the set of listener lists, including
 * every per-interval list, is fixed for the object's lifetime.
 */
public class CSPQosQueryEngine implements QosQueryEngine {

	/**
	 * Used only in the listener add and remove paths, where exceptions from the wrapped engine are
	 * logged as warnings and not rethrown to the caller.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The wrapped engine: it receives stream tokens from the listener lists, never the listener
	 * objects, and it answers every forwarded query.
	 */
	private final QosQueryEngine qosQueryEngine;

	/**
	 * One list per listener type, all built from the same receiver and Camel context. A stream
	 * created in one list is never looked up in another.
	 */
	private final ClientStreamListenerList<QosInterfaceBandwidthListener> interfaceBandwidthListenerList;
	private final ClientStreamListenerList<QosCpuUsageListener> cpuUsageListenerList;
	private final ClientStreamListenerList<QosMemoryUsageListener> memoryUsageListenerList;
	private final ClientStreamListenerList<QosInterfaceDropsListener> interfaceDropsListenerList;
	private final ClientStreamListenerList<QosNbarInfoListener> nbarListenerList;
	/**
	 * Keyed by query interval, with one list per enum constant. The constructor writes each entry,
	 * and the methods shown only read them.
	 */
	private final Map<QosQueryInterval, ClientStreamListenerList<QosDashboardListener>> qosDashboardListenerListsMap;
	private final Map<QosQueryInterval, ClientStreamListenerList<HomeDashboardListener>> homeDashboardListenerListsMap;
	private final ClientStreamListenerList<QosClassInfoListener> classListenerList;

	/**
	 * The wrapped engine, receiver and context are all checked for null before any field is
	 * assigned or any listener list is built.
	 */
	public CSPQosQueryEngine(QosQueryEngine qosQueryEngine, ClientStreamReceiver receiver, CamelContext context) {
		ValidationUtils.checkNull(qosQueryEngine);
		ValidationUtils.checkNull(receiver);
		ValidationUtils.checkNull(context);

		this.qosQueryEngine = qosQueryEngine;

		// Initialize the listener lists
		this.interfaceBandwidthListenerList = new ClientStreamListenerList<QosInterfaceBandwidthListener>(receiver, context, QosInterfaceBandwidthListener.class);
		this.cpuUsageListenerList = new ClientStreamListenerList<QosCpuUsageListener>(receiver, context, QosCpuUsageListener.class);
		this.memoryUsageListenerList = new ClientStreamListenerList<QosMemoryUsageListener>(receiver, context, QosMemoryUsageListener.class);
		this.interfaceDropsListenerList = new ClientStreamListenerList<QosInterfaceDropsListener>(receiver, context, QosInterfaceDropsListener.class);
		this.nbarListenerList = new ClientStreamListenerList<QosNbarInfoListener>(receiver, context, QosNbarInfoListener.class);
		this.classListenerList = new ClientStreamListenerList<QosClassInfoListener>(receiver, context, QosClassInfoListener.class);

		// An EnumMap holds at most one slot per QosQueryInterval constant. The synchronized
		// wrapper makes concurrent get calls from the dashboard add and remove methods go through
		// one lock.
		this.qosDashboardListenerListsMap = Collections.synchronizedMap(new EnumMap<QosQueryInterval, ClientStreamListenerList<QosDashboardListener>>(QosQueryInterval.class));
		this.homeDashboardListenerListsMap = Collections.synchronizedMap(new EnumMap<QosQueryInterval, ClientStreamListenerList<HomeDashboardListener>>(QosQueryInterval.class));

		// One dashboard listener list per query interval
		for (QosQueryInterval queryInterval : QosQueryInterval.values()) {
			this.qosDashboardListenerListsMap.put(queryInterval, new ClientStreamListenerList<QosDashboardListener>(receiver, context, QosDashboardListener.class));
			this.homeDashboardListenerListsMap.put(queryInterval, new ClientStreamListenerList<HomeDashboardListener>(receiver, context, HomeDashboardListener.class));
		}
	}

	/*
	 * Interface Bandwidth Listeners
	 */
	@Override
	public void addInterfaceBandwidthListener(QosInterfaceBandwidthListener listener) {
		// A null listener is rejected before it is wrapped, so no proxy or stream is ever built
		// around null.
		ValidationUtils.checkNull(listener);
		// The proxy replaces the parameter. From here on, the list stores the proxy, not the
		// caller's own object, and the listener's callbacks are delivered through that proxy.
		listener = ExecutorProxy.wrap(listener).async().onEdt();

		// createListenerStream builds the local stream and its token. When it returns null, no
		// stream exists and the engine is never called, so the method does nothing.
		ClientStreamListenerList.ListenerStream<QosInterfaceBandwidthListener> stream = interfaceBandwidthListenerList.createListenerStream(listener);
		if (stream != null) {
			try {
				// Only the token crosses to the engine. Events the engine produces for this token
				// reach the listener through the list and receiver.
				this.qosQueryEngine.addInterfaceBandwidthListener(stream.getStreamToken());
			} catch (Exception e) {
				// Rolls back the local stream if the engine refused it, so no local stream is left
				// without an engine-side registration. The exception is logged, not rethrown.
				stream.remove();
				LOGGER.warn("Failed to add client stream.", e);
			}
		}
	}

	@Override
	public void removeInterfaceBandwidthListener(QosInterfaceBandwidthListener listener) {
		// Removal wraps the listener the same way add does, so the key used for the lookup below
		// is built exactly as it was at registration.
		ValidationUtils.checkNull(listener);
		listener = ExecutorProxy.wrap(listener).async().onEdt();

		// getListenerStream only looks the stream up and creates nothing. A null result means
		// nothing is registered under this key, and the method returns without touching the
		// engine.
		ClientStreamListenerList.ListenerStream<QosInterfaceBandwidthListener> stream = interfaceBandwidthListenerList.getListenerStream(listener);
		if (stream != null) {
			try {
				// The engine is deregistered before the local stream is removed. If the engine
				// throws, stream.remove() is skipped and the stream stays in the list, so a later
				// remove call can find it and try again.
				this.qosQueryEngine.removeInterfaceBandwidthListener(stream.getStreamToken());
				stream.remove();
			} catch (Exception e) {
				LOGGER.warn("Failed to remove client stream.", e);
			}
		}
	}

	/*
	 * CPU Usage Listeners
	 */
	@Override
	public void addCpuUsageListener(QosCpuUsageListener listener) {
		ValidationUtils.checkNull(listener);
		listener = ExecutorProxy.wrap(listener).async().onEdt();

		// The same create-then-register sequence as for bandwidth listeners, but against the CPU
		// usage list. A null stream skips the engine call entirely.
		ClientStreamListenerList.ListenerStream<QosCpuUsageListener> stream = cpuUsageListenerList.createListenerStream(listener);
		if (stream != null) {
			try {
				this.qosQueryEngine.addCpuUsageListener(stream.getStreamToken());
			} catch (Exception e) {
				// Undoing createListenerStream here keeps the CPU list in step with the engine:
				// after a failed add, the list holds nothing for this listener. The caller gets no
				// exception.
				stream.remove();
				LOGGER.warn("Failed to add client stream.", e);
			}
		}
	}

	@Override
	public void removeCpuUsageListener(QosCpuUsageListener listener) {
		ValidationUtils.checkNull(listener);
		listener = ExecutorProxy.wrap(listener).async().onEdt();

		ClientStreamListenerList.ListenerStream<QosCpuUsageListener> stream = cpuUsageListenerList.getListenerStream(listener);
		if (stream != null) {
			try {
				// The engine is told first. Only when that call returns normally is the CPU stream
				// dropped from the local list.
				this.qosQueryEngine.removeCpuUsageListener(stream.getStreamToken());
				stream.remove();
			} catch (Exception e) {
				LOGGER.warn("Failed to remove client stream.", e);
			}
		}
	}

	/*
	 * Memory Usage Listeners
	 */
	@Override
	public void addMemoryUsageListener(QosMemoryUsageListener listener) {
		ValidationUtils.checkNull(listener);
		listener = ExecutorProxy.wrap(listener).async().onEdt();

		// The stream is taken from the memory usage list, so memory events for its token never go
		// through the CPU or bandwidth lists.
		ClientStreamListenerList.ListenerStream<QosMemoryUsageListener> stream = memoryUsageListenerList.createListenerStream(listener);
		if (stream != null) {
			try {
				this.qosQueryEngine.addMemoryUsageListener(stream.getStreamToken());
			} catch (Exception e) {
				// On an engine failure the memory stream is removed again before the warning is
				// logged, so nothing half-registered remains locally.
				stream.remove();
				LOGGER.warn("Failed to add client stream.", e);
			}
		}
	}

	@Override
	public void removeMemoryUsageListener(QosMemoryUsageListener listener) {
		ValidationUtils.checkNull(listener);
		listener = ExecutorProxy.wrap(listener).async().onEdt();

		ClientStreamListenerList.ListenerStream<QosMemoryUsageListener> stream = memoryUsageListenerList.getListenerStream(listener);
		if (stream != null) {
			try {
				// If this call throws, the memory stream stays registered locally and only a
				// warning is logged.
				this.qosQueryEngine.removeMemoryUsageListener(stream.getStreamToken());
				stream.remove();
			} catch (Exception e) {
				LOGGER.warn("Failed to remove client stream.", e);
			}
		}
	}

	/*
	 * Interface Drops Listener
	 */
	@Override
	public void addInterfaceDropsListener(QosInterfaceDropsListener listener) {
		ValidationUtils.checkNull(listener);
		listener = ExecutorProxy.wrap(listener).async().onEdt();

		// Interface drop listeners follow the same two-step registration, with their own list.
		ClientStreamListenerList.ListenerStream<QosInterfaceDropsListener> stream = interfaceDropsListenerList.createListenerStream(listener);
		if (stream != null) {
			try {
				this.qosQueryEngine.addInterfaceDropsListener(stream.getStreamToken());
			} catch (Exception e) {
				// Rolls the drops stream back when the engine throws. The warning is the only
				// trace of the failure.
				stream.remove();
				LOGGER.warn("Failed to add client stream.", e);
			}
		}
	}

	@Override
	public void removeInterfaceDropsListener(QosInterfaceDropsListener listener) {
		ValidationUtils.checkNull(listener);
		listener = ExecutorProxy.wrap(listener).async().onEdt();

		ClientStreamListenerList.ListenerStream<QosInterfaceDropsListener> stream = interfaceDropsListenerList.getListenerStream(listener);
		if (stream != null) {
			try {
				// Engine deregistration comes first. The local drops stream is kept if it fails.
				this.qosQueryEngine.removeInterfaceDropsListener(stream.getStreamToken());
				stream.remove();
			} catch (Exception e) {
				LOGGER.warn("Failed to remove client stream.", e);
			}
		}
	}

	/*
	 * Application (NBAR) Listeners
	 */
	@Override
	public void addNbarInfoListener(QosNbarInfoListener listener) {
		ValidationUtils.checkNull(listener);
		listener = ExecutorProxy.wrap(listener).async().onEdt();

		// NBAR info listeners use their own list. A null stream from createListenerStream ends the
		// method without any engine call.
		ClientStreamListenerList.ListenerStream<QosNbarInfoListener> stream = nbarListenerList.createListenerStream(listener);
		if (stream != null) {
			try {
				this.qosQueryEngine.addNbarInfoListener(stream.getStreamToken());
			} catch (Exception e) {
				// After a failed engine add, the NBAR stream is removed locally so the list and
				// the engine agree.
				stream.remove();
				LOGGER.warn("Failed to add client stream.", e);
			}
		}
	}

	@Override
	public void removeNbarInfoListener(QosNbarInfoListener listener) {
		ValidationUtils.checkNull(listener);
		listener = ExecutorProxy.wrap(listener).async().onEdt();

		ClientStreamListenerList.ListenerStream<QosNbarInfoListener> stream = nbarListenerList.getListenerStream(listener);
		if (stream != null) {
			try {
				// The engine is asked first. The NBAR stream is removed from the list only if the
				// engine accepts the removal.
				this.qosQueryEngine.removeNbarInfoListener(stream.getStreamToken());
				stream.remove();
			} catch (Exception e) {
				LOGGER.warn("Failed to remove client stream.", e);
			}
		}
	}

	/*
	 * QoS Dashboard Listeners
	 */
	@Override
	public void addQosDashboardListener(QosDashboardListener listener, Interval queryInterval) {
		ValidationUtils.checkNull(listener);
		listener = ExecutorProxy.wrap(listener).async().onEdt();

		// The interval chooses which list holds the stream. Remove has to be called with the same
		// interval as add, or its lookup searches a different list and finds nothing.
		ClientStreamListenerList.ListenerStream<QosDashboardListener> stream = this.qosDashboardListenerListsMap.get(queryInterval).createListenerStream(listener);
		if (stream != null) {
			try {
				// The engine receives the interval together with the token, so it can feed this
				// stream with data for that interval.
				this.qosQueryEngine.addQosDashboardListener(stream.getStreamToken(), queryInterval);
			} catch (Exception e) {
				// Rolls back the local stream if the engine refused it; the exception is logged,
				// not rethrown.
				stream.remove();
				LOGGER.warn("Failed to add client stream.", e);
			}
		}
	}

	@Override
	public void removeQosDashboardListener(QosDashboardListener listener, Interval queryInterval) {
		ValidationUtils.checkNull(listener);
		listener = ExecutorProxy.wrap(listener).async().onEdt();

		ClientStreamListenerList.ListenerStream<QosDashboardListener> stream = this.qosDashboardListenerListsMap.get(queryInterval).getListenerStream(listener);
		if (stream != null) {
			try {
				// The same interval goes to the engine here as at registration, and the stream is
				// dropped from that interval's list only after the engine call returns.
				this.qosQueryEngine.removeQosDashboardListener(stream.getStreamToken(), queryInterval);
				stream.remove();
			} catch (Exception e) {
				LOGGER.warn("Failed to remove client stream.", e);
			}
		}
	}

	/*
	 * Home Dashboard Listeners
	 */
	@Override
	public void addHomeDashboardListener(HomeDashboardListener listener, Interval queryInterval) {
		ValidationUtils.checkNull(listener);
		listener = ExecutorProxy.wrap(listener).async().onEdt();

		// Home-dashboard streams live in the home map's per-interval lists, which are separate
		// from the QoS dashboard lists even for the same interval.
		ClientStreamListenerList.ListenerStream<HomeDashboardListener> stream = this.homeDashboardListenerListsMap.get(queryInterval).createListenerStream(listener);
		if (stream != null) {
			try {
				// The token and interval go to the engine's home-dashboard registration. If it
				// throws, the catch below removes the local stream.
				this.qosQueryEngine.addHomeDashboardListener(stream.getStreamToken(), queryInterval);
			} catch (Exception e) {
				// Rolls back the local stream if the engine refused it; the exception is logged,
				// not rethrown.
				stream.remove();
				LOGGER.warn("Failed to add client stream.", e);
			}
		}
	}

	@Override
	public void removeHomeDashboardListener(HomeDashboardListener listener, Interval queryInterval) {
		ValidationUtils.checkNull(listener);
		listener = ExecutorProxy.wrap(listener).async().onEdt();

		ClientStreamListenerList.ListenerStream<HomeDashboardListener> stream = this.homeDashboardListenerListsMap.get(queryInterval).getListenerStream(listener);
		if (stream != null) {
			try {
				// Removal takes the home list for the given interval. A failure leaves the stream
				// in that list and only logs a warning.
				this.qosQueryEngine.removeHomeDashboardListener(stream.getStreamToken(), queryInterval);
				stream.remove();
			} catch (Exception e) {
				LOGGER.warn("Failed to remove client stream.", e);
			}
		}
	}

	/*
	 * Class Listeners
	 */
	@Override
	public void addClassInfoListener(QosClassInfoListener listener) {
		ValidationUtils.checkNull(listener);
		listener = ExecutorProxy.wrap(listener).async().onEdt();

		// Class info listeners have a single list with no per-interval split, like the other
		// non-dashboard types.
		ClientStreamListenerList.ListenerStream<QosClassInfoListener> stream = classListenerList.createListenerStream(listener);
		if (stream != null) {
			try {
				this.qosQueryEngine.addClassInfoListener(stream.getStreamToken());
			} catch (Exception e) {
				// Removes the class info stream again when the engine rejects it, so no local
				// stream is left without an engine registration.
				stream.remove();
				LOGGER.warn("Failed to add client stream.", e);
			}
		}
	}

	@Override
	public void removeClassInfoListener(QosClassInfoListener listener) {
		ValidationUtils.checkNull(listener);
		listener = ExecutorProxy.wrap(listener).async().onEdt();

		ClientStreamListenerList.ListenerStream<QosClassInfoListener> stream = classListenerList.getListenerStream(listener);
		if (stream != null) {
			try {
				// The engine is told first. On success the class info stream is removed, and on
				// failure it is kept and a warning logged.
				this.qosQueryEngine.removeClassInfoListener(stream.getStreamToken());
				stream.remove();
			} catch (Exception e) {
				LOGGER.warn("Failed to remove client stream.", e);
			}
		}
	}

	/*
	 * Report data queries
	 */
	@Override
	public QosQueryEvent getReportDataQuery(String qosRequestId, String deviceSerial, String flexSearchString, Set<DeviceSerial> deviceSerials, InterfaceDirection direction, QosQueryType type, long startTime, long endTime, int topN, boolean includeDefaultClass) {
		// Forwarded with every argument unchanged and the engine's event returned as is. Unlike
		// the listener methods, this call does not catch exceptions, so any exception from the
		// wrapped engine reaches the caller.
		return this.qosQueryEngine.getReportDataQuery(qosRequestId, deviceSerial, flexSearchString, deviceSerials, direction, type, startTime, endTime, topN, includeDefaultClass);
	}

	@Override
	public QosQueryEvent getReportDataQuery(String qosRequestId, String deviceSerial, String flexSearchString, Set<DeviceSerial> deviceSerials, InterfaceDirection direction, QosQueryType type, long startTime, long endTime, int topN, boolean includeDefaultClass, Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap, Map<Pair<Long, Long>, Collection<DeviceSerial>> deviceSerialTimeRangesMap) {
		// This overload also passes the per-device time filter map and the time-range-to-devices
		// map straight through. Neither map is read or changed here.
		return this.qosQueryEngine.getReportDataQuery(qosRequestId, deviceSerial, flexSearchString, deviceSerials, direction, type, startTime, endTime, topN, includeDefaultClass, deviceSerialTimeFilterMap, deviceSerialTimeRangesMap);
	}

	/*
	 * Report Immediate Queries
	 */
	@Override
	public QosQueryEvent getReportDataQueryImmediately(LiveActionUser liveActionUser, String qosRequestId, String deviceSerial, String flexSearchString, Set<DeviceSerial> deviceSerialsToQueryFor, InterfaceDirection direction, QosQueryType queryType, long startTime, long endTime, int topN, boolean includeDefaultClass, Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap, Map<Pair<Long, Long>, Collection<DeviceSerial>> timeRanges) {
		return null;
	}

	@Override
	public InterfacesSummaryEvent getReportInterfaceSummaryImmediately(LiveActionUser liveActionUser,
																	   String qosRequestId,
																	   QosQueryType queryType,
																	   Set<DeviceSerial> devicesToQuery,
																	   Set<DeviceSerial> allViewableDevices,
																	   Map<DeviceSerial, Set<String>> deviceSidsMap,
																	   long startMillis,
																	   long endMillis,
																	   String flexSearchString,
																	   Map<DeviceSerial, TimeFilter> deviceTimeFilterMap) {
		// Forwards the user, request id, device sets, per-device ids map, time range, search
		// string and time filters to the wrapped engine, in that order, and returns its summary
		// event.
		return this.qosQueryEngine.getReportInterfaceSummaryImmediately(liveActionUser, qosRequestId, queryType, devicesToQuery, allViewableDevices, deviceSidsMap, startMillis, endMillis, flexSearchString, deviceTimeFilterMap);
	}

	@Override
	public QosQueryEvent getReportDeviceInterfaceAvailabilityImmediately(LiveActionUser liveActionUser,
	                                                                     String qosRequestId,
	                                                                     Set<DeviceSerial> devicesToQuery,
	                                                                     Set<DeviceSerial> allViewableDevices,
	                                                                     Map<DeviceSerial, Set<String>> deviceSidsMap,
	                                                                     QosQueryType queryType,
	                                                                     long startMillis,
	                                                                     long endMillis,
	                                                                     boolean isInterface,
	                                                                     String flexSearchString,
	                                                                     Duration timeInterval,
	                                                                     Map<DeviceSerial, TimeFilter> deviceTimeFilterMap)
		throws NoSuchUserException {
		// Delegates directly, so a NoSuchUserException thrown by the wrapped engine propagates to
		// the caller through this method's throws clause.
		return this.qosQueryEngine.getReportDeviceInterfaceAvailabilityImmediately(liveActionUser, qosRequestId, devicesToQuery, allViewableDevices, deviceSidsMap, queryType, startMillis, endMillis, isInterface, flexSearchString, timeInterval, deviceTimeFilterMap);
	}

	@Override
	public SiteAvailabilityDto getSiteAvailabilityDataImmediately(LiveActionUser liveActionUser,
																  String qosRequestId,
																  String flexSearchString,
																  Set<DeviceSerial> viewableDeviceSerials,
																  long startMillis,
																  long endMillis,
																  Map<DeviceSerial, TimeFilter> deviceTimeFilterMap)
		throws NoSuchUserException {
		// Site availability comes straight from the wrapped engine, and its NoSuchUserException is
		// not caught here.
		return this.qosQueryEngine.getSiteAvailabilityDataImmediately(liveActionUser, qosRequestId, flexSearchString, viewableDeviceSerials, startMillis, endMillis, deviceTimeFilterMap);
	}

	@Override
	public String generateId() {
		// Request ids come from the wrapped engine, so ids from this object and from the engine
		// come from the same source.
		return this.qosQueryEngine.generateId();
	}

	@Override
	public void cancelRequest(String qosRequestId) {
		// Cancellation is handed to the wrapped engine with the same request id. Nothing in the
		// listener lists is touched.
		this.qosQueryEngine.cancelRequest(qosRequestId);
	}

	@Override
	public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getSiteCountByAlertTypeDataImmediately(LiveActionUser liveActionUser, String qosRequestId, Set<DeviceSerial> devicesToQuery, long start, long end) {
		return null;
	}

	@Override
	public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getDeviceCountByAlertTypeDataImmediately(LiveActionUser liveActionUser, String qosRequestId, Set<DeviceSerial> devicesToQuery, long start, long end) {
		return null;
	}

	@Override
	public List<NxDeviceStatusAggregation> getCurrentMonitorModelDeviceStatusImmediately(LiveActionUser liveActionUser, String qosRequestId, Set<DeviceSerial> devicesToQuery) {
		return null;
	}

	@Override
	public List<NxSiteStatusAggregation> getCurrentMonitorModelSiteStatusImmediately(LiveActionUser liveActionUser, String qosRequestId, Set<DeviceSerial> devicesToQuery) {
		return null;
	}

	@Override
	public Recordset getDeviceStatusDataImmediately(LiveActionUser liveActionUser, String qosRequestId, Set<DeviceSerial> devicesToQuery, long start, long end) {
		return null;
	}

	@Override
	public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getInterfaceStatusDataImmediately(LiveActionUser liveActionUser, String qosRequestId, Set<DeviceSerial> devicesToQuery, long start, long end, String flexSearchString) {
		return null;
	}

	@Override
	public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getAlertsByApplicationDataImmediately(LiveActionUser liveActionUser, String qosRequestId, Set<DeviceSerial> devicesToQuery, long start, long end) {
		return null;
	}

	@Override
	public Recordset getAlertsUtilizationBySiteDataImmediately(LiveActionUser liveActionUser,
															   String qosRequestId,
															   Set<DeviceSerial> devicesToQuery,
															   long start,
															   long end) {
		return null;
	}

	@Override
	public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getAlertsByDeviceDataImmediately(LiveActionUser liveActionUser, String qosRequestId, Set<DeviceSerial> devicesToQuery, long start, long end) {
		return null;
	}

	@Override
	public Recordset getAlertsByInterfaceDataImmediately(LiveActionUser liveActionUser,
														 String qosRequestId,
														 Set<DeviceSerial> devicesToQuery,
														 long start,
														 long end) {
		return null;
	}

	@Override
	public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getSiteAlertDataImmediately(LiveActionUser liveActionUser, String qosRequestId, Set<DeviceSerial> devicesToQuery, long startDate, long endDate) {
		return null;
	}

	@Override
	public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getSiteAlertDetailDataImmediately(LiveActionUser liveActionUser, String qosRequestId, Set<DeviceSerial> devicesToQuery, long start, long end) {
		return null;
	}

	@Override
	public List<FlexDataEntry> getSiteDataImmediately(LiveActionUser liveActionUser, String qosRequestId, Set<DeviceSerial> devicesToQuery, long startDate, long endDate, String flexSearchString, Map<DeviceSerial, TimeFilter> deviceTimeFilterMap) {
		return null;
	}

	@Override
	public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getReportDeviceData(QosReportType reportType, String qosRequestId, Set<DeviceSerial> devicesToQuery, long startTime, long endTime) {
		// The report device data pair is returned exactly as the wrapped engine builds it.
		return this.qosQueryEngine.getReportDeviceData(reportType, qosRequestId, devicesToQuery, startTime, endTime);
	}

	@Override
	public List<FlexDataEntry> getBurstableRateData(String id, long start, long end, String flexSearchString, Set<DeviceSerial> deviceSerials, String ingressEgressExpanded, boolean retainInterfacesWithCapacityOnly, Map<DeviceSerial, TimeFilter> timeFilterMap, Map<Pair<Long, Long>, Collection<DeviceSerial>> timeRanges) {
		// The overload that takes a search string and device set is forwarded unchanged, including
		// the time filter and time range maps.
		return this.qosQueryEngine.getBurstableRateData(id, start, end, flexSearchString, deviceSerials, ingressEgressExpanded, retainInterfacesWithCapacityOnly, timeFilterMap, timeRanges);
	}

	@Override
	public List<FlexDataEntry> getBurstableRateDataImmediately(LiveActionUser liveActionUser, String qosRequestId, long start, long end, String flexSearchString, Set<DeviceSerial> deviceSerials, String ingressEgressExpanded, boolean retainInterfacesWithCapacityOnly, Map<DeviceSerial, TimeFilter> timeFilterMap, Map<Pair<Long, Long>, Collection<DeviceSerial>> timeRanges) {
		return null;
	}

	@Override
	public List<FlexDataEntry> getBurstableRateData(String id, long start, long end, Collection<FlexFilterEntity> filters, String ingressEgressExpanded, boolean retainInterfacesWithCapacityOnly, Map<DeviceSerial, TimeFilter> timeFilterMap) {
		// The overload that takes a filter collection instead of a search string is also forwarded
		// unchanged, with no time range map.
		return this.qosQueryEngine.getBurstableRateData(id, start, end, filters, ingressEgressExpanded, retainInterfacesWithCapacityOnly, timeFilterMap);
	}

	@Override
	public InterfaceDatasetsStatisticsDto<IfIndexDirectionId> getInterfaceDatasetStatistics(String qosRequestId,
																							Set<InterfaceStatDatasetType> datasetTypes,
																							Set<AggregatedStatType> specialStatTypes,
																							InterfaceStatSortBy sortBy,
																							int topN,
																							Map<DeviceSerial, Map<Integer, String>> devicesInterfacesMap,
																							long startMillis,
																							long endMillis,
																							boolean handleStartStopRecords,
																							ManualBinDuration manualBinDuration,
																							Integer truncateField,
																							Map<DeviceSerial, TimeFilter> deviceTimeFilterMap,
																							UtilizationThresholdSettings thresholdSettings) {
		throw new UnsupportedOperationException("Not implemented");
	}
}
