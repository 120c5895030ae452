/*
 * Collects the sender and the to, cc and bcc recipients of one email message. The from address is
 * a single slot that each setter overwrites, while the three recipient lists only grow through
 * their add methods. The string overloads wrap the text in a new Address before storing it, and
 * the getters return fresh list copies, so callers cannot alter the envelope's lists through them.
 * Instances are mutable and carry no locking for concurrent use.
 */
package com.melritix.lanet.commons.email;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

/**
 * Holds the addresses of a message.
 */
@NotThreadSafe
public final class MessageEnvelope {

    /**
     * Stays null until a setter runs, so getFromAddress returns null on a fresh envelope.
     */
    private Address fromAddress;
    /**
     * Lists keep insertion order and accept duplicates: adding the same address twice stores it
     * twice.
     */
    private final List<Address> toAddresses = new ArrayList<>();
    private final List<Address> ccAddresses = new ArrayList<>();
    private final List<Address> bccAddresses = new ArrayList<>();

    public Address getFromAddress() {
        return fromAddress;
    }

    /**
     * Unlike the string overloads, this one accepts null and so can clear the sender.
     */
    public void setFromAddress(Address fromAddress) {
        this.fromAddress = fromAddress;
    }

    public void setFromAddress(String address) {
        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }

        fromAddress = new Address(address);
    }

    /**
     * Only the address is null-checked; the name is passed to Address as given, null included.
     */
    public void setFromAddress(String address, String name) {
        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }

        fromAddress = new Address(address, name);
    }

    /** Returns a copy of the internal list of "to" addresses.  */
    public List<Address> getToAddresses() {
        return new ArrayList<>(toAddresses);
    }

    /**
     * Each add method rejects a null address before touching the list, so the lists never hold
     * null entries.
     */
    public void addToAddress(Address address) {
        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }

        toAddresses.add(address);
    }

    /**
     * Builds a new Address from the text on each call, so two calls with equal strings add two
     * distinct objects.
     */
    public void addToAddress(String address) {
        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }

        toAddresses.add(new Address(address));
    }

    public void addToAddress(String address, String name) {
        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }

        toAddresses.add(new Address(address, name));
    }

    /** Returns a copy of the internal list of "cc" addresses.  */
    public List<Address> getCcAddresses() {
        return new ArrayList<>(ccAddresses);
    }

    /**
     * The cc and bcc groups repeat the same three overloads and null rule as the to group.
     */
    public void addCcAddress(Address address) {
        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }

        ccAddresses.add(address);
    }

    public void addCcAddress(String address) {
        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }

        ccAddresses.add(new Address(address));
    }

    public void addCcAddress(String address, String name) {
        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }

        ccAddresses.add(new Address(address, name));
    }

    /** Returns a copy of the internal list of "bcc" addresses.  */
    public List<Address> getBccAddresses() {
        return new ArrayList<>(bccAddresses);
    }

    public void addBccAddress(Address address) {
        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }

        bccAddresses.add(address);
    }

    public void addBccAddress(String address) {
        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }

        bccAddresses.add(new Address(address));
    }

    public void addBccAddress(String address, String name) {
        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }

        bccAddresses.add(new Address(address, name));
    }
}
