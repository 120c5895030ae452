/*
 * Email sharing settings: the SharingConfig PDF and CSV options plus a recipient address checked
 * at construction. Equality and hashing combine the superclass state with the address, and
 * toString prints the type's string value, " / ", and the address.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import net.jcip.annotations.Immutable;

@Immutable
public final class EmailConfig extends SharingConfig {
    private final String address;

    /**
     * A malformed address makes the constructor throw AddressException, so no instance with a bad
     * address can exist.
     */
    public EmailConfig(String address, Boolean attachPdf, Integer pdfLimit, Boolean attachCsv) throws AddressException {
        super(SharingType.EMAIL, attachPdf, pdfLimit, attachCsv);

        ValidationUtils.checkNull(address);
        validateEmailStringOrThrowException(address);

        this.address = address;
    }

    private void validateEmailStringOrThrowException(String address) throws AddressException {
        ValidationUtils.checkNull(address);

        // The InternetAddress constructor parses the text and throws AddressException on bad
        // syntax; validate() then applies its stricter checks and throws the same exception.
        InternetAddress emailAddress = new InternetAddress(address);
        emailAddress.validate();
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return getType().getStringValue() + " / " + address;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        // The getClass check above guarantees that this cast succeeds.
        EmailConfig that = (EmailConfig) o;

        return Objects.equals(address, that.address);

    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), address);
    }
}
