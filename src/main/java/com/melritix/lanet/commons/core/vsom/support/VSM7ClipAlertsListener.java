/*
 * Listens on an ActiveMQ topic for alerts and downloads a clip once the alert reporting its
 * completion arrives. The constructor only stores the connection details, and run() does all the
 * work: it connects, subscribes, then blocks its own thread in a sleep loop. The inner listener
 * runs on the JMS delivery thread. When it sees a matching clip_completed alert, it calls
 * vsomService.downloadClip and interrupts the thread stored in consumerThread. That interrupt
 * makes run() leave its loop and call tearDown, which closes the session and the connection.
 */
package com.melritix.lanet.commons.core.vsom.support;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import javax.jms.Connection;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VSM7ClipAlertsListener implements Runnable, ExceptionListener {

	private static final Logger LOGGER = LogManager.getLogger();
	String userName = null;
	String hostName = null;
	String clipName = null;
	String umsHostName = null;
	String securityToken = null;
	VsomServices vsomService = null;
	private Gson gson = new GsonBuilder().create();

	Connection connection;
	Session session;

	/**
	 * Set by run() to the thread that executes it; the listener interrupts this thread to end the
	 * wait loop, so it must be set before any message can arrive.
	 */
	Thread consumerThread = null;

	public VSM7ClipAlertsListener(VsomServices vsomService, String hostName, String userName, String clipName,
			String umsHostName, String securityToken) {
		this.userName = userName;
		this.hostName = hostName;
		this.clipName = clipName;
		this.vsomService = vsomService;
		this.securityToken = securityToken;
		this.umsHostName = umsHostName;
	}

	public void run() {
		// The broker host comes from the constructor, while the port is fixed.
		String brokerUrl = "tcp://" + hostName + ":61616";
		String topicString = "c.c.p.v.ism.alerts";
		try {
			ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(brokerUrl);

			// The JMS password is the session id held by vsomService, so that id must already be
			// set when run() starts.
			connection = connectionFactory.createConnection(userName, vsomService.getSid());

			// Create a Session
			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

			Topic topic = session.createTopic(topicString);

			// The selector compares two literals and tests no message property, so filtering is
			// left to the listener's checks on the alert body.
			MessageConsumer consumer = session.createConsumer(topic, "2>1");
			consumer.setMessageListener(new MyListener());

			// Recorded before connection.start() so a message delivered right after start already
			// finds a thread to interrupt.
			consumerThread = Thread.currentThread();

			// Start message delivery
			connection.start();

			// Let the client run in a loop until the listener interrupts this thread.
			try {
				// The loop ends either through InterruptedException during a sleep or, if the
				// interrupt lands between sleeps, through this check; both paths reach tearDown.
				while (!Thread.currentThread().isInterrupted()) {
					Thread.sleep(10000);
				}
			} catch (InterruptedException ex) {
				LOGGER.info("-Sleep Interrupted: Clip is ready");
			}

			// If tearDown fails, its JMSException is caught below, which closes the connection a
			// second time.
			tearDown();

		} catch (JMSException e) {
			LOGGER.error("", e);
			// Null when createConnection itself threw, so there is nothing to close.
			if (connection != null) {
				try {
					connection.close();
				} catch (JMSException ce) {
					LOGGER.error("", ce);
				}
			}
		}
	}

	/**
	 * Closes the session first, and the finally block closes the connection even if that fails;
	 * any failure is rethrown as a JMSException carrying the original exception's text, and the
	 * fields are cleared only when both closes succeed.
	 */
	public void tearDown() throws JMSException {
		try {
			try {
				session.close();
			} finally {
				connection.close();
			}
			session = null;
			connection = null;
		} catch (Exception e) {
			throw new JMSException("JMSClient Teardown Failed " + e);
		}
	}

	class MyListener implements MessageListener {

		public void onMessage(Message message) {
			if (message instanceof TextMessage) {
				TextMessage textMessage;
				try {
					textMessage = (TextMessage) message;
					String opCode = textMessage.getStringProperty("msgOpCode");

					String msgType = textMessage.getStringProperty("event_type");
					String affectedResources = textMessage.getStringProperty("affectedResources");
					String text = textMessage.getText();
					LOGGER.info("ActiveMQ onMessage: Received: " + message.toString());
					LOGGER.info("\t MsgOpCode = " + opCode + ", msgType = " + msgType + ", affectedResources = "
							+ affectedResources);

					Vsm7ApiPojos.AlertNotification aN = gson.fromJson(text, Vsm7ApiPojos.AlertNotification.class);

					LOGGER.info("\t alertType = " + aN.alert.alertType + ", lastEventType = "
							+ aN.alert.lastEventType);

					// All three must match: the alert type is clipping, the last event is
					// clip_completed, and the description ends with this listener's clip name, so
					// alerts for other clips are logged and ignored.
					if (aN.alert.alertType.equals("clipping")
							&& aN.alert.lastEventType.equals("clip_completed")
							&& aN.alert.description.endsWith(clipName)) {
						LOGGER.info("ActiveMQ listener: Start clip download");
						// The file is written to the root of C: under the clip name, e.g. clipName
						// "cam1" gives "C:\\cam1.mp4".
						String ret = vsomService.downloadClip(umsHostName, clipName, userName, securityToken,
								"C:\\" + clipName + ".mp4");
						LOGGER.info("ActiveMQ listener: downloadClip: " + ret);
						// Wakes run() only after downloadClip has returned, so teardown never
						// starts while the download is in progress.
						consumerThread.interrupt();
					}

				} catch (JMSException e) {
					LOGGER.error("", e);
				}
			} else {
				LOGGER.info("Received: " + message);
			}

		}
	}

	/**
	 * Logs the notice and takes no other action.
	 */
	public synchronized void onException(JMSException ex) {
		LOGGER.info("JMS Exception occured.  Shutting down client.");
	}
}
