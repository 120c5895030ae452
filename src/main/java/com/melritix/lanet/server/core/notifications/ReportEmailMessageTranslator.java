/*
 * Turns a report-job notification payload into email content: a subject line, and HTML and plain
 * bodies rendered from two templates kept in the class's "template" resource folder.
 * parseBodyFromPayload branches on the payload's runtime type: a file result, a message result, a
 * bare buffered result, a not-completed exception, or anything else. For each case it calls the
 * private helpers to build the body sentence, the state string and the subject parts, and collects
 * them in one data map. When the recipient carries a results URL, generateBodyMessage adds a link
 * to it, built by injectMetadata from the result id and, for scheduled reports, the schedule group
 * id. Only file results sent to attachment recipients get files attached, and each successfully
 * rendered message embeds the same logo.
 */
package com.melritix.lanet.server.core.notifications;

import com.melritix.commons.io.DataSourceAdapter;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.reporting.FreeMarkerUtils;
import com.melritix.lanet.commons.email.MessageContent;
import com.melritix.lanet.server.core.reporting.ReportExecutionId;
import com.melritix.lanet.server.core.reporting.ReportExecutionQueueState;
import com.melritix.lanet.server.core.reporting.ReportExecutionSpec;
import com.melritix.lanet.server.core.resultstore.BufferedResult;
import com.melritix.lanet.server.core.resultstore.FileResult;
import com.melritix.lanet.server.core.resultstore.JobMetadata;
import com.melritix.lanet.server.core.resultstore.MessageResult;
import com.melritix.lanet.server.core.resultstore.ResultMetadata;
import com.melritix.lanet.server.core.resultstore.ResultType;
import com.melritix.lanet.server.core.resultstore.ScheduleMetadata;
import com.melritix.lanet.server.core.userid.UserIdManager;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.reports.RestReportExecutionResultCallback;
import com.melritix.lanet.server.rest.reports.RestReportExecutionSpec;
import com.melritix.lanet.server.rest.responses.ScheduleGroupResponse;

