/*
 * Keeps an editable, in-memory copy of the IP SLA system test repository and sends only the
 * differences back through the remote service. load() fills two maps from the service: a snapshot
 * of what was loaded and a working copy. The add, update and remove calls change only the working
 * copy and a name index, and each of them requires a prior load(). persist() compares the snapshot
 * with the working copy and sends the added, updated and removed tests, then marks the manager
 * unloaded so that load() must run again. Every public method synchronizes on the instance, which
 * guards all three maps and the flag.
 */
package com.melritix.lanet.client.ui.ipsla.system.test;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTest;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestClientManager;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestImpl;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestManagerService;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestService;
import com.melritix.lanet.commons.core.ipsla.TestAlreadyExistsException;
import com.melritix.lanet.commons.core.ipsla.TestDoesNotExistException;
import com.melritix.lanet.commons.util.UuidValueWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.swing.SwingUtilities;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class CSPIpSlaSystemTestManagerImpl implements IpSlaSystemTestClientManager {

    /**
     * True only between a load() that finished and the next persist() or clear(); most methods
     * throw IllegalStateException while it is false.
     */
    @GuardedBy("this")
    private boolean loaded = false;

    /** The previous state of the persisted version of the repository */
    @GuardedBy("this")
    private final Map<UUID, UuidValueWrapper<IpSlaSystemTest>> originalRepository = new HashMap<UUID, UuidValueWrapper<IpSlaSystemTest>>();

    /** The current state of the repository */
    @GuardedBy("this")
    private final Map<UUID, UuidValueWrapper<IpSlaSystemTest>> repository = new HashMap<UUID, UuidValueWrapper<IpSlaSystemTest>>();

    /** Map used to ensure test name uniqueness */
    @GuardedBy("this")
    private final Map<String, UUID> testNameMap;

    /**
     * The service that load() reads from and persist() writes to; it is not guarded because it is
     * final and only its calls are made under the lock.
     */
    private final IpSlaSystemTestService ipSlaSystemTestRemoteService;

    public CSPIpSlaSystemTestManagerImpl(final IpSlaSystemTestManagerService ipSlaSystemTestRemoteService) {
        this.ipSlaSystemTestRemoteService = ipSlaSystemTestRemoteService;

        // Test names are compared with the primary collator
        this.testNameMap = new TreeMap<String, UUID>(new Comparator<String>() {
            @Override public int compare(String o1, String o2) {
                // Names that this comparator ranks as equal share one TreeMap key, so a new name
                // can collide with an existing one even when the two strings differ.
                return Utils.getPrimaryCollator().compare(o1, o2);
            }
        });
    }

    @Override
    public synchronized boolean isLoaded() {
        return loaded;
    }

    @Override
    public synchronized void load() {
        // Rejected on the Swing event dispatch thread because the method calls the remote service
        // while holding the lock.
        if (SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("This method should not be called from the event dispatch thread.");
        }

        // The flag is cleared before the maps are emptied, so a failing getRepository() leaves the
        // manager empty and unloaded rather than half filled.
        loaded = false;

        originalRepository.clear();
        repository.clear();
        testNameMap.clear();

        List<UuidValueWrapper<IpSlaSystemTest>> remoteRepository = ipSlaSystemTestRemoteService.getRepository();
        for (UuidValueWrapper<IpSlaSystemTest> wrappedTest : remoteRepository) {
            // The snapshot and the working copy start out holding the same wrapper instances;
            // later edits replace entries in the working copy instead of changing these objects.
            originalRepository.put(wrappedTest.getValue().getUuid(), wrappedTest);
            repository.put(wrappedTest.getValue().getUuid(), wrappedTest);
            testNameMap.put(wrappedTest.getValue().getName(), wrappedTest.getValue().getUuid());
        }

        loaded = true;
    }

    @Override
    public synchronized List<Throwable> persist() {
        if (SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("This method should not be called from the event dispatch thread.");
        }

        if (!loaded) {
            throw new IllegalStateException("repository has not been loaded");
        }

        // Compute which tests have changed and only send those over
        List<UuidValueWrapper<IpSlaSystemTest>> addedTests = new ArrayList<UuidValueWrapper<IpSlaSystemTest>>();
        List<UuidValueWrapper<IpSlaSystemTest>> updatedTests = new ArrayList<UuidValueWrapper<IpSlaSystemTest>>();
        List<UuidValueWrapper<IpSlaSystemTest>> removedTests = new ArrayList<UuidValueWrapper<IpSlaSystemTest>>();

        // The snapshot is copied so that each matched key can be removed from the copy; whatever
        // is left afterwards was deleted. For example, snapshot {A, B} and working copy {B', C}
        // give C as added, B' as updated if it differs from B, and A as removed.
        Map<UUID, UuidValueWrapper<IpSlaSystemTest>> originalRepositoryCopy = new HashMap<UUID, UuidValueWrapper<IpSlaSystemTest>>(originalRepository);
        for (Map.Entry<UUID, UuidValueWrapper<IpSlaSystemTest>> entry : repository.entrySet()) {
            UuidValueWrapper<IpSlaSystemTest> originalTest = originalRepositoryCopy.remove(entry.getKey());

            if (originalTest == null) {
                // the test has been added
                addedTests.add(entry.getValue());
            } else if (!originalTest.equals(entry.getValue())) {
                // the test has been updated
                updatedTests.add(entry.getValue());
            }
        }

        removedTests.addAll(originalRepositoryCopy.values());

        // Failures come back as a list rather than being thrown, and the caller receives that
        // list.
        List<Throwable> exceptions = ipSlaSystemTestRemoteService.updateRepository(addedTests, updatedTests, removedTests);

        // The snapshot no longer matches the stored state, so the manager goes back to unloaded
        // and load() must run before the next edit.
        loaded = false;

        return exceptions;
    }

    @Override
    public synchronized void clear() {
        originalRepository.clear();
        repository.clear();
        testNameMap.clear();

        loaded = false;
    }

    @Override
    public synchronized void addTest(final IpSlaSystemTest test) throws TestAlreadyExistsException {
        ValidationUtils.checkNull(test);

        if (!loaded) {
            throw new IllegalStateException("the repository has not been loaded");
        }

        // A test is rejected if either its UUID or its name is already taken; the name check uses
        // the collator-based comparison.
        if (repository.containsKey(test.getUuid()) ||
            testNameMap.containsKey(test.getName())) {
            throw new TestAlreadyExistsException(test.getName());
        }

        // A copy is stored, so later changes the caller makes to its own object do not reach the
        // repository.
        final IpSlaSystemTest testCopy = IpSlaSystemTestImpl.newInstance(test);
        UuidValueWrapper<IpSlaSystemTest> wrappedCopy = new UuidValueWrapper<IpSlaSystemTest>(testCopy);
        repository.put(testCopy.getUuid(), wrappedCopy);
        testNameMap.put(test.getName(), test.getUuid());
    }

    public synchronized void addTests(final List<IpSlaSystemTest> tests) throws TestAlreadyExistsException {
        ValidationUtils.checkNull(tests);

        if (!loaded) {
            throw new IllegalStateException("the repository has not been loaded");
        }

        // Each test is checked and added in turn, so if a later test collides, the earlier ones in
        // the list stay added.
        for (IpSlaSystemTest test: tests) {
            if (repository.containsKey(test.getUuid())
                || testNameMap.containsKey(test.getName())) {
                throw new TestAlreadyExistsException(test.getName());
            }

            final IpSlaSystemTest testCopy = IpSlaSystemTestImpl.newInstance(test);
            UuidValueWrapper<IpSlaSystemTest> wrappedCopy = new UuidValueWrapper<IpSlaSystemTest>(testCopy);
            repository.put(testCopy.getUuid(), wrappedCopy);
            testNameMap.put(test.getName(), test.getUuid());
        }
    }

    public synchronized boolean hasTest(UUID uuid) {
        if (!loaded) {
            throw new IllegalStateException("the repository has not been loaded");
        }

        return repository.containsKey(uuid);
    }

    @Override
    public synchronized boolean hasName(String name) {
        // Null or empty names return false before the loaded check, so this case works even when
        // nothing is loaded.
        if (name == null || "".equals(name)) {
            // an empty name never matches a test
            return false;
        }

        if (!loaded) {
            throw new IllegalStateException("the repository has not been loaded");
        }

        return testNameMap.containsKey(name);
    }

    public synchronized IpSlaSystemTest getTest(final UUID uuid) throws TestDoesNotExistException {
        if (!loaded) {
            throw new IllegalStateException("the repository has not been loaded");
        }

        if (repository.containsKey(uuid)) {
            // A fresh copy is returned, so callers must call updateTest to change the stored test.
            IpSlaSystemTest testCopy = IpSlaSystemTestImpl.newInstance(repository.get(uuid).getValue());
            return testCopy;
        }

        throw new TestDoesNotExistException(uuid.toString());
    }

    @Override
    public synchronized List<IpSlaSystemTest> getTests() {
        if (!loaded) {
            throw new IllegalStateException("the repository has not been loaded");
        }

        List<IpSlaSystemTest> testsCopy = new ArrayList<IpSlaSystemTest>();
        for (final UuidValueWrapper<IpSlaSystemTest> wrappedSystemTest : repository.values()) {
            IpSlaSystemTest systemTest = wrappedSystemTest.getValue();
            IpSlaSystemTest testCopy = IpSlaSystemTestImpl.newInstance(systemTest);
            testsCopy.add(testCopy);
        }

        // The list holds copies in HashMap iteration order, which is not defined.
        return Collections.unmodifiableList(testsCopy);
    }

    @Override
    public synchronized void updateTest(final IpSlaSystemTest test) throws TestDoesNotExistException {
        ValidationUtils.checkNull(test);

        if (!loaded) {
            throw new IllegalStateException("the repository has not been loaded");
        }

        // Remove the old version of the test; it must exist
        UuidValueWrapper<IpSlaSystemTest> oldVersion = repository.get(test.getUuid());
        if (oldVersion == null) {
            throw new TestDoesNotExistException(test.getName());
        }

        // The old name must belong to this test
        UUID uuid = testNameMap.get(oldVersion.getValue().getName());
        if (uuid != null &&
            (uuid == null || !uuid.equals(test.getUuid()))) {
            throw new TestDoesNotExistException(oldVersion.getValue().getName());
        }
        repository.remove(test.getUuid());
        testNameMap.remove(oldVersion.getValue().getName());

        IpSlaSystemTest testCopy = IpSlaSystemTestImpl.newInstance(test);
        // The new wrapper reuses the old wrapper's UUID. When persist() compares it with the
        // snapshot entry, it is counted as updated only if the two wrappers are not equal.
        UuidValueWrapper<IpSlaSystemTest> wrappedCopy = new UuidValueWrapper<IpSlaSystemTest>(oldVersion.getUuid(), testCopy);
        repository.put(testCopy.getUuid(), wrappedCopy);
        testNameMap.put(test.getName(), test.getUuid());
    }

    public synchronized void updateTests(final List<IpSlaSystemTest> tests) throws TestDoesNotExistException   {
        ValidationUtils.checkNull(tests);

        if (!loaded) {
            throw new IllegalStateException("the repository has not been loaded");
        }

        // Every UUID is checked before anything is changed, so a missing test aborts the whole
        // batch with nothing modified.
        for (IpSlaSystemTest test: tests) {
            if (!repository.containsKey(test.getUuid())) {
                throw new TestDoesNotExistException(test.getName());
            }
        }

        // New versions are collected first and written only after every old name has been removed.
        // This lets two tests in the same batch swap names, for example A becomes B and B becomes
        // A, without either one finding the other's name still in the index.
        Map<UUID, UuidValueWrapper<IpSlaSystemTest>> changedTestsMap = new HashMap<UUID, UuidValueWrapper<IpSlaSystemTest>>();
        for (IpSlaSystemTest test: tests) {

            // Remove the old version of the test; it must exist
            UuidValueWrapper<IpSlaSystemTest> oldVersion = repository.remove(test.getUuid());
            if (oldVersion == null) {
                throw new TestDoesNotExistException(test.getName());
            }

            // The old name must belong to this test
            UUID uuid = testNameMap.remove(oldVersion.getValue().getName());
            if (uuid != null &&
                (uuid == null || !uuid.equals(test.getUuid()))) {
                throw new TestDoesNotExistException(oldVersion.getValue().getName());
            }

            IpSlaSystemTest testCopy = IpSlaSystemTestImpl.newInstance(test);
            UuidValueWrapper<IpSlaSystemTest> wrappedCopy = new UuidValueWrapper<IpSlaSystemTest>(oldVersion.getUuid(), testCopy);
            changedTestsMap.put(testCopy.getUuid(), wrappedCopy);
        }

        for (Map.Entry<UUID, UuidValueWrapper<IpSlaSystemTest>> entry : changedTestsMap.entrySet()) {
            repository.put(entry.getValue().getValue().getUuid(), entry.getValue());
            testNameMap.put(entry.getValue().getValue().getName(), entry.getValue().getValue().getUuid());
        }
    }

    @Override
    public synchronized void removeTest(final IpSlaSystemTest test) throws TestDoesNotExistException {
        ValidationUtils.checkNull(test);

        if (!loaded) {
            throw new IllegalStateException("the repository has not been loaded");
        }

        // The name removed from the index is the stored one, so a caller whose object holds an
        // edited name still removes the correct entry.
        UuidValueWrapper<IpSlaSystemTest> wrappedTest = repository.remove(test.getUuid());
        if (wrappedTest != null) {
            testNameMap.remove(wrappedTest.getValue().getName());
        }

        // The removal has already been attempted by this point, so the exception is raised after
        // it.
        if (wrappedTest == null) {
            throw new TestDoesNotExistException(test.getName());
        }
    }

    public synchronized void removeTests(final List<IpSlaSystemTest> tests) throws TestDoesNotExistException {
        ValidationUtils.checkNull(tests);

        if (!loaded) {
            throw new IllegalStateException("the repository has not been loaded");
        }

        // Removal stops at the first missing test; tests earlier in the list stay removed, and the
        // index entry is removed by the name on the caller's object.
        for (IpSlaSystemTest test: tests) {
            UuidValueWrapper<IpSlaSystemTest> oldTest = repository.remove(test.getUuid());
            testNameMap.remove(test.getName());

            if (oldTest == null) {
                throw new TestDoesNotExistException(test.getName());
            }
        }
    }

    @Override
    public synchronized boolean needsPersist() {
        // Compares the whole maps, so the result is false right after load() or clear(), and it
        // does not require the loaded state.
        return !originalRepository.equals(repository);
    }
}
