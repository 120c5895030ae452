/*
 * Holds a saved filter made of a display name, the creating user, a public flag and a composed
 * filter, on top of the key and description kept by KeyedFilter. Instances come from the
 * constructor or from the fluent Builder. The Builder's setters check each value as it arrives,
 * and build checks that the required parts were set before calling the constructor, which checks
 * them again.
 */
package com.melritix.lanet.commons.core.filter;

import com.melritix.commons.util.ValidationUtils;

import java.util.UUID;

import net.jcip.annotations.Immutable;

/**
 * A saved named filter created by a user. Such filter is associated with the
 * user under which it was created.
 */
@Immutable
public final class SavedFilter extends KeyedFilter {

	/**
	 * Builder with a fixed key; an empty key is rejected at once by the validation call.
	 */
	public static Builder getBuilder(String key) {
		return new Builder(key);
	}

	/**
	 * Builder without a key; build then uses a random UUID string as the key.
	 */
	public static Builder getBuilder() {
		return new Builder();
	}

	private final String name;
	private final String createdByUser;
	private final boolean isPublic;
	private final ComposedFilter composedFilter;


	public static class Builder {
		private String key;
		private String name;
		private String description;
		private String createdByUser;
		private ComposedFilter composedFilter;
		/**
		 * A filter is not public unless makePublic(true) is called.
		 */
		private boolean isPublic = false;

		public Builder(String key) {
			ValidationUtils.checkEmptyString(key);
			this.key = key;
		}

		public Builder() {
		}

		public Builder name(String name) {
			ValidationUtils.checkEmptyString(name);
			this.name = name;
			return this;
		}

		/**
		 * The description is not checked, so null passes through to KeyedFilter.
		 */
		public Builder describe(String description) {
			this.description = description;
			return this;
		}

		public Builder createdByUser(String user) {
			ValidationUtils.checkEmptyString(user);
			this.createdByUser = user;
			return this;
		}

		public Builder setFlexSearch(ComposedFilter composedFilter) {
			ValidationUtils.checkNull(composedFilter);
			this.composedFilter = composedFilter;
			return this;
		}

		public Builder makePublic(boolean isPublic) {
			this.isPublic = isPublic;
			return this;
		}

		/**
		 * Name, creating user and composed filter must all have been set. The checks run composed
		 * filter first, then user, then name, so when several are missing the message names the
		 * first of these.
		 */
		public SavedFilter build() {
			if (composedFilter == null) {
				throw new IllegalArgumentException("Composed filter is not specified");
			}
			if (createdByUser == null) {
				throw new IllegalArgumentException("Created by user is not specified");
			}
			if (name == null) {
				throw new IllegalArgumentException("Name is not specified");
			}
			return new SavedFilter(key == null ? UUID.randomUUID().toString() : key, name, description, createdByUser, isPublic, composedFilter);
		}
	}

	public SavedFilter(String key, String name, String description, String createdByUser, boolean isPublic, ComposedFilter composedFilter) {
		super(key, description);
		ValidationUtils.checkNull(composedFilter);
		ValidationUtils.checkEmptyString(name);
		ValidationUtils.checkEmptyString(createdByUser);
		this.createdByUser = createdByUser;
		this.composedFilter = composedFilter;
		this.name = name;
		this.isPublic = isPublic;
	}

	public String getName() {
		return name;
	}

	public String getCreatedByUser() {
		return createdByUser;
	}

	public ComposedFilter getComposedFilter() {
		return composedFilter;
	}

	public boolean isPublic() {
		return isPublic;
	}
}
