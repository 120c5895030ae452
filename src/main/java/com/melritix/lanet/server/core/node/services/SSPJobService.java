package com.melritix.lanet.server.core.node.services;

import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.session.CurrentSession;
import com.melritix.lanet.commons.core.tech.netflow.job.NFJobParams;

import org.quartz.JobDataMap;
import org.quartz.JobDetail;

/**
 * Create NOTIFYING Quartz job details for the server.
 */
public class SSPJobService extends ServerSmartProxy {

	/**
	 * The data map key for the client stream listener.
	 */
	private static final String LISTENER_STREAM = "ListenerStream";

	/**
	 * The data map key for the class of the client stream listener object.
	 */
	private static final String LISTENER_STREAM_CLASS = "ListenerStreamClass";

	/**
	 * Creates a new SmartProxy service.
	 * @param clientStreamSender the client stream sender
	 */
	public SSPJobService(ClientStreamSender clientStreamSender) {
		super(clientStreamSender);
	}

	/**
	 * Prepare the given job detail in the server that will notify the client when it fires.
	 *
	 * @param jobDetail the job detail to be notified by
	 * @param listener the listener to be notified
	 * @param listenerType the class of the listener to be notified
	 */
	public void prepareNotifyingJobDetail(JobDetail jobDetail, Object listener, Class<?> listenerType) {
		// Stores only the raw listener and its class. The client-stream proxy is built later by
		// loadPreparedNotifyingJobDetail.
		JobDataMap jobDataMap = jobDetail.getJobDataMap();

		jobDataMap.put(LISTENER_STREAM, listener);
		jobDataMap.put(LISTENER_STREAM_CLASS, listenerType);
	}

	/**
	 * Complete the preparation of the notifying job details for the Quartz scheduler.
	 *
	 * @param jobDetail The job's detail that was prepared by prepareNotifyingJobDetail.
	 */
	public void loadPreparedNotifyingJobDetail(JobDetail jobDetail) {
		JobDataMap jobDataMap = jobDetail.getJobDataMap();

		// Only the listener key is checked. The class entry is assumed to have been stored with it
		// by prepareNotifyingJobDetail.
		if (jobDataMap.containsKey(LISTENER_STREAM)) {
			Object listener = jobDataMap.get(LISTENER_STREAM);
			Class<?> listenerType = (Class<?>) jobDataMap.get(LISTENER_STREAM_CLASS);

			loadNotifyingJobDetail(jobDetail, listener, listenerType);
		} else {
			throw new IllegalArgumentException("prepareNotifyingJobDetail() must be called before loadPreparedNotifyingJobDetail().");
		}
	}

	/**
	 * Create the given job detail that will notify the listener when it fires.
	 *
	 * @param <L> type of the object to send notifications
	 *
	 * @param jobDetail the job detail to be notified by
	 * @param listener the listener to be notified
	 * @param listenerType the class of the listener to be notified
	 */
	@SuppressWarnings("unchecked")
	private <L> void loadNotifyingJobDetail(JobDetail jobDetail, Object listener, Class<L> listenerType) {
		// Each job gets its own recipient list holding only this listener, so notifications from
		// one job never reach another job's listener.
		ClientStreamSender.RecipientList recipientList = getClientStreamSender().createRecipientList();

		addRecipient(recipientList, listener);

		L listenerBean = recipientList.getBeanInvocationSender(listenerType);

		JobDataMap jobDataMap = jobDetail.getJobDataMap();

		// Records the session of the thread calling this method. Loading must therefore happen
		// within the client's session.
		jobDataMap.put(NFJobParams.SESSION_ID.getName(), CurrentSession.getSessionId());
		// The job sees the proxy bean under this key. Calls on it are sent to the listener's
		// client stream, not to the stored object itself.
		jobDataMap.put("NotifiedListener", listenerBean);
	}

}
