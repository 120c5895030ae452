/*
 * Keeps IP SLA system tests in memory, indexed both by each test's UUID and by name, filled from
 * the SdfConfigManager when constructed and written back by persist. Callers read fresh wrappers
 * from getRepository and send batches of added, updated and removed tests to updateRepository.
 * That method settles clashes with changes made by others (taken names, tests already gone,
 * differing wrapper UUIDs), returns them as a list of exceptions instead of throwing, then
 * persists. Every method that touches the two maps holds the instance lock, and the maps must be
 * kept in step.
 */
package com.melritix.lanet.server.core.ipsla;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.filter.display.DisplayFilterUiUtilities;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTest;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestImpl;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestManagerService;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestResources;
import com.melritix.lanet.commons.core.ipsla.TestDoesNotExistException;
import com.melritix.lanet.commons.util.UuidValueWrapper;
import com.melritix.lanet.netflow.filters.display.CaseInsensitiveString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ThreadSafe
public class IpSlaSystemTestManagerImpl implements IpSlaSystemTestManagerService {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Keyed by the test's own UUID, while the wrapper carries a separate UUID that
	 * updateRepository compares to tell whether the stored entry was replaced since the caller
	 * read it.
	 */
	@GuardedBy("this")
	private final Map<UUID, UuidValueWrapper<IpSlaSystemTest>> repository;
	/**
	 * Ordered and matched with the collator from Utils.getPrimaryCollator, so names that collator
	 * treats as equal share one key.
	 */
	@GuardedBy("this")
	private final Map<String, UUID> testNameMap;

	private final SdfConfigManager configManager;

