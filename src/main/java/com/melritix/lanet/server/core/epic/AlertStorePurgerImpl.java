/*
 * Runs a periodic purge of old alert store data on a shared scheduler, switched on or off by the
 * alert store config. The constructor applies the current config and registers a listener, and
 * each config event applies the new config the same way. Applying it updates the purge age and
 * calls start() or stop() from AbstractService, which lead to doStart or doStop. Each run computes
 * a cutoff from the current time and the latest purge age. A failing run is logged and sent as an
 * advisory to all users.
 */
package com.melritix.lanet.server.core.epic;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.service.AbstractService;
import com.melritix.lanet.commons.core.configmanager.AlertStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SampleBaseConfig;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.advisory.AdvisoryParams;
import com.melritix.lanet.server.core.advisory.AdvisoryParamsBuilder;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An alertstore data purger implementation.  Performs scheduled (hourly) background purging of alertStore data older than
 * a configurable age.
 */
@ThreadSafe
public final class AlertStorePurgerImpl extends AbstractService {

	private static final Logger LOGGER = LogManager.getLogger();
	
	/**
	 * The first run comes 5 minutes after start. After that, each run begins 1 hour after the
	 * previous one finishes, because scheduleWithFixedDelay spaces runs from the end of the last
	 * run.
	 */
	private static final long INITIAL_PURGE_INTERVAL_MILLIS = 300000;
	private static final long PURGE_INTERVAL_MILLIS = 3600000;
	
	private AlertStoreManager alertStore;
	private AdvisoryForwarder advisoryForwarder;
	private final SdfConfigListener configListener;

	private final ScheduledExecutorService scheduler = ThreadManagement.getSharedScheduledExecutorService();

	/**
	 * Written by setConfig and read on the scheduler thread inside PurgeTask.run.
	 */
	private volatile long purgeAge;

	private PurgeTask purgeTask;
	private ScheduledFuture<?> future;
	
	public AlertStorePurgerImpl(AlertStoreManager alertStore, SdfConfigManager configManager, AdvisoryForwarder advisoryForwarder) {
		this.configListener = new ConfigListener();
    	
		if (alertStore == null) throw new IllegalArgumentException("alertStore is null");
		if (configManager == null) throw new IllegalArgumentException("configManager is null");
    	if (advisoryForwarder == null) throw new IllegalArgumentException("advisoryManager is null");
		this.alertStore = alertStore;
		this.advisoryForwarder = advisoryForwarder;
		// The initial config is applied before the listener is registered, so it may already start
		// the purge here.
		setConfig(configManager.getAlertStoreConfig());    	
		configManager.addSdfConfigListener(configListener);
	}

	private void setConfig(SampleBaseConfig config) {
		if (config == null) throw new IllegalArgumentException("config is null");
		this.purgeAge = config.getPurgeAge();
		if (config.isPurgeAutomatically()) {
			start();
		} else {
			stop();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melritix.commons.service.AbstractService#doStart()
	 */
	@Override
	protected void doStart() {
		purgeTask = new PurgeTask();
		future = scheduler.scheduleWithFixedDelay(purgeTask, INITIAL_PURGE_INTERVAL_MILLIS, PURGE_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melritix.commons.service.AbstractService#doStop()
	 */
	@Override
	protected void doStop() {
		// Passing false lets a purge already in progress finish. purgeTask.cancel then waits on
		// the same lock that run holds, and its flag makes any run that has not yet entered the
		// synchronized block do nothing.
		future.cancel(false);
		future = null;
		purgeTask.cancel();		
		purgeTask = null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melritix.commons.service.AbstractService#doShutDown()
	 */
	@Override
	protected void doShutDown() {
		// Null checks are needed here because shutdown may follow a stop, or come without any
		// start, when both fields are already null.
		if (future != null) {
			future.cancel(false);
			future = null;
		}
		if (purgeTask != null) {
			purgeTask.cancel();		
			purgeTask = null;
		}
	}

	private class PurgeTask implements Runnable {

		private boolean cancelled;
		
		@Override
		public void run() {
			synchronized (this) {
				if (!cancelled) {			
					try {
						// The cutoff is now minus the purge age. For example, a purge age of
						// 86400000 ms at now 1000000000000 purges data before 999913600000.
						long purgeBeforeMillis = System.currentTimeMillis() - purgeAge; 
				        LOGGER.info(String.format("performing background alertstore purge, for data older than %tc", purgeBeforeMillis));
						alertStore.purgeBefore(purgeBeforeMillis);
				        LOGGER.info("background alertstore purge complete");
					} catch (Exception e) {
				        handleFailure(e);
				    }
				}
			}
		}

		private void handleFailure(Throwable t) {
			String title = "Error Encountered During Background Purge";
			String errorMsg = "Scheduled purge failed.";
			// The full stack trace becomes the advisory payload, while the log gets the message
			// and the throwable.
			StringWriter detailBuffer = new StringWriter();
			PrintWriter detailPrintWriter = new PrintWriter(detailBuffer);
			t.printStackTrace(detailPrintWriter);
			detailPrintWriter.close();
			String detail = detailBuffer.toString();
			LOGGER.warn(errorMsg, t);
			AdvisoryParams params = AdvisoryParamsBuilder
					.create(title, errorMsg)
					.asDurable()
					.asError()
					.withPayload(detail)
					.finish();
			advisoryForwarder.forwardAdvisory(params, AdvisoryForwarder.Type.ALL_USERS);
		}

		public void cancel() {
			synchronized (this) {
				cancelled = true;
			}
		}
	}

	private class ConfigListener extends SdfConfigAdapter {

		@Override
		public void alertStoreSampleBaseConfigEvent(AlertStoreSampleBaseConfigEvent evt) {
			setConfig(evt.getAlertStoreSampleBaseConfig());
		}

	}
}
