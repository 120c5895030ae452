/*
 * Base for webhook message translators. It fixes the delivery type to WEBHOOK, gives subclasses
 * one shared JSON object mapper, and narrows a generic recipient to a WebhookRecipient.
 */
package com.melritix.lanet.server.core.notifications;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melritix.lanet.server.rest.ObjectMapperProvider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class WebhookMessageTranslator extends MessageTranslator<WebhookRecipient, String> {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Created once per class load and shared by every subclass for serialising webhook bodies.
	 */
	protected static final ObjectMapper OBJECT_MAPPER = ObjectMapperProvider.createDefaultObjectMapper();

	public WebhookMessageTranslator(final NotificationKeyType notificationKeyType) {
		super(notificationKeyType, DeliveryKeyType.WEBHOOK);
	}

	/**
	 * Returns the recipient cast to WebhookRecipient. For a null recipient or any other recipient
	 * type it logs an error and returns null.
	 */
	@Override
	public WebhookRecipient parseTargetFromRecipient(final Recipient recipient) {
		if (recipient != null && recipient instanceof WebhookRecipient) {
			return (WebhookRecipient) recipient;
		} else {
			if (recipient == null) {
				LOGGER.error("No recipient provided.");
			} else {
				LOGGER.error("Unable to get the target from the receipient: " + recipient.toString());
			}
		}
		return null;
	}

}
