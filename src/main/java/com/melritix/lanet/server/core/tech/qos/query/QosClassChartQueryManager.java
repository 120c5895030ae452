/*
 * Turns flow store poll events into QoS class chart updates for one device, path and object pair.
 * Each accepted poll submits a QosClassSetupQueryTask to the shared executor, with the poll's time
 * as the end of the chart window. The resulting chart is wrapped in a QosClassChartDataEvent keyed
 * by this manager's query key and fired. Polls are ignored after close and while the previously
 * submitted query has not finished.
 */
package com.melritix.lanet.server.core.tech.qos.query;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tech.qos.util.QosObjectPair;
import com.melritix.lanet.commons.remote.dto.qos.clazz.QosClassChartDataEvent;
import com.melritix.lanet.commons.remote.dto.qos.clazz.QosClassChartDto;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreInsertionEvent;
import com.melritix.lanet.server.core.tech.qos.QosNodeDataServices;
import com.melritix.lanet.server.core.tech.query.AbstractQueryManager;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;

import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QosClassChartQueryManager extends AbstractQueryManager<QosClassChartDataEvent> {
	private static final Logger LOGGER = LogManager.getLogger();

	private final DeviceSerial serial;
	private final Collection<String> path;
	private final QosNodeDataServices services;
	private final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager;
	private final SiteResolver siteResolver;
	private final ServerToNodeSettingsService serverToNodeSettingsService;
	private final QosObjectPair qosObjectPair;

	/**
	 * Holds the most recently submitted query and is null until the first poll; it is used only to
	 * skip polls while that query is still running.
	 */
	private Future<Void> future;
	/**
	 * Volatile because close and the poll callback may run on different threads.
	 */
	private volatile boolean closed;

	public QosClassChartQueryManager(QosNodeDataServices services,
			SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager, SiteResolver siteResolver,
			ServerToNodeSettingsService serverToNodeSettingsService, DeviceSerial serial, Collection<String> path,
			QosObjectPair qosObjectPair, String key) {
		// qosObjectPair is not checked here, but QosClassSetupQueryTask rejects null when it is
		// built inside the submitted query, so such a failure is logged there.
		super(serial, key);

		ValidationUtils.checkNull(services);
		ValidationUtils.checkNull(snmpStoreSchemaVersionManager);
		ValidationUtils.checkNull(siteResolver);
		ValidationUtils.checkNull(serverToNodeSettingsService);
		ValidationUtils.checkNull(serial);
		ValidationUtils.checkNull(path);

		this.services = services;
		this.snmpStoreSchemaVersionManager = snmpStoreSchemaVersionManager;
		this.siteResolver = siteResolver;
		this.serverToNodeSettingsService = serverToNodeSettingsService;
		this.serial = serial;
		this.path = path;
		this.qosObjectPair = qosObjectPair;
	}

	@Override
	public void flowStorePollEvent(FlowStoreInsertionEvent pollEvent) {
		// A finished future, whether it succeeded or failed, lets the next poll start a fresh
		// query. A pending one makes this poll a no-op rather than queueing a second query.
		if (closed || ((future != null) && !future.isDone())) {
			return;
		}

		future = ThreadManagement.getSharedExecutorService().submit(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				try {
					// The chart window ends at the poll event's timestamp rather than at the
					// current time.
					QosClassSetupQueryTask task = new QosClassSetupQueryTask(services, siteResolver, snmpStoreSchemaVersionManager,
							serverToNodeSettingsService, serial, path, pollEvent.getTimeInMillis(), qosObjectPair);
					QosClassChartDto chartDto = task.getChartData();
					QosClassChartDataEvent event = new QosClassChartDataEvent(getQueryKey(), chartDto);
					fireDataEvent(event);
				} catch (Exception e) {
					// Rethrowing after logging completes the future exceptionally; since isDone is
					// then true, later polls still submit new queries.
					LOGGER.error("QoS class chart query failed for " + getQueryKey(), e);
					throw e;
				}

				return null;
			}
		});
	}

	@Override
	public void close() {
		// Only stops new submissions; a query already running still completes and fires its event.
		this.closed = true;
	}
}
