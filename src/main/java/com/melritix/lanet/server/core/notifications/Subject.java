/*
 * Base for notification subjects, identified solely by a notification key type that must not be
 * null.
 */
package com.melritix.lanet.server.core.notifications;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

public abstract class Subject {

	private final NotificationKeyType notificationKeyType;

	public Subject(final NotificationKeyType notificationKeyType) {
		ValidationUtils.checkNull(notificationKeyType);
		this.notificationKeyType = notificationKeyType;
	}

	public NotificationKeyType getNotificationKeyType() {
		return notificationKeyType;
	}

	/**
	 * Equal only when both objects have the same concrete class and the same key type, so two
	 * different subclasses sharing a key type are never equal. Subclass fields are ignored unless
	 * they override this method.
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final Subject subject = (Subject) o;
		return notificationKeyType == subject.notificationKeyType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(notificationKeyType);
	}

}