import freemarker.template.Configuration;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.activation.URLDataSource;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReportEmailMessageTranslator extends EmailMessageTranslator {

	/**
	 * Prefix of every subject line built in parseBodyFromPayload.
	 */
	private static final String PRODUCT_NAME = "LiveNX";
	private static final String PLAIN_CONTENT_TEMPLATE_RESOURCE = "plain_report_email_message.ftl";
	private static final String HTML_CONTENT_TEMPLATE_RESOURCE = "html_report_email_message.ftl";
	/**
	 * Keys of the data map that both templates read. The logo field holds the content id "logo",
	 * which matches the name given to the embedded logo at the end of parseBodyFromPayload, so the
	 * HTML template can reference the inline image.
	 */
	private static final String TEMPLATE_MESSAGE_FIELD = "message";
	private static final String TEMPLATE_REPORT_NAME_FIELD = "reportName";
	private static final String TEMPLATE_LOGO_FIELD = "logoCid";
	private static final String TEMPLATE_LOGO_VALUE = "logo";
	private static final String TEMPLATE_STATE_FIELD = "state";

	private static final String LOGO_RESOURCE = "/com/melritix/lanet/commons/ui/images/email_header_logo.png";
	/**
	 * Built once when the class loads and shared by every instance. The resource path is resolved
	 * through another class's getResource.
	 */
	private static final DataSource LOGO_DATA_SOURCE = new URLDataSource(
			com.melritix.lanet.commons.core.alerts.notification.EmailNotifier.class.getResource(LOGO_RESOURCE));

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Template configuration, created once per translator and reused for every merge.
	 */
	private final Configuration config;

	public ReportEmailMessageTranslator(final UserIdManager userIdManager) {
		super(NotificationKeyType.REPORT_JOB, userIdManager);
		config = FreeMarkerUtils.createConfig(ReportEmailMessageTranslator.class, "template");
	}

	/**
	 * Returns null only when the payload is null; otherwise it always returns a MessageContent,
	 * even when rendering fails. The recipient must not be null.
	 */
	@Override
	public MessageContent parseBodyFromPayload(final Recipient recipient, final Object payload) {
		ValidationUtils.checkNull(recipient);
		MessageContent content = null;

		if (payload != null) {
			content = new MessageContent();
			final Map<String, Object> data = new HashMap<>();
			data.put(TEMPLATE_LOGO_FIELD, TEMPLATE_LOGO_VALUE);

			// Only unresolved sharing recipients carry a results URL. For any other recipient it
			// stays null, and generateBodyMessage then leaves out the link sentence.
			String resultsUrl = null;
			if (recipient instanceof UnresolvedSharingRecipient) {
				resultsUrl = ((UnresolvedSharingRecipient) recipient).getResultsUrl();
			}

			// An exception thrown anywhere in this block is caught below, including the
			// IllegalArgumentException from injectMetadata for a null result id. The content then
			// keeps any subject already set, gets the exception message as its plain body, and has
			// no HTML body or logo.
			try {
				if (payload instanceof FileResult) {
					final FileResult fileResult = (FileResult) payload;
					final BufferedResult bufferedResult = fileResult.getBufferedResult();
					final String name = bufferedResult.getMetadata().getName();
					final String message = fileResult.getMessage();
					final String bodyMessage = generateBodyMessage(bufferedResult, resultsUrl, message);
					final String resultType = bufferedResult.getMetadata().getType().getDisplayName();
					final String stateString = generateStateString(bufferedResult);

					data.put(TEMPLATE_REPORT_NAME_FIELD, name);
					data.put(TEMPLATE_MESSAGE_FIELD, bodyMessage);
					data.put(TEMPLATE_STATE_FIELD, stateString);

					// For example, a type display name "Report" and a name "Daily" give "<prefix>
					// - Report - Daily is available".
					final String emailSubject = String.format("%s - %s - %s is available", PRODUCT_NAME, resultType, name);
					content.setSubject(emailSubject);

					// Attachments are added only for file results, and only when the recipient is
					// an AttachmentRecipient. Each file's name and size are logged before it is
					// wrapped as a data source.
					if (recipient instanceof AttachmentRecipient) {
						for (final File file : fileResult.getFileList()) {
							LOGGER.info("Attaching file {}: {} Bytes", file.getName(), file.length());
							content.addAttachment(new FileDataSource(file));
						}
					}
				} else if (payload instanceof MessageResult) {
					// Same as the file-result case, but without attachments. The result's own
					// message is appended to the body.
					final MessageResult messageResult = (MessageResult) payload;
					final BufferedResult bufferedResult = messageResult.getBufferedResult();
					final String name = bufferedResult.getMetadata().getName();
					final String bodyMessage = generateBodyMessage(bufferedResult, resultsUrl, messageResult.getMessage());
					final String resultType = bufferedResult.getMetadata().getType().getDisplayName();
					final String stateString = generateStateString(bufferedResult);

					data.put(TEMPLATE_REPORT_NAME_FIELD, name);
					data.put(TEMPLATE_MESSAGE_FIELD, bodyMessage);
					data.put(TEMPLATE_STATE_FIELD, stateString);

					final String emailSubject = String.format("%s - %s - %s is available", PRODUCT_NAME, resultType, name);
					content.setSubject(emailSubject);
				} else if (payload instanceof BufferedResult) {
					// A bare buffered result has no message of its own, so the body holds only the
					// state sentence and the optional link.
					final BufferedResult bufferedResult = (BufferedResult) payload;
					final String name = bufferedResult.getMetadata().getName();
					final String bodyMessage = generateBodyMessage(bufferedResult, resultsUrl, null);
					final String resultType = bufferedResult.getMetadata().getType().getDisplayName();
					final String stateString = generateStateString(bufferedResult);

					data.put(TEMPLATE_REPORT_NAME_FIELD, name);
					data.put(TEMPLATE_MESSAGE_FIELD, bodyMessage);
					data.put(TEMPLATE_STATE_FIELD, stateString);

					final String emailSubject = String.format("%s - %s - %s is available", PRODUCT_NAME, resultType, name);
					content.setSubject(emailSubject);
				} else if (payload instanceof RestReportExecutionResultCallback.NotCompletedException) {
					// The name and type come from the failed result's metadata and are null when
					// it has none. The subject then falls back in three steps: name and type, name
					// only, or a generic "Problem with job". In this branch the report name put
					// into the map can be null.
					final RestReportExecutionResultCallback.NotCompletedException notCompletedException = (RestReportExecutionResultCallback.NotCompletedException) payload;
					final String name = generateNotCompletedSubject(notCompletedException);
					final String resultType = generateNotCompletedReportType(notCompletedException);
					final String stateMessage = generateStateString(notCompletedException.getResult());

					if (name != null && resultType != null) {
						content.setSubject(String.format("%s - %s - %s is unavailable", PRODUCT_NAME, resultType, name));
					} else if (name != null) {
						content.setSubject(String.format("%s - %s is unavailable", PRODUCT_NAME, name));
					} else {
						content.setSubject(String.format("%s - %s", PRODUCT_NAME, "Problem with job"));
					}

					data.put(TEMPLATE_REPORT_NAME_FIELD, name);
					data.put(TEMPLATE_MESSAGE_FIELD, generateNotCompletedBody(notCompletedException));
					data.put(TEMPLATE_STATE_FIELD, stateMessage);
				} else {
					LOGGER.warn("Unable to correctly parse the payload, using its string");
					final String encodedMessage = payload.toString();
					content.setSubject(String.format("%s - %s", PRODUCT_NAME, "Problem with job"));
					data.put(TEMPLATE_REPORT_NAME_FIELD, "Unsupported Payload Type");
					data.put(TEMPLATE_MESSAGE_FIELD, encodedMessage);
					data.put(TEMPLATE_STATE_FIELD, ReportExecutionQueueState.UNKNOWN.name());
				}

				// Both templates read the same data map. The HTML one renders first, so a failure
				// there leaves neither body set before the catch runs.
				final String html = FreeMarkerUtils.mergeTemplate(config, data, HTML_CONTENT_TEMPLATE_RESOURCE);
				final String plain = FreeMarkerUtils.mergeTemplate(config, data, PLAIN_CONTENT_TEMPLATE_RESOURCE);
				content.setHtmlBody(html);
				content.setPlainBody(plain);
				content.addEmbedment(new DataSourceAdapter(LOGO_DATA_SOURCE, "logo"));
			} catch (final Exception e) {
				LOGGER.error("An error occurred while generating message content for email notification", e);
				content.setPlainBody(e.getMessage());
			}
		}
		return content;
	}

	/**
	 * Returns the enum constant name of the result's state, or UNKNOWN's name when the metadata or
	 * the state is null. The buffered result itself must not be null.
	 */
	private String generateStateString(final BufferedResult bufferedResult) {
		String stateString = ReportExecutionQueueState.UNKNOWN.name();
		final ResultMetadata metadata = bufferedResult.getMetadata();
		final ReportExecutionQueueState state = metadata != null ? metadata.getState() : null;

		if (state != null) {
			stateString = state.name();
		}
		return stateString;
	}

	private String generateBodyMessage(final BufferedResult bufferedResult, final String resultsUrl, final String message) {
		ValidationUtils.checkNull(bufferedResult);
		final ResultMetadata metadata = bufferedResult.getMetadata();
		final String name = metadata.getName();
		// A null state becomes UNKNOWN, so it reaches the default branch and logs a warning.
		final ReportExecutionQueueState state = metadata.getState() != null ? metadata.getState() : ReportExecutionQueueState.UNKNOWN;

		final StringBuilder bodyBuilder = new StringBuilder();
		bodyBuilder.append(name);

		// Only CANCELLED, COMPLETED and FAILED have their own wording; every other state gets the
		// generic "not handled properly" text.
		switch (state) {
			case CANCELLED:
				bodyBuilder.append(" was cancelled, but there may be partial results.");
				break;
			case COMPLETED:
				bodyBuilder.append(" was successfully ran.");
				break;
			case FAILED:
				bodyBuilder.append(" did not run successfully.");
				break;
			default:
				LOGGER.warn("The provided state is not handled properly: " + state);
				bodyBuilder.append(" was not handled properly.");
				break;
		}

		// The URL is rewritten by injectMetadata, which throws when the result id is null; that
		// exception surfaces in parseBodyFromPayload's catch.
		if (resultsUrl != null) {
			bodyBuilder.append(" These results can be found at ");
			bodyBuilder.append(injectMetadata(resultsUrl, metadata));
		}

		// append error/success message from job result
		if (message != null && !message.isEmpty()) {
			// The separator is added only for a non-empty message, so the body never ends with a
			// dangling ". ".
			bodyBuilder.append(". ");
			bodyBuilder.append(message);
		}

		return bodyBuilder.toString();
	}

	/**
	 * Injects the result id and, if applicable, the schedule group id into the url
	 *
	 * @param resultUrl
	 *            - The url that points to the results
	 * @param resultMetadata
	 *            - The ResultMetadata to attempt to inject into the result Url
	 * @return - The formatted result url with either the result id appended as a path segment or query parameters added for the result id and the schedule group id
	 */
	private static String injectMetadata(final String resultUrl, final ResultMetadata resultMetadata) {
		ValidationUtils.checkNull(resultMetadata);
		ValidationUtils.checkEmptyString(resultUrl);

		// The trailing slash is removed first, so that appending "/" + id or "?resultId=..." never
		// produces "//" or "/?".
		final String formattedResultUrl = formatResultUrl(resultUrl);
		final UUID resultId = resultMetadata.getId();

		if (resultId != null) {
			final String resultIdString = resultId.toString();

			String queryParams = null;

			if (ResultType.SCHEDULED_REPORT.equals(resultMetadata.getType())) {
				final JobMetadata additionalMetadata = resultMetadata.getAdditionalMetadata();

				if (additionalMetadata != null && additionalMetadata instanceof ScheduleMetadata) {
					final ScheduleMetadata scheduleMetadata = (ScheduleMetadata) additionalMetadata;
					final ScheduleGroupResponse scheduledGroupInfo = scheduleMetadata.getScheduledGroupInfo();

					if (scheduledGroupInfo != null) {
						final String scheduleGroupIdString = scheduledGroupInfo.getId();

						// Add the metadata to the url query params
						queryParams = "?resultId=" + resultIdString + "&scheduledGroupId=" + scheduleGroupIdString;
					}
				}
			}

			// If the queryParams still are null at this point then we can just append the resultIdString
			// because this is not a schedule group
			if (queryParams == null) {
				queryParams = "/" + resultIdString;
			}

			return formattedResultUrl + queryParams;
		} else {
			throw new IllegalArgumentException("Unable to inject metadata for email message, null resultId not allowed");
		}
	}

	/**
	 * Requires a non-null and not-empty string to be passed. In the event that a result url ends with a '/', it will remove it
	 */
	private static String formatResultUrl(final String resultUrl) {
		ValidationUtils.checkEmptyString(resultUrl);
		if (resultUrl.endsWith("/")) {
			return resultUrl.substring(0, resultUrl.length() - 1);
		} else {
			return resultUrl;
		}
	}

	/**
	 * Uses the job name only when the spec is a RestReportExecutionSpec. The error text is the
	 * user message for a JsonRestApiException, and otherwise the full stack trace of the stored
	 * exception.
	 */
	private String generateNotCompletedBody(final RestReportExecutionResultCallback.NotCompletedException notCompletedException) {
		final ReportExecutionId reportExecutionId = notCompletedException.getReportExecutionId();
		final ReportExecutionSpec<?> reportExecutionSpec = notCompletedException.getReportExecutionSpec();

		RestReportExecutionSpec restReportExecutionSpec = null;
		if (reportExecutionSpec instanceof RestReportExecutionSpec) {
			restReportExecutionSpec = (RestReportExecutionSpec) reportExecutionSpec;
		}

		final Exception exception = notCompletedException.getException();

		String exceptionString = null;
		if (exception instanceof JsonRestApiException) {
			exceptionString = ((JsonRestApiException) exception).getUserMessage();
		} else {
			exceptionString = ExceptionUtils.getStackTrace(exception);
		}

		final String body = restReportExecutionSpec != null
				? String.format("There was a problem when attempting to run the job '%s' for: %s, %s", restReportExecutionSpec.getName(),
						reportExecutionId.getIdentifierString(), exceptionString)
				: String.format("There was a problem when attempting to run the job: %s, %s", reportExecutionId.getIdentifierString(), exceptionString);

		return body;
	}

	/**
	 * Returns the type display name of the failed result, or null when it has no metadata; a null
	 * return drives the subject fallback in parseBodyFromPayload.
	 */
	private String generateNotCompletedReportType(final RestReportExecutionResultCallback.NotCompletedException notCompletedException) {
		final ResultMetadata metadata = notCompletedException.getResult().getMetadata();
		return metadata != null ? metadata.getType().getDisplayName() : null;
	}

	/**
	 * Returns the failed result's metadata name, or null when it has no metadata. The caller uses
	 * it both in the subject and as the template's report name.
	 */
	private String generateNotCompletedSubject(final RestReportExecutionResultCallback.NotCompletedException notCompletedException) {
		final ResultMetadata metadata = notCompletedException.getResult().getMetadata();
		return metadata != null ? metadata.getName() : null;
	}

}