	public IpSlaSystemTestManagerImpl(SdfConfigManager configManager) {
		this.repository = new HashMap<>();
		ValidationUtils.checkNull(configManager);
		this.configManager = configManager;
		this.testNameMap = new TreeMap<String, UUID>(new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return Utils.getPrimaryCollator().compare(o1, o2);
			}
		});

		// Runs last, after configManager and both maps are assigned, because load uses all three.
		load();
	}

	public synchronized void load() {
		LOGGER.debug("Method call to load().");
		// Clearing first makes a reload replace the contents rather than merge; if two stored
		// tests share a name, only the later UUID stays in testNameMap.
		repository.clear();
		testNameMap.clear();
		Collection<IpSlaSystemTest> systemTests = configManager.getIpSlaSystemTests();
		for (IpSlaSystemTest systemTest : systemTests) {
			UuidValueWrapper<IpSlaSystemTest> wrappedTest = new UuidValueWrapper<IpSlaSystemTest>(systemTest);
			this.repository.put(systemTest.getUuid(), wrappedTest);
			this.testNameMap.put(systemTest.getName(), systemTest.getUuid());
		}
	}

	public synchronized void persist() {
		LOGGER.debug("Method call to persist().");
		Collection<IpSlaSystemTest> systemTests = new ArrayList<IpSlaSystemTest>();
		// Only the unwrapped tests are handed to configManager; wrapper UUIDs are not saved.
		for (UuidValueWrapper<IpSlaSystemTest> wrappedTest : this.repository.values()) {
			systemTests.add(wrappedTest.getValue());
		}
		configManager.setIpSlaSystemTests(systemTests);
	}

	@Override
	public synchronized List<UuidValueWrapper<IpSlaSystemTest>> getRepository() {
		List<UuidValueWrapper<IpSlaSystemTest>> repositoryCopy = new ArrayList<>();
		for (UuidValueWrapper<IpSlaSystemTest> wrappedTest : this.repository.values()) {
			// Each stored value goes through IpSlaSystemTestImpl.newInstance and gets a new
			// wrapper that keeps the stored wrapper UUID, which callers send back for the checks
			// in updateRepository.
			IpSlaSystemTest testCopy = IpSlaSystemTestImpl.newInstance(wrappedTest.getValue());
			UuidValueWrapper<IpSlaSystemTest> wrappedTestCopy = new UuidValueWrapper<IpSlaSystemTest>(
					wrappedTest.getUuid(), testCopy);
			repositoryCopy.add(wrappedTestCopy);
		}

		return repositoryCopy;
	}

	/**
	 * Gathers the current names as case-insensitive strings and lets generateUniqueName derive a
	 * name absent from them, limited to MAX_NAME_LENGTH.
	 */
	private String getUniqueName(String name) {
		Set<CaseInsensitiveString> existingNames = new HashSet<>();
		for (String existingName : this.testNameMap.keySet()) {
			existingNames.add(new CaseInsensitiveString(existingName));
		}

		return DisplayFilterUiUtilities.generateUniqueName(name, "",
				IpSlaSystemTestResources.MAX_NAME_LENGTH, existingNames);
	}

	@Override
	public synchronized List<Throwable> updateRepository(List<UuidValueWrapper<IpSlaSystemTest>> addedTests,
			List<UuidValueWrapper<IpSlaSystemTest>> updatedTests, List<UuidValueWrapper<IpSlaSystemTest>> removedTests) {
		// Problems are collected rather than thrown, so one bad entry does not stop the rest of
		// the batch.
		List<Throwable> errorList = new ArrayList<>();
		for (UuidValueWrapper<IpSlaSystemTest> wrappedAddedTest : addedTests) {

			// An added test clashes if its UUID or its name is already present.
			if (this.repository.containsKey(wrappedAddedTest.getValue().getUuid())
					|| this.testNameMap.containsKey(wrappedAddedTest.getValue().getName())) {

				String addedTestName = wrappedAddedTest.getValue().getName();

				// Renames only on a name clash; a clash on UUID alone keeps the submitted name.
				if (this.testNameMap.containsKey(addedTestName)) {
					addedTestName = getUniqueName(addedTestName);
				}

				IpSlaSystemTest addedTest = wrappedAddedTest.getValue();

				// Rebuilt from the submitted fields under the chosen name; it is then stored under
				// the rebuilt test's own getUuid, with a new wrapper.
				addedTest = IpSlaSystemTestImpl.newInstance(addedTestName, addedTest.getType(),
						addedTest.getTopologyType(), addedTest.getDirection(), addedTest.getHubEndPoints(),
						addedTest.getSpokeEndPoints(), addedTest.getEnabledTestTypesSet(),
						addedTest.getGenericTestSettings(), addedTest.getGenericVrf(), addedTest.getGenericSchedule(),
						addedTest.getConfiguredTests(), addedTest.getResponderSet(), addedTest.getTestEditSequence());

				UuidValueWrapper<IpSlaSystemTest> newWrappedAddedTest = new UuidValueWrapper<>(addedTest);

				this.repository.put(addedTest.getUuid(), newWrappedAddedTest);
				this.testNameMap.put(addedTest.getName(), addedTest.getUuid());

				String message = "When adding the IP SLA system test named \"" + wrappedAddedTest.getValue().getName()
						+ "\" another test of the same name had already been added by another user. The new test "
						+ "was added under the name \"" + addedTestName + "\" to avoid overwriting the other test settings.";

				errorList.add(new UpdateConflictException(wrappedAddedTest.getValue().getName(), message));
				continue;
			}

			// No clash, so the submitted wrapper is stored as is, keeping its wrapper UUID.
			this.repository.put(wrappedAddedTest.getValue().getUuid(), wrappedAddedTest);
			this.testNameMap.put(wrappedAddedTest.getValue().getName(), wrappedAddedTest.getValue().getUuid());

		}

		for (UuidValueWrapper<IpSlaSystemTest> wrappedUpdatedTest : updatedTests) {

			// Removing first means every branch below must put an entry back under this UUID, or
			// the test drops out of repository.
			UuidValueWrapper<IpSlaSystemTest> existingWrappedTest = this.repository
					.remove(wrappedUpdatedTest.getValue().getUuid());

			// The test was removed on the server meanwhile, so the submitted version is re-added
			// and the removal reported.
			if (existingWrappedTest == null) {

				errorList.add(new TestDoesNotExistException(wrappedUpdatedTest.getValue().getName(),
						"When updating the IP SLA system test named \"" + wrappedUpdatedTest.getValue().getName()
								+ "\" it was discovered that it had been removed by another user on the server."));

				UuidValueWrapper<IpSlaSystemTest> newWrappedAddedTest = new UuidValueWrapper<>(
						wrappedUpdatedTest.getValue());

				this.repository.put(wrappedUpdatedTest.getValue().getUuid(), newWrappedAddedTest);
				this.testNameMap.put(wrappedUpdatedTest.getValue().getName(), wrappedUpdatedTest.getValue().getUuid());

				continue;

			}

			// Value equality decides; an unchanged test just has its existing entry put back,
			// keeping its wrapper UUID.
			boolean changeDetected = !existingWrappedTest.getValue().equals(wrappedUpdatedTest.getValue());

			if (changeDetected) {

				// Catches a rename onto a name held by another test; renaming "Core" to "core"
				// skips this branch because equalsIgnoreCase matches its own old name.
				if (!existingWrappedTest.getValue().getName().equalsIgnoreCase(wrappedUpdatedTest.getValue().getName())
						&& this.testNameMap.containsKey(wrappedUpdatedTest.getValue().getName())) {

					String addedTestName = wrappedUpdatedTest.getValue().getName();

					if (this.testNameMap.containsKey(addedTestName)) {
						addedTestName = getUniqueName(addedTestName);
					}

					IpSlaSystemTest addedTest = wrappedUpdatedTest.getValue();

					// The updated version is saved as a separate test under a unique name, and the
					// original entry is restored unchanged below.
					addedTest = IpSlaSystemTestImpl.newInstance(addedTestName, addedTest.getType(),
							addedTest.getTopologyType(), addedTest.getDirection(), addedTest.getHubEndPoints(),
							addedTest.getSpokeEndPoints(), addedTest.getEnabledTestTypesSet(),
							addedTest.getGenericTestSettings(), addedTest.getGenericVrf(), addedTest.getGenericSchedule(),
							addedTest.getConfiguredTests(), addedTest.getResponderSet(), addedTest.getTestEditSequence());

					UuidValueWrapper<IpSlaSystemTest> newWrappedAddedTest = new UuidValueWrapper<>(addedTest);

					this.repository.put(addedTest.getUuid(), newWrappedAddedTest);
					this.testNameMap.put(addedTest.getName(), addedTest.getUuid());

					this.repository.put(existingWrappedTest.getValue().getUuid(), existingWrappedTest);

					String message = "When updating the IP SLA system test named \""
							+ wrappedUpdatedTest.getValue().getName()
							+ "\" another test of the same name had already been added by another user. The updated test "
							+ "was instead added under the name \"" + addedTestName + "\" to avoid overwriting the other "
							+ "test settings.";

					errorList.add(new UpdateConflictException(wrappedUpdatedTest.getValue().getName(), message));

					continue;

				}

				// Differing wrapper UUIDs mean the stored entry was replaced after the caller read
				// it; the update is still applied but reported.
				boolean versionConflict = !existingWrappedTest.getUuid().equals(wrappedUpdatedTest.getUuid());

				if (versionConflict) {

					errorList.add(new UpdateConflictException(wrappedUpdatedTest.getValue().getName(),
							"Although the changes for the IP SLA system test named \""
									+ wrappedUpdatedTest.getValue().getName() + "\" were saved, it might have overwritten "
									+ "changes made by another user."));

				}

				// Need to remove the previous name from the name map first
				this.testNameMap.remove(existingWrappedTest.getValue().getName());

				UuidValueWrapper<IpSlaSystemTest> newWrappedAddedTest = new UuidValueWrapper<>(
						wrappedUpdatedTest.getValue());

				// The old name was dropped just above, so a rename leaves no stale name pointing
				// at this UUID.
				this.repository.put(wrappedUpdatedTest.getValue().getUuid(), newWrappedAddedTest);
				this.testNameMap.put(wrappedUpdatedTest.getValue().getName(), wrappedUpdatedTest.getValue().getUuid());

			} else {
				this.repository.put(existingWrappedTest.getValue().getUuid(), existingWrappedTest);
			}
		}

		for (UuidValueWrapper<IpSlaSystemTest> wrappedRemovedTest : removedTests) {

			// Removing at once keeps both maps in step before the checks below decide whether to
			// undo it.
			UuidValueWrapper<IpSlaSystemTest> existingWrappedTest = this.repository.remove(wrappedRemovedTest.getValue().getUuid());
			if (existingWrappedTest != null) {
				this.testNameMap.remove(existingWrappedTest.getValue().getName());
			}

			if (existingWrappedTest == null) {

				errorList.add(new TestDoesNotExistException(wrappedRemovedTest.getValue().getName(),
						"When attempting to remove the IP SLA system test named \"" + wrappedRemovedTest.getValue().getName()
								+ "\" on the server, it was discovered that another user had already removed it."));

				continue;

			}

			// The stored wrapper is not the one the caller saw, so the removal is undone in both
			// maps and reported.
			if (!existingWrappedTest.getUuid().equals(wrappedRemovedTest.getUuid())) {

				this.repository.put(existingWrappedTest.getValue().getUuid(), existingWrappedTest);
				this.testNameMap.put(existingWrappedTest.getValue().getName(), existingWrappedTest.getValue().getUuid());

				errorList.add(new UpdateConflictException(wrappedRemovedTest.getValue().getName(),
						"The IP SLA system test named \"" + wrappedRemovedTest.getValue().getName()
						+ "\" was not removed because it was detected that another user might have made changes "
						+ "to the test."));

			}

		}

		// Persists once after the whole batch, even when every entry produced an error.
		persist();
		return errorList;
	}

	@Override
	public synchronized Map<String, UUID> getTestNameMap() {
		// The cast holds because the constructor always creates a TreeMap, and copying a TreeMap
		// this way keeps its collator ordering.
		return new TreeMap<>((TreeMap<String, UUID>) this.testNameMap);
	}

}
