/*
 * Tests LicenseContactInfo.validate on complete and incomplete contact details.
 */
package com.melritix.lanet.commons.core.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class LicenseContactInfoTest {

    @Test
    void completeContactInformationIsValid() {
        // First name, last name, email and company are set, and the other seven arguments are null
        // yet still valid.
        LicenseContactInfo info = new LicenseContactInfo("Ada", "Lovelace", "ada@example.com", "Analytical Engines", null, null, null, null, null, null, null);

        assertFalse(LicenseContactInfo.validate(info).hasValidationIssues());
    }

    @Test
    void missingNamesCompanyOrMalformedEmailAreIssues() {
        // A blank first name, the address "ada@example" and a null company are each issues. The
        // phone value does not make up for the missing company.
        LicenseContactInfo info = new LicenseContactInfo(" ", "Lovelace", "ada@example", null, "555", null, null, null, null, null, null);

        LicenseContactInfo.ValidationIssues issues = LicenseContactInfo.validate(info);

        assertTrue(issues.hasValidationIssues());
        // The keys come back in the order first name, email, company, so the issue map keeps a
        // fixed order.
        assertEquals(Arrays.asList("firstName", "email", "company"), new ArrayList<>(issues.getIssues().keySet()));
        // A contact from the no-argument constructor also fails validation.
        assertTrue(LicenseContactInfo.validate(new LicenseContactInfo()).hasValidationIssues());
    }
}
