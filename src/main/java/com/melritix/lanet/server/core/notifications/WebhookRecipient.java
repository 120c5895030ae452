/*
 * Webhook target: a required URL and an optional authorization header, which WebhookNotifier
 * passes to the HTTP client unchanged.
 */
package com.melritix.lanet.server.core.notifications;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

public class WebhookRecipient extends Recipient {

	private final String url;
	private final String authorizationHeader;

	/**
	 * The URL must not be null; the header may be null.
	 */
	public WebhookRecipient(final String url, final String authorizationHeader) {
		super(DeliveryKeyType.WEBHOOK);
		ValidationUtils.checkNull(url);
		this.url = url;
		this.authorizationHeader = authorizationHeader;
	}

	/**
	 * Convenience constructor for endpoints that need no authorization header.
	 */
	public WebhookRecipient(final String url) {
		this(url, null);
	}

	public String getUrl() {
		return url;
	}

	public String getAuthorizationHeader() {
		return authorizationHeader;
	}

	@Override
	public String toString() {
		return "WebhookRecipient [url=" + url + ", authorizationHeader=" + authorizationHeader + "]";
	}

	/**
	 * Two recipients are equal only when both the URL and the header match; a null header equals
	 * only another null header.
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final WebhookRecipient that = (WebhookRecipient) o;
		return Objects.equals(url, that.url) && Objects.equals(authorizationHeader, that.authorizationHeader);
	}

	@Override
	public int hashCode() {
		return Objects.hash(url, authorizationHeader);
	}

}
