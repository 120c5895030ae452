/*
 * Wraps a JAX-RS client that sends JSON requests, adding an X-Auth-Token header when a token is
 * given. The constructor builds a TLS client with connect and read timeouts; executeRequest builds
 * a GET, PUT or POST invocation for the URL and invokes it synchronously. Each request holds the
 * instance lock for the whole call, so one instance sends one request at a time.
 */
package com.melritix.lanet.server.apicem;

import com.melritix.commons.util.ValidationUtils;

import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ThreadSafe
public class HttpClient {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Both are 15000 ms and are passed to the client as Jersey connect and read timeout
	 * properties.
	 */
	private static final int CONNECTION_TIMEOUT_MILLIS = 15000;
	private static final int READ_TIMEOUT_MILLIS = 15000;

	public enum RequestType {
		GET,
		POST,
		PUT
	}

	private final Object useLock = new Object();
	private Client client;

	public HttpClient() throws Exception {

		synchronized (useLock) {
			SSLContext sslcontext = SSLContext.getInstance("TLS");
			// Null key and trust managers make the context use the platform default managers.
			sslcontext.init(null, null, new SecureRandom());

			client = ClientBuilder.newBuilder()
					.sslContext(sslcontext)
					.property("jersey.config.client.connectTimeout", CONNECTION_TIMEOUT_MILLIS)
					.property("jersey.config.client.readTimeout", READ_TIMEOUT_MILLIS)
					.build();
		}
	}

	/**
	 * Convenience overload that always sends a POST.
	 */
	public Response executeRequest(String urlString, String body, String jwt) {
		return executeRequest(urlString, body, jwt, RequestType.POST);
	}

	public Response executeRequest(String urlString, String body, String jwt, RequestType requestType) {
		synchronized (useLock) {
			Invocation invocation = buildRequest(urlString, jwt, body, requestType);

			final WebTarget target = this.client.target(urlString);
			Invocation.Builder request = target.request(MediaType.APPLICATION_JSON_TYPE);

			if (jwt != null) {
				request = request.header("X-Auth-Token", jwt);
			}

			try {
				LOGGER.debug("Performing call on {}", urlString);
				// The returned Response belongs to the caller, who must read or close it.
				final Response response = invocation.invoke();
				return response;
			} catch (Exception e) {
				LOGGER.error("Unable to make request to " + urlString, e);
				// Failures are logged with the URL and rethrown unchanged.
				throw e;
			}
		}
	}

	private Invocation buildRequest(String urlString, String jwt, String body, RequestType requestType) {
		ValidationUtils.checkNull(urlString);
		// The body is checked for every request type, even GET, whose invocation does not send it.
		ValidationUtils.checkNull(body);
		ValidationUtils.checkNull(requestType);

		final WebTarget target = this.client.target(urlString);
		Invocation.Builder request = target.request(MediaType.APPLICATION_JSON_TYPE);

		if (jwt != null) {
			request = request.header("X-Auth-Token", jwt);
		}

		Entity<String> entity = Entity.entity(body, MediaType.APPLICATION_JSON_TYPE);

		Invocation invocation = null;
		switch (requestType) {
			case GET:
				invocation = request.buildGet();
				break;
			case PUT:
				invocation = request.buildPut(entity);
				break;
			case POST:
			// Any type not listed falls back to POST.
			default:
				invocation = request.buildPost(entity);
				break;
		}
		return invocation;
	}
}
