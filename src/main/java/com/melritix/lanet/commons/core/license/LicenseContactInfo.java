/*
 * Holds the contact fields of a license as an immutable value and checks them. validate collects
 * one message per failing required field into a ValidationIssues map keyed by field name. isEmpty
 * tells whether every field is null or blank. Blankness is always judged after trimming. Equality
 * and hash use all eleven fields, while toString shows only the name, email and company.
 */
package com.melritix.lanet.commons.core.license;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

/**
 * The contact information given for a license. A temporary license can be accepted only with
 * valid contact information: a first and last name, a company, and a well-formed email address.
 * The other fields are optional. Any field may be null.
 */
@Immutable
public class LicenseContactInfo implements Serializable {

   private static final Pattern EMAIL_PATTERN = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

   private final String firstName;
   private final String lastName;
   private final String email;
   private final String company;
   private final String phone;
   private final String addressLine1;
   private final String addressLine2;
   private final String city;
   private final String country;
   private final String state;
   private final String zip;

   /**
    * Empty contact information.
    */
   public LicenseContactInfo() {
      // Delegates with every field null; validate uses this in place of a null argument.
      this(null, null, null, null, null, null, null, null, null, null, null);
   }

   public LicenseContactInfo(String firstName, String lastName, String email, String company, String phone, String addressLine1, String addressLine2,
         String city, String country, String state, String zip) {
      this.firstName = firstName;
      this.lastName = lastName;
      this.email = email;
      this.company = company;
      this.phone = phone;
      this.addressLine1 = addressLine1;
      this.addressLine2 = addressLine2;
      this.city = city;
      this.country = country;
      this.state = state;
      this.zip = zip;
   }

   public String getFirstName() {
      return firstName;
   }

   public String getLastName() {
      return lastName;
   }

   public String getEmail() {
      return email;
   }

   public String getCompany() {
      return company;
   }

   public String getPhone() {
      return phone;
   }

   public String getAddressLine1() {
      return addressLine1;
   }

   public String getAddressLine2() {
      return addressLine2;
   }

   public String getCity() {
      return city;
   }

   public String getCountry() {
      return country;
   }

   public String getState() {
      return state;
   }

   public String getZip() {
      return zip;
   }

   /**
    * True when no field holds anything but blanks.
    */
   public boolean isEmpty() {
      return isBlank(firstName) && isBlank(lastName) && isBlank(email) && isBlank(company) && isBlank(phone) && isBlank(addressLine1)
            && isBlank(addressLine2) && isBlank(city) && isBlank(country) && isBlank(state) && isBlank(zip);
   }

   /**
    * Checks the given contact information; a null argument counts as empty.
    */
   public static ValidationIssues validate(LicenseContactInfo contactInfo) {
      // Substituting an empty value makes a null argument report all four required fields instead
      // of throwing.
      final LicenseContactInfo info = (contactInfo != null) ? contactInfo : new LicenseContactInfo();
      final ValidationIssues issues = new ValidationIssues();
      if (isBlank(info.firstName)) {
         issues.add("firstName", "First name is required.");
      }
      if (isBlank(info.lastName)) {
         issues.add("lastName", "Last name is required.");
      }
      // Email gets either the required message or the format message, never both, since the map
      // holds one message per field.
      if (isBlank(info.email)) {
         issues.add("email", "Email is required.");
      }
      else if (!EMAIL_PATTERN.matcher(info.email.trim()).matches()) {
         issues.add("email", "Email is not a valid email address.");
      }
      if (isBlank(info.company)) {
         issues.add("company", "Company is required.");
      }
      // Fields are checked in a fixed order, so getIssues lists firstName, lastName, email and
      // company, in that order, for those that failed.
      return issues;
   }

   private static boolean isBlank(String value) {
      // trim drops leading and trailing characters up to U+0020, so a value made only of spaces or
      // tabs counts as blank.
      return value == null || value.trim().isEmpty();
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      LicenseContactInfo that = (LicenseContactInfo) o;
      return Objects.equals(firstName, that.firstName) && Objects.equals(lastName, that.lastName) && Objects.equals(email, that.email)
            && Objects.equals(company, that.company) && Objects.equals(phone, that.phone) && Objects.equals(addressLine1, that.addressLine1)
            && Objects.equals(addressLine2, that.addressLine2) && Objects.equals(city, that.city) && Objects.equals(country, that.country)
            && Objects.equals(state, that.state) && Objects.equals(zip, that.zip);
   }

   @Override
   public int hashCode() {
      return Objects.hash(firstName, lastName, email, company, phone, addressLine1, addressLine2, city, country, state, zip);
   }

   @Override
   public String toString() {
      return getClass().getSimpleName() + "[firstName=" + firstName + ", lastName=" + lastName + ", email=" + email + ", company=" + company + "]";
   }

   /**
    * The problems found in contact information, by field name, in the order found. None means the
    * information is valid.
    */
   public static class ValidationIssues implements Serializable {

      /**
       * LinkedHashMap keeps insertion order; put replaces any message already stored for the same
       * field.
       */
      private final Map<String, String> issues = new LinkedHashMap<>();

      /**
       * Private, but validate can still call it because the nested class belongs to the enclosing
       * one; outside code can only read the issues.
       */
      private void add(String field, String message) {
         issues.put(field, message);
      }

      public boolean hasValidationIssues() {
         return !issues.isEmpty();
      }

      public Map<String, String> getIssues() {
         // Read-only view over the live map, not a copy.
         return Collections.unmodifiableMap(issues);
      }

      @Override
      public String toString() {
         return "ValidationIssues" + issues;
      }
   }
}
