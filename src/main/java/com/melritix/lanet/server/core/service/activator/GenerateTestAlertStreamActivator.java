/*
 * Runs a background thread that feeds a steady stream of internal test alerts into the alerts
 * manager. It needs only the alerts manager and registers nothing. Start creates and starts the
 * thread, and stop asks the thread to finish through its shutdown synchronizer.
 */
package com.melritix.lanet.server.core.service.activator;

import static com.melritix.lanet.server.core.service.ServerServicesSids.ALERTS_MANAGER_SID;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.alert.AlertDataImpl;
import com.melritix.lanet.commons.core.alerts.alert.AlertDirection;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class GenerateTestAlertStreamActivator extends AutoBundleActivator {

	private static final Logger LOGGER = LogManager.getLogger();

	private AlertGenerator generator;

	public GenerateTestAlertStreamActivator() {
		// The empty second list means this activator publishes no service.
		super(sids(ALERTS_MANAGER_SID), sids());
	}

	@Override
	public void doStart(BundleContext context) throws Exception {
		AlertsManager alertsManager = get(ALERTS_MANAGER_SID);
		generator = new AlertGenerator(alertsManager);
		generator.start();
	}

	@Override
	public void doStop(BundleContext context) throws Exception {
		// Goes through the synchronizer's shutdownAndWait, so stop is tied to the generator loop's
		// acquire and release.
		generator.shutdown();
	}

	private final class AlertGenerator extends Thread {

		/**
		 * With a 100 ms sleep after each alert, the thread produces at most about ten alerts per
		 * second.
		 */
		private static final long GENERATE_ALERT_INTERVAL_MILLIS = 100L;

		private final AlertsManager alertsManager;
		private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();

		public AlertGenerator(AlertsManager alertsManager) {
			if (alertsManager == null) {
				throw new IllegalArgumentException("alertsManager is null");
			}

			this.alertsManager = alertsManager;
		}

		@Override
		public void run() {
			// Each pass has to acquire the synchronizer; once acquire returns false, the loop and
			// the thread end.
			while (shutdown.acquire()) {
				try {
					try {
						generateAlert();
					}
					catch (Exception e) {
						LOGGER.error("", e);
					}

					// The sleep happens while the synchronizer is still held, and finally releases
					// it even if the sleep throws.
					ThreadUtils.sleepUninterruptibly(GENERATE_ALERT_INTERVAL_MILLIS);
				}
				finally {
					shutdown.release();
				}
			}
		}

		private void generateAlert() {
			// Each alert uses the INTERNAL_TEST trigger id, direction UP, three null arguments and
			// a new empty list.
			alertsManager.generateAlert(new AlertDataImpl(Triggers.INTERNAL_TEST.getId(), AlertDirection.UP, null, null, null, new ArrayList<>()));
		}

		public void shutdown() {
			shutdown.shutdownAndWait();
		}

	}

}
