/*
 * Wraps LDAP server entries. The field is called records, but the creator parameter and the getter
 * both use the name ldapServers, so that is the JSON key.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class MultipleLdapServersResponse extends MetadataWrappedResponse {

	private final List<LdapServerResponse> records;

	@JsonCreator
	public MultipleLdapServersResponse(@JsonProperty("ldapServers") List<LdapServerResponse> records) {
		// Null gives an empty immutable list; other input is copied.
		this.records = records == null ? ImmutableList.of() : ImmutableList.copyOf(records);
	}

	public List<LdapServerResponse> getLdapServers() {
		return this.records;
	}

}
