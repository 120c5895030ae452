package com.melritix.lanet.server.core.security.saml;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

import net.jcip.annotations.Immutable;

import org.joda.time.DateTime;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.AuthnStatement;

/**
 * Container class for Saml user login properties.
 */
@Immutable
public class SamlAuthenticationUserProperties {
    private final Assertion assertion;

    /**
     * Constructor for SamlAuthenticationUserProperties.
     * @param assertion the saml assertion object.
     */
    public SamlAuthenticationUserProperties(Assertion assertion) {
        // The getters call methods on assertion without their own null check, so it must not be
        // null here.
        ValidationUtils.checkNull(assertion);
        this.assertion = assertion;
    }

    /**
     * Returns the saml assertion object.
     * @return the saml assertion.
     */
    public Assertion getAssertion() {
        return assertion;
    }
    
    /**
     * Only the first AuthnStatement is used and any later ones are ignored. This returns null when
     * the list is null or empty, so every session getter below returns null in that case.
     */
    private AuthnStatement getAuthnStatement() {
        if (assertion.getAuthnStatements() == null || assertion.getAuthnStatements().isEmpty()) {
            return null;
        }
        return assertion.getAuthnStatements().get(0);

    }
    
    /**
     * Returns the name id of the assertion subject.
     * @return the name id of the assertion subject.
     */
    public String getNameID() {
        // Null when the assertion has no subject or the subject has no NameID.
        if (assertion.getSubject() == null || assertion.getSubject().getNameID() == null) {
            return null;
        }
        return assertion.getSubject().getNameID().getValue();
    }

    /**
     * Returns the session index property.
     * @return the session index property.
     */
    public String getSessionIndex() {
        if (getAuthnStatement() != null) {
            return getAuthnStatement().getSessionIndex();
        }
        return null;
    }

    /**
     * Returns the session not on or after property.
     * @return the session not on or after property.
     */
    public DateTime getSessionNotOnOrAfter() {
        if (getAuthnStatement() != null) {
            return getAuthnStatement().getSessionNotOnOrAfter();
        }
        return null;
    }

    /**
     * Returns the authn instant property.
     * @return the authn instant property.
     */
    public DateTime getAuthnInstant() {
        if (getAuthnStatement() != null) {
            return getAuthnStatement().getAuthnInstant();
        }
        return null;
    }
    
    @Override
    public int hashCode() {
        // Equality and hash rest only on the wrapped assertion, so two instances wrapping equal
        // assertions compare equal.
        return Objects.hash(assertion);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Exact class match, so a subclass instance never equals a base instance.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SamlAuthenticationUserProperties other = (SamlAuthenticationUserProperties) obj;
        return Objects.equals(this.assertion, other.assertion);
    }
}
