/*
 * Holds one certificate's id, subject, type, issuer, creation string and trust flag as an
 * immutable response that Jackson builds from JSON through the annotated constructor. Each of the
 * five strings goes through ValidationUtils.checkEmptyString before any field is set.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

@Immutable
public class SslResponse extends MetadataWrappedResponse {
    private final String id;
    private final String subject;
    private final String type;
    private final String issuer;
    private final String created;
    /**
     * A primitive boolean, so under Jackson's default settings a missing trusted property arrives
     * as false rather than null.
     */
    private final boolean trusted;

    @JsonCreator
    public SslResponse(@JsonProperty("id") String id, @JsonProperty("subject") String subject, @JsonProperty("type") String type, @JsonProperty("issuer") String issuer,
                       @JsonProperty("created") String created, @JsonProperty("trusted") boolean trusted) {
        ValidationUtils.checkEmptyString(id);
        ValidationUtils.checkEmptyString(subject);
        ValidationUtils.checkEmptyString(type);
        ValidationUtils.checkEmptyString(issuer);
        ValidationUtils.checkEmptyString(created);
        this.id = id;
        this.subject = subject;
        this.type = type;
        this.issuer = issuer;
        // created is kept exactly as the string it was given, with no parsing or conversion into a
        // date type.
        this.created = created;
        this.trusted = trusted;
    }

    public String getSubject() {
        return subject;
    }

    public String getType() {
        return type;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getCreated() {
        return created;
    }

    public String getId() {
        return id;
    }

    public boolean isTrusted() {
        return trusted;
    }
}
