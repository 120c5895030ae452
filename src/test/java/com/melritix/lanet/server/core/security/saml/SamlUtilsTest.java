/*
 * Checks that the private SAML condition enforcement accepts Conditions with an expiry and a
 * matching audience but no NotBefore. The test builds the objects through the OpenSAML builder
 * factory and calls the static enforceConditions by reflection. Any exception that method throws
 * arrives wrapped in InvocationTargetException and fails the test.
 */
package com.melritix.lanet.server.core.security.saml;

import java.lang.reflect.Method;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.opensaml.core.config.InitializationService;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.saml.saml2.core.Audience;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.Conditions;

class SamlUtilsTest {

    @Test
    void conditionsWithoutTheOptionalNotBeforeAreAccepted() throws Exception {
        // OpenSAML must be initialized before the builder factory has builders to hand out.
        InitializationService.initialize();
        Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
        // NotOnOrAfter is five minutes ahead, and NotBefore is left unset.
        conditions.setNotOnOrAfter(DateTime.now().plusMinutes(5));
        AudienceRestriction restriction = build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
        Audience audience = build(Audience.DEFAULT_ELEMENT_NAME);
        audience.setAudienceURI("livenx");
        restriction.getAudiences().add(audience);
        conditions.getAudienceRestrictions().add(restriction);

        Method enforceConditions = SamlUtils.class.getDeclaredMethod("enforceConditions", Conditions.class, String.class);
        enforceConditions.setAccessible(true);
        // The expected audience passed here equals the one in the restriction.
        enforceConditions.invoke(null, conditions, "livenx");
    }

    @SuppressWarnings("unchecked")
    private static <T> T build(QName name) {
        // The builder is looked up by element name, and the cast to T is unchecked, so the
        // caller's type must match the element.
        return (T) XMLObjectProviderRegistrySupport.getBuilderFactory().getBuilder(name).buildObject(name);
    }
}
