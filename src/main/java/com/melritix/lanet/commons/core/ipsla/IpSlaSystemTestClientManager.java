/*
 * Contract for a shared store of system tests, annotated @ThreadSafe and keyed by UUID, with a
 * load, persist and clear lifecycle. The add methods declare TestAlreadyExistsException, get,
 * update and remove declare TestDoesNotExistException, and persist returns failures as a list of
 * Throwables.
 */
package com.melritix.lanet.commons.core.ipsla;

import java.util.List;
import java.util.UUID;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public interface IpSlaSystemTestClientManager {

    boolean isLoaded();

    void load();

    void clear();

    List<Throwable> persist();

    boolean needsPersist();


    void addTest(IpSlaSystemTest test) throws TestAlreadyExistsException;

    void addTests(List<IpSlaSystemTest> tests) throws TestAlreadyExistsException;


    boolean hasTest(UUID testUuid);

    boolean hasName(String name);


    IpSlaSystemTest getTest(UUID testUuid) throws TestDoesNotExistException;

    List<IpSlaSystemTest> getTests();


    void updateTest(IpSlaSystemTest test) throws TestDoesNotExistException;

    void updateTests(List<IpSlaSystemTest> tests) throws TestDoesNotExistException;


    void removeTest(IpSlaSystemTest test) throws TestDoesNotExistException;

    void removeTests(List<IpSlaSystemTest> tests) throws TestDoesNotExistException;

}
