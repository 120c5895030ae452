/*
 * Turns a report-job payload into a JSON webhook body. It takes the result metadata from the same
 * four payload types the email translator recognises, builds a queue status response from it, and
 * serialises that with the shared object mapper. It returns null for a null payload, an
 * unrecognised type, missing metadata or a serialisation failure, and WebhookNotifier throws
 * IllegalArgumentException on a null body.
 */
package com.melritix.lanet.server.core.notifications;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.resultstore.BufferedResult;
import com.melritix.lanet.server.core.resultstore.FileResult;
import com.melritix.lanet.server.core.resultstore.MessageResult;
import com.melritix.lanet.server.core.resultstore.ResultMetadata;
import com.melritix.lanet.server.rest.reports.RestReportExecutionResultCallback;
import com.melritix.lanet.server.rest.responses.reporting.QueueStatusResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReportWebhookMessageTranslator extends WebhookMessageTranslator {

	private static final Logger LOGGER = LogManager.getLogger();

	public ReportWebhookMessageTranslator() {
		super(NotificationKeyType.REPORT_JOB);
	}

	@Override
	public String parseBodyFromPayload(final Recipient recipient, final Object payload) {
		ValidationUtils.checkNull(recipient);

		String body = null;
		if (payload != null) {
			// Stays null for any other payload type, or when the matched result has no metadata,
			// and then no body is produced.
			ResultMetadata metadata = null;

			if (payload instanceof FileResult) {
				final FileResult fileResult = (FileResult) payload;
				final BufferedResult bufferedResult = fileResult.getBufferedResult();
				metadata = bufferedResult.getMetadata();
			} else if (payload instanceof MessageResult) {
				final MessageResult messageResult = (MessageResult) payload;
				final BufferedResult bufferedResult = messageResult.getBufferedResult();
				metadata = bufferedResult.getMetadata();
			} else if (payload instanceof BufferedResult) {
				final BufferedResult bufferedResult = (BufferedResult) payload;
				metadata = bufferedResult.getMetadata();
			} else if (payload instanceof RestReportExecutionResultCallback.NotCompletedException) {
				final RestReportExecutionResultCallback.NotCompletedException exception = (RestReportExecutionResultCallback.NotCompletedException) payload;
				// For a not-completed exception, the metadata comes from the result stored in the
				// exception.
				metadata = exception.getResult().getMetadata();
			}

			if (metadata != null) {
				// A serialisation failure is logged and swallowed, so the method returns null
				// rather than throwing.
				try {
					final QueueStatusResponse request = QueueStatusResponse.newInstanceFromMetadata(metadata);
					body = OBJECT_MAPPER.writeValueAsString(request);
				} catch (final JsonProcessingException e) {
					LOGGER.error("Unable to parse object into JSON", e);
				}
			}
		}

		return body;
	}

}
