/*
 * Delivers a notification over HTTP. The translator picks the webhook target and builds the body,
 * and the client sends the body with the recipient's authorization header. Non-200 replies are
 * logged as warnings, and a 200 reply's body is logged only at debug level. Connection, timeout
 * and other request failures are logged and not rethrown, while a null URL or body throws
 * IllegalArgumentException before any request.
 */
package com.melritix.lanet.server.core.notifications;

import com.melritix.lanet.server.rest.HttpClient;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WebhookNotifier extends Notifier {

	private static final Logger LOGGER = LogManager.getLogger();

	private final HttpClient httpClient;
	private final WebhookMessageTranslator translator;

	/**
	 * Creates one HTTP client per notifier and keeps the same translator that is passed to the
	 * base class.
	 */
	public WebhookNotifier(final WebhookMessageTranslator translator) throws Exception {
		super(translator);
		this.httpClient = new HttpClient();
		this.translator = translator;
	}

	@Override
	public void notify(final Subject subject, final Recipient recipient, final Object payload) {
		final WebhookRecipient urlRecipient = translator.parseTargetFromRecipient(recipient);
		final String urlString = urlRecipient.getUrl();
		final String authorizationHeader = urlRecipient.getAuthorizationHeader();
		final String body = translator.parseBodyFromPayload(recipient, payload);

		// A null body, for example from a payload without metadata, throws here instead of sending
		// an empty request.
		if (urlString != null && body != null) {
			// Try-with-resources closes the response on every path.
			try (final Response response = httpClient.executeRequest(urlString, body, authorizationHeader)) {
				// Only status 200 counts as success; any other code, including other 2xx codes
				// such as 204, is logged as a bad response.
				if (javax.ws.rs.core.Response.Status.OK.getStatusCode() != response.code()) {
					logBadResponse(response);
				} else if (LOGGER.isDebugEnabled()) {
					// Reading the body is guarded, so a read failure only costs the debug line.
					try {
						LOGGER.debug(response.body() != null ? response.body().string() : "Null response body");
					} catch (final Exception e) {
						LOGGER.debug("Unable to read the response entity");
					}
				}
			} catch (final ConnectException e) {
				LOGGER.warn("Unable to connect to endpoint: {} Error Message: {}", urlString, e.getMessage());
			} catch (final SocketTimeoutException e) {
				LOGGER.warn("Socket timeout to endpoint: {} Error Message: {}", urlString, e.getMessage());
			} catch (final Exception e) {
				LOGGER.warn("Problem executing the request", e);
			}
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Logs the status code and the response's string form at warn level; the response body is not
	 * read.
	 */
	private static void logBadResponse(final Response response) {
		LOGGER.warn("Recipient did not acknowledge the response properly");
		LOGGER.warn("Status Code: " + response.code());
		LOGGER.warn(response.toString());
	}

}
