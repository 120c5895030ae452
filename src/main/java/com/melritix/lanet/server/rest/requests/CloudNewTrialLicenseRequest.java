/*
 * A plain mutable bean of eleven string fields, each with a getter and setter and a no-argument
 * constructor. It applies no validation or defaults, so any field never set stays null. Unlike
 * most of the request beans here it has no JsonIgnoreProperties annotation, so whether unknown
 * JSON properties make binding fail depends on how the mapper is configured.
 */
package com.melritix.lanet.server.rest.requests;

/**
 * The account details of a new user registering for a trial cloud license.
 */
public class CloudNewTrialLicenseRequest {

    private String email;
    private String firstName;
    private String lastName;
    private String company;
    private String addressLine1;
    private String addressLine2;
    private String city;
    private String state;
    private String country;
    /**
     * Phone and zip are strings, so leading zeros, spaces and symbols such as a plus sign are kept
     * exactly as sent.
     */
    private String phone;
    private String zip;

    public CloudNewTrialLicenseRequest() {
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }
}
