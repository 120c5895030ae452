/*
 * Listens to session events and, when a session stops, asks the job scheduler to cancel every job
 * registered under that session's id; all other event types are ignored.
 */
package com.melritix.lanet.server.core.scheduler;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.server.core.session.SessionEvent;
import com.melritix.lanet.server.core.session.SessionListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.UnableToInterruptJobException;

/**
 * Cancel any jobs associated with a session when the session is stopped.
 */
public class JobSessionStoppedListener implements SessionListener {

	private final JobSchedulerImpl jobScheduler;
	private static final Logger LOGGER = LogManager.getLogger();

	public JobSessionStoppedListener(JobSchedulerImpl jobScheduler) {
		ValidationUtils.checkNull(jobScheduler);
		this.jobScheduler = jobScheduler;
	}

	@Override
	public void sessionEvent(SessionEvent sessionEvent) {
		switch (sessionEvent.getType()) {
		case SESSION_STOPPED:
			SessionId sessionId = sessionEvent.getSessionInfo().getSessionId();
			String sessionIdString = sessionId.getSessionIdString();

			try {
				LOGGER.info("Canceling jobs associated with session: " + sessionIdString);
				// Runtime exceptions from cancelJobs are not caught here and reach whoever
				// dispatches the event.
				jobScheduler.cancelJobs(sessionId);
			} catch (UnableToInterruptJobException e) {
				// Only the session id is logged; the exception itself is dropped.
				LOGGER.warn("Unable to cancel jobs associated with session: " + sessionIdString);
			}
			break;
		default:
			// Do nothing
			break;
		}
	}
}
