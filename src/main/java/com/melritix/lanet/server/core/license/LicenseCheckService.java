/*
 * Runs one license check at startup and then one a day at midnight in the license's billing time
 * zone, by driving a LicenseCheckCallable through a scheduled task executor. start must be called
 * first: it runs the immediate check with the initial source label and only then schedules the
 * daily task. When notified of a license properties change, it cancels the daily task and
 * re-creates it if the billing time zone differs, so runs follow midnight in the new zone.
 * shutdown stops the executor.
 */
package com.melritix.lanet.server.core.license;

import com.melritix.commons.concurrent.SequentialNameThreadFactory;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.license.LicenseMiscProperties;
import com.melritix.lanet.commons.core.netflow.util.StrictSingleScheduledTaskExecutor;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseCheckService implements LicensePropertiesChangeListener {
		
	private static final Logger LOGGER =	LogManager.getLogger();

	/**
	 * The daily period in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	private static final long twentyFourHours = 24L * 60L * 60L * 1000L; 
	
	
	private final StrictSingleScheduledTaskExecutor licenseCheckTimer;
	private final String initialCheckSource;
	private ServerLicensePropertiesService licensePropertiesService;
	
	private final LicenseCheckCallable callable;
	
	public LicenseCheckService(final String initialCheckSource, final LicenseCheckCallable callable,
							   final ServerLicensePropertiesService licensePropertiesService){
		ValidationUtils.checkNull(initialCheckSource);
		ValidationUtils.checkNull(callable);
		ValidationUtils.checkNull(licensePropertiesService);
		
		final String baseThreadName = "LicenseCheckTimer";
		final SequentialNameThreadFactory threadFactory = new SequentialNameThreadFactory(baseThreadName);
		this.licenseCheckTimer = StrictSingleScheduledTaskExecutor.newInstance(threadFactory);
		
		this.initialCheckSource = initialCheckSource;
		this.callable = callable;
		this.licensePropertiesService = licensePropertiesService;		
	}

	public void start() {
		try {

			// Runs on the caller's thread; if it throws, the catch below logs the error and the
			// daily task is never scheduled.
			callable.checkLicenseState(initialCheckSource);
			scheduleLicenseCheckService();

		} catch (Exception ex) {
			LOGGER.error("An unexpected problem occurred while checking the license", ex);
		}
	}
	
	public void shutdown() {
		licenseCheckTimer.shutdownNow();
	}
	
	private void scheduleLicenseCheckService() {
		
		// Next midnight in the billing zone: at 15:30 local time, adding a day and truncating to
		// days gives 00:00 of the following day, so the first scheduled run is 8.5 hours away.
		final Date firstExecutionTime = Date.from(
				ZonedDateTime.now(licensePropertiesService.getMiscProperties().getBillingTimeZoneId())
				.plusDays(1).truncatedTo(ChronoUnit.DAYS)
				.toInstant());
		
		final boolean fixedRate = true;
		licenseCheckTimer.scheduleAtFixedRate(new RunnableFutureCallableWrapper(callable), 
						firstExecutionTime, 
						twentyFourHours, 
						TimeUnit.MILLISECONDS,
						fixedRate);
	}
	
	@Override
	public void licensePropertiesChanged(final LicenseFeatures oldLicenseFeatures, final LicenseFeatures newLicenseFeatures,
											final LicenseMiscProperties oldLicenseMiscProperties,
											final LicenseMiscProperties newLicenseMiscProperties) {
		
		// Only a time zone change reschedules; the old task is cancelled first so that the
		// schedule computed from the old zone's midnight stops before the new one starts.
		if (!oldLicenseMiscProperties.getBillingTimeZoneId().equals(newLicenseMiscProperties.getBillingTimeZoneId())) {
			licenseCheckTimer.cancelTask();
			scheduleLicenseCheckService();
		}		
	}
	
	private Object billingTimeZoneId() {
		return licensePropertiesService.getMiscProperties().getBillingTimeZoneId();
	}
}
