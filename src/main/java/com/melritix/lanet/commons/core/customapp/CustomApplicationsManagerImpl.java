/*
 * Keeps an ordered list of custom applications in memory, loads it from an XML file when
 * constructed with one, and writes it back after each change. Every public method first acquires
 * the shutdown synchronizer and then holds stateLock while it reads or replaces the model. A
 * change swaps in the model returned by the model call, hands the resulting events to the change
 * and replication dispatchers, and queues a snapshot write on the persistence executor.
 * Replication event batches and state snapshots draw from one sequence counter, so they can be
 * ordered against each other.
 */
package com.melritix.lanet.commons.core.customapp;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
import com.melritix.commons.ex.DuplicateObjectException;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.ex.ObjectExistsException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.configpersistence.ConfigFilePersister;
import com.melritix.lanet.commons.configpersistence.ConfigFilePersisterFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PortRange;
import com.melritix.lanet.commons.core.replication.ReplicableEvent;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.replication.ReplicableState;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.remote.dto.state.CustomApplicationsManagerStateDto;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.JAXBException;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public class CustomApplicationsManagerImpl implements OobReplicableCustomApplicationsManager {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final String ERROR_CUSTOM_APPLICATIONS_MANAGER_CLOSED = "Custom Applications Manager is closed";
	private static final String LEGACY_FILE_NAME = "SDFPortAssignments.xml";

	/**
	 * Guards model and nextSequenceNumber; events are fired while it is held, so they reach the
	 * dispatchers in the order the model changed.
	 */
	private final Object stateLock = new Object();

	@GuardedBy("stateLock")
	private CustomApplicationsModel model = CustomApplicationsModel.empty();

	/**
	 * Shared by replicable event batches and state snapshots; each use post-increments it from 0,
	 * so every batch or snapshot gets a distinct number larger than the one before.
	 */
	@GuardedBy("stateLock")
	private int nextSequenceNumber;

	/**
	 * Each public method acquires this before working and releases it in finally; once shutdown
	 * has begun, acquire fails and the method throws IllegalStateException.
	 */
	private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

	private final EventDispatcher<CustomApplicationChangeListener> eventDispatcher;

	private final EventDispatcher<ReplicableListener> replicableEventDispatcher;

	/**
	 * Null for the no-argument constructor, together with parentDir and fileName;
	 * storeCustomApplicationsAsync checks parentDir, so such an instance never writes.
	 */
	private final ConfigFilePersister<CustomApplicationsXmlContainer> genericPersistence;

	private final File parentDir;

	private final String fileName;

	private final SkipToLastSerialExecutor persistenceExecutor = new SkipToLastSerialExecutor(
			CustomApplicationsManagerImpl.class.getSimpleName() + ".Persister");

	/**
	 * Creates a manager that starts empty and has no backing file; both dispatchers deliver on the
	 * EDT executor.
	 */
	public CustomApplicationsManagerImpl() {
		this.genericPersistence = null;
		this.parentDir = null;
		this.fileName = null;
		this.eventDispatcher = EventDispatcher.makeDispatcher(CustomApplicationChangeListener.class, SerialExecutors.EDT_EXECUTOR);
		this.replicableEventDispatcher = EventDispatcher.makeDispatcher(ReplicableListener.class, SerialExecutors.EDT_EXECUTOR);
	}

	/**
	 * Requires a file whose parent directory is known. A missing file is created and filled with
	 * the bundled defaults before load reads it back.
	 */
	public CustomApplicationsManagerImpl(final File customApplicationsFile) throws JAXBException, DuplicateObjectException {
		ValidationUtils.checkNull(customApplicationsFile);
		genericPersistence = ConfigFilePersisterFactory.makeXmlFilePersister(CustomApplicationsXmlContainer.class);
		parentDir = customApplicationsFile.getParentFile();
		if (parentDir == null) {
			throw new IllegalArgumentException("file has no parent: " + customApplicationsFile);
		}
		fileName = customApplicationsFile.getName();
		// Unlike the in-memory constructor, these dispatchers use the default executor.
		eventDispatcher = EventDispatcher.makeDispatcher(CustomApplicationChangeListener.class);
		replicableEventDispatcher = EventDispatcher.makeDispatcher(ReplicableListener.class);

		try {
			if (!customApplicationsFile.exists()) {
				customApplicationsFile.createNewFile();
				loadAndStoreDefaults();
			}
			load(parentDir, fileName);
		}
		catch (final ObjectExistsException oee) {
			// Duplicate ids found while loading surface as a checked DuplicateObjectException
			// instead.
			throw new DuplicateObjectException("file contains duplicate ids", oee);
		}
		catch (final IOException exception) {
			// If creating the file or writing defaults fails, load is skipped and the manager
			// starts with an empty model.
			LOGGER.error("Unable to load custom applications XML file", exception);
		}
	}

	/**
	 * Reads the main file and appends its entries to the model, then imports the legacy port file
	 * if one is present. Events fire through addCustomApplicationsInternal, so the sequence
	 * counter advances even though no listener can yet be registered.
	 */
	private void load(File parentDir, String fileName) throws ObjectExistsException {
		ValidationUtils.checkNull(parentDir);
		ValidationUtils.checkNull(fileName);
		try {
			final CustomApplicationsXmlContainer customApplicationsXmlContainer = genericPersistence.readFile(parentDir, fileName);
			final List<CustomApplicationXmlElement> customApplicationsList = customApplicationsXmlContainer.getCustomApplicationsList();
			final List<CustomApplication> customApplications;
			// When the container carries no list, the whole file is parsed again by
			// ManageCustomApplicationsUtils.
			if (customApplicationsList == null) {
				customApplications = ManageCustomApplicationsUtils.loadCustomApplicationFile(new File(parentDir, fileName));
			}
			else {
				customApplications = CustomApplicationResourceConverter.convert(customApplicationsList);
			}
			// No store is queued here; the entries came from the main file itself.
			this.addCustomApplicationsInternal(customApplications);
		}
		catch (final IOException ioe) {
			LOGGER.error("Unable to load custom applications XML file", ioe);
			// The legacy file waits for a start that reads the main file, so that file is not stored over.
			return;
		}
		// Port assignments from this file are appended after the main file's entries. They are
		// stored to the main file, and only then is this file deleted, so they are imported once.
		final File sdfPortAssignmentsFile = new File(parentDir, "SDFPortAssignments.xml");
		if (sdfPortAssignmentsFile.exists()) {
			final List<CustomApplication> legacyApplications = loadLegacyPortAssignments(sdfPortAssignmentsFile);
			if (legacyApplications != null) {
				this.addCustomApplicationsInternal(legacyApplications);
				try {
					// Written synchronously rather than through storeCustomApplicationsAsync, so
					// the delete runs only after the write has returned without an exception.
					synchronized (stateLock) {
						genericPersistence.writeFile(parentDir, fileName, new CustomApplicationsXmlContainer(
								CustomApplicationResourceConverter.convert(model.getCustomApplications())));
					}
					// If the write throws, the catch skips this delete and the legacy file stays
					// on disk.
					sdfPortAssignmentsFile.delete();
				}
				catch (final Exception e) {
					LOGGER.error("failed to store custom applications", e);
				}
			}
		}
	}

	/**
	 * The defaults resource is looked up relative to the CustomApplicationsManager class, and it
	 * is written to the target file as read, so the following load sees the defaults.
	 */
	private void loadAndStoreDefaults() throws IOException {
		final InputStream resource = CustomApplicationsManager.class.getResourceAsStream("defaultCustomApps.xml");
		final CustomApplicationsXmlContainer customApplicationsXmlContainer = genericPersistence.readStream(resource);
		genericPersistence.writeFile(parentDir, fileName, customApplicationsXmlContainer);
	}

	/**
	 * Builds the new model in a local variable and assigns the field only after every add
	 * succeeded, so an ObjectExistsException partway leaves the model unchanged and fires nothing.
	 * Each entry goes at the current end: with 3 entries, adding two yields added events at
	 * indexes 3 and 4. An empty list takes no lock and fires nothing.
	 */
	private void addCustomApplicationsInternal(final List<CustomApplication> customApplications) throws ObjectExistsException {
		ValidationUtils.checkNull(customApplications);
		if (!customApplications.isEmpty()) {
			synchronized (stateLock) {
				CustomApplicationsModel model = this.model;
				final List<CustomApplicationChangeEvent> events = new ArrayList<>();
				for (final CustomApplication customApplication : customApplications) {
					final int index = model.size();
					model = model.addCustomApplication(customApplication, index);
					events.add(CustomApplicationChangeEvent.createAddedEvent(index, customApplication));
				}
				this.model = model;
				fireChangeEvents(events);
			}
		}
	}

	/**
	 * Lets single-event callers avoid building a list.
	 */
	private void fireChangeEvents(final CustomApplicationChangeEvent... events) {
		fireChangeEvents(Arrays.asList(events));
	}

	/**
	 * Callers hold stateLock, which is what protects the nextSequenceNumber increment. An empty
	 * list fires nothing and leaves the counter alone. Otherwise both dispatchers receive the same
	 * immutable copy, so a listener cannot alter what the other side sees.
	 */
	private void fireChangeEvents(List<CustomApplicationChangeEvent> events) {
		ValidationUtils.checkNull(events);
		if (!events.isEmpty()) {
			events = CollectionUtils.toImmutableList(events);
			eventDispatcher.getDispatchingProxy().customApplicationsChanged(events);
			replicableEventDispatcher.getDispatchingProxy().replicableEvent(new ReplicableEvent<>(nextSequenceNumber++, null, events, false));
		}
	}

	/**
	 * Returns the imported applications, or null when the file cannot be parsed.
	 */
	private static List<CustomApplication> loadLegacyPortAssignments(final File file) {
		ValidationUtils.checkNull(file);
		final List<CustomApplication> list = new ArrayList<>();
		try {
			final SAXReader reader = new SAXReader();
			// external entities and DTDs are never resolved
			reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

			final Document document = reader.read(file);
			Element portAssigmentsElement = document.getRootElement();
			list.addAll(CustomApplicationsManagerImpl.loadPortAssignments(portAssigmentsElement));
		}
		catch (final DocumentException de) {
			// On a parse error null comes back, and the caller keeps the file.
			LOGGER.warn("Cannot load legacy port assingments from file.");
			return null;
		}
		return list;
	}

	/**
	 * The root's child elements are assignments, and each needs an applications child listing
	 * applications. Entries with permanent="true" are skipped, and a missing attribute parses as
	 * false, so it is imported. Each import gets a fresh random id and a single-port range on one
	 * protocol. For example, decimal="8080" with l4-protocol="tcp" gives the protocol looked up as
	 * "TCP" and PortRange(8080, 8080).
	 */
	private static List<CustomApplication> loadPortAssignments(final Element portAssignmentsElement) {
		ValidationUtils.checkNull(portAssignmentsElement);
		final List<CustomApplication> list = new ArrayList<>();
		Element assignmentElement;
		for (Iterator<Element> i = portAssignmentsElement.elementIterator(); i.hasNext();) {
			assignmentElement = i.next();
			final Element applicationsElement = assignmentElement.element("applications");
			Element applicationElement;
			for (Iterator<Element> j = applicationsElement.elementIterator(); j.hasNext();) {
				applicationElement = j.next();
				final boolean permanent = Boolean.parseBoolean(applicationElement.attributeValue("permanent"));
				if (!permanent) {
					final String name = applicationElement.attributeValue("keyword");
					final String description = applicationElement.attributeValue("description");
					// Protocol and port come from the enclosing assignment element, so every
					// application listed under it shares them.
					final StandardIpProtocol l4Protocol = StandardIpProtocol.getEnumForDisplayName(assignmentElement.attributeValue("l4-protocol").toUpperCase(), true);
					final int decimal = Integer.parseInt(assignmentElement.attributeValue("decimal"));
					final PortRange portRange = new PortRange(decimal, decimal);
					final List<PortRange> portRanges = new ArrayList<>();
					portRanges.add(portRange);
					final PortMap portMap = new PortMap(Collections.singleton(l4Protocol), portRanges);
					final CustomApplication customApp = new CustomApplication(UUID.randomUUID(), name, description, null, portMap, null);
					list.add(customApp);
				}
			}
		}
		return list;
	}

	/**
	 * Plain registration, with no snapshot of the current list.
	 */
	@Override
	public void addCustomApplicationChangeListener(final CustomApplicationChangeListener listener) {
		ValidationUtils.checkNull(listener);
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException(ERROR_CUSTOM_APPLICATIONS_MANAGER_CLOSED);
		}
		try {
			eventDispatcher.addListener(listener);
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	@Override
	public void removeCustomApplicationChangeListener(final CustomApplicationChangeListener listener) {
		ValidationUtils.checkNull(listener);
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException(ERROR_CUSTOM_APPLICATIONS_MANAGER_CLOSED);
		}
		try {
			eventDispatcher.removeListener(listener);
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Returns the model's list as it is at this moment.
	 */
	@Override
	public List<CustomApplication> getCustomApplications() {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException(ERROR_CUSTOM_APPLICATIONS_MANAGER_CLOSED);
		}
		try {
			synchronized (stateLock) {
				return model.getCustomApplications();
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Subscribing and reading under the same lock pairs them: every change fires while holding
	 * stateLock, so each change is either already in the returned list or delivered later to this
	 * listener, never both or neither.
	 */
	@Override
	public List<CustomApplication> getCustomApplicationsAndAddCustomApplicationChangeListener(final CustomApplicationChangeListener listener) {
		ValidationUtils.checkNull(listener);
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException(ERROR_CUSTOM_APPLICATIONS_MANAGER_CLOSED);
		}
		try {
			synchronized (stateLock) {
				eventDispatcher.addListener(listener);
				return model.getCustomApplications();
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * An out-of-range index is rejected by the model, not here.
	 */
	@Override
	public CustomApplication getCustomApplication(final int index) throws IndexOutOfBoundsException {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException(ERROR_CUSTOM_APPLICATIONS_MANAGER_CLOSED);
		}
		try {
			synchronized (stateLock) {
				return model.getCustomApplication(index);
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Diffs the current list against the wanted one into change events and applies them. The
	 * events the model reports back are the ones fired, not the generated ones.
	 */
	@Override
	public void setCustomApplications(final List<CustomApplication> customApplications) throws DuplicateObjectException {
		ValidationUtils.checkNull(customApplications);
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException(ERROR_CUSTOM_APPLICATIONS_MANAGER_CLOSED);
		}
		try {
			synchronized (stateLock) {
				List<CustomApplicationChangeEvent> events = CustomApplicationUtils.generateUpdateEvents(
						model.getCustomApplications(), customApplications);
				final ImmutablePair<CustomApplicationsModel, List<CustomApplicationChangeEvent>> modelAndEvents = model
						.performChanges(events);
				model = modelAndEvents.getFirst();
				events = modelAndEvents.getSecond();
				fireChangeEvents(events);
				storeCustomApplicationsAsync();
			}
		}
		finally {
			shutdownSynchronizer.release();
		}

	}

	/**
	 * Appends at the end: with 5 entries the new one gets index 5, and the added event carries 5.
	 */
	@Override
	public void addCustomApplication(final CustomApplication customApplication) throws ObjectExistsException {
		ValidationUtils.checkNull(customApplication);
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException(ERROR_CUSTOM_APPLICATIONS_MANAGER_CLOSED);
		}
		try {
			synchronized (stateLock) {
				final int index = model.size();
				model = model.addCustomApplication(customApplication, index);
				fireChangeEvents(CustomApplicationChangeEvent.createAddedEvent(index, customApplication));
				storeCustomApplicationsAsync();
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * The model decides whether the index is in range; a rejected add changes nothing and fires
	 * nothing.
	 */
	@Override
	public void addCustomApplication(final CustomApplication customApplication, final int index) throws ObjectExistsException,
			IndexOutOfBoundsException {
		ValidationUtils.checkNull(customApplication);
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException(ERROR_CUSTOM_APPLICATIONS_MANAGER_CLOSED);
		}
		try {
			synchronized (stateLock) {
				model = model.addCustomApplication(customApplication, index);
				fireChangeEvents(CustomApplicationChangeEvent.createAddedEvent(index, customApplication));
				storeCustomApplicationsAsync();
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * The id is read before removal because the removed event carries it and the entry is gone
	 * afterwards.
	 */
	@Override
	public void removeCustomApplication(final int index) throws IndexOutOfBoundsException {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException(ERROR_CUSTOM_APPLICATIONS_MANAGER_CLOSED);
		}
		try {
			synchronized (stateLock) {
				final UUID id = model.getCustomApplication(index).getId();
				model = model.removeCustomApplication(index);
				fireChangeEvents(CustomApplicationChangeEvent.createRemovedEvent(index, id));
				storeCustomApplicationsAsync();
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Both lookups run under one lock, so the index cannot shift between them.
	 */
	@Override
	public CustomApplication getCustomApplication(final UUID id) throws NoSuchObjectException {
		ValidationUtils.checkNull(id);
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException(ERROR_CUSTOM_APPLICATIONS_MANAGER_CLOSED);
		}
		try {
			synchronized (stateLock) {
				return model.getCustomApplication(model.getCustomApplicationIndex(id));
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	@Override
	public int getCustomApplicationIndex(final UUID id) throws NoSuchObjectException {
		ValidationUtils.checkNull(id);
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException(ERROR_CUSTOM_APPLICATIONS_MANAGER_CLOSED);
		}
		try {
			synchronized (stateLock) {
				return model.getCustomApplicationIndex(id);
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * As above, the pair comes from a single locked moment, so the index matches the returned
	 * entry.
	 */
	@Override
	public ImmutablePair<CustomApplication, Integer> getCustomApplicationAndIndex(final UUID id) throws NoSuchObjectException {
		ValidationUtils.checkNull(id);
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException(ERROR_CUSTOM_APPLICATIONS_MANAGER_CLOSED);
		}
		try {
			synchronized (stateLock) {
				final int index = model.getCustomApplicationIndex(id);
				final CustomApplication customApplication = model.getCustomApplication(index);
				return new ImmutablePair<>(customApplication, index);
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	@Override
	public void removeCustomApplication(final UUID id) throws NoSuchObjectException {
		ValidationUtils.checkNull(id);
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException(ERROR_CUSTOM_APPLICATIONS_MANAGER_CLOSED);
		}
		try {
			synchronized (stateLock) {
				final int index = model.getCustomApplicationIndex(id);
				model = model.removeCustomApplication(index);
				fireChangeEvents(CustomApplicationChangeEvent.createRemovedEvent(index, id));
				storeCustomApplicationsAsync();
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Replaces the entry with the same id in place; old and new index are equal.
	 */
	@Override
	public void updateCustomApplication(final CustomApplication customApplication) throws NoSuchObjectException {
		ValidationUtils.checkNull(customApplication);
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException(ERROR_CUSTOM_APPLICATIONS_MANAGER_CLOSED);
		}
		try {
			final UUID id = customApplication.getId();
			synchronized (stateLock) {
				final int index = model.getCustomApplicationIndex(id);
				model = model.updateCustomApplication(customApplication, index, index);
				fireChangeEvents(CustomApplicationChangeEvent.createUpdatedEvent(index, index, customApplication));
				storeCustomApplicationsAsync();
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Replaces the entry and moves it from its current index to the given one; the event carries
	 * both positions.
	 */
	@Override
	public void updateCustomApplication(final CustomApplication customApplication, final int index) throws NoSuchObjectException,
			IndexOutOfBoundsException {
		ValidationUtils.checkNull(customApplication);
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException(ERROR_CUSTOM_APPLICATIONS_MANAGER_CLOSED);
		}
		try {
			final UUID id = customApplication.getId();
			synchronized (stateLock) {
				final int oldIndex = model.getCustomApplicationIndex(id);
				model = model.updateCustomApplication(customApplication, oldIndex, index);
				fireChangeEvents(CustomApplicationChangeEvent.createUpdatedEvent(oldIndex, index, customApplication));
				storeCustomApplicationsAsync();
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Moves an entry without changing it. When it is already at the target index, nothing is fired
	 * or stored and the sequence counter does not move.
	 */
	@Override
	public void updateCustomApplication(final UUID id, final int index) throws NoSuchObjectException, IndexOutOfBoundsException {
		ValidationUtils.checkNull(id);
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException(ERROR_CUSTOM_APPLICATIONS_MANAGER_CLOSED);
		}
		try {
			synchronized (stateLock) {
				final int oldIndex = model.getCustomApplicationIndex(id);
				if (oldIndex != index) {
					final CustomApplication customApplication = model.getCustomApplication(oldIndex);
					model = model.updateCustomApplication(customApplication, oldIndex, index);
					fireChangeEvents(CustomApplicationChangeEvent.createUpdatedEvent(oldIndex, index, customApplication));
					storeCustomApplicationsAsync();
				}
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * An empty list returns after the acquire without locking, firing or storing. Otherwise the
	 * model applies the events and returns the ones actually performed, and those are fired.
	 */
	@Override
	public void performChanges(List<CustomApplicationChangeEvent> events) throws IllegalArgumentException {
		ValidationUtils.checkNull(events);
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException(ERROR_CUSTOM_APPLICATIONS_MANAGER_CLOSED);
		}
		try {
			if (!events.isEmpty()) {
				synchronized (stateLock) {
					final ImmutablePair<CustomApplicationsModel, List<CustomApplicationChangeEvent>> modelAndEvents = model
							.performChanges(events);
					model = modelAndEvents.getFirst();
					events = modelAndEvents.getSecond();
					fireChangeEvents(events);
					storeCustomApplicationsAsync();
				}
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Every caller holds stateLock, so the list is taken from a consistent model. The conversion
	 * and the write run later on the persistence executor, outside the lock. Nothing is queued
	 * without a parent directory or when it no longer exists, and write failures are only logged.
	 */
	private void storeCustomApplicationsAsync() {
		if (parentDir != null && parentDir.exists()) {

			final List<CustomApplication> customApplications = model.getCustomApplications();
			persistenceExecutor.execute(() -> {
				try {
					CustomApplicationsXmlContainer customApplicationsXmlContainer = new CustomApplicationsXmlContainer(CustomApplicationResourceConverter.convert(customApplications));
					genericPersistence.writeFile(parentDir, fileName, customApplicationsXmlContainer);
				}
				catch (final Exception e) {
					LOGGER.error("failed to store custom applications", e);
				}
			});
		}
	}

	/**
	 * Acts only when shutdown() on the synchronizer returns true. It waits for in-flight calls
	 * first, so no new events or writes can be queued, then closes both dispatchers and finally
	 * waits for the executor to finish queued writes.
	 */
	public void shutdown() {
		if (shutdownSynchronizer.shutdown()) {
			shutdownSynchronizer.waitForShutdown();
			eventDispatcher.close();
			replicableEventDispatcher.close();
			persistenceExecutor.shutdownAndWait();
		}
	}

	/**
	 * Applies syncListeners to both dispatchers.
	 */
	protected void syncListeners() {
		eventDispatcher.syncListeners();
		replicableEventDispatcher.syncListeners();
	}

	/**
	 * Registers for replication batches only, with no starting state.
	 */
	@Override
	public void addOobReplicableListener(final ReplicableListener<CustomApplicationsManagerStateDto, List<CustomApplicationChangeEvent>> listener) {
		ValidationUtils.checkNull(listener);
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException(ERROR_CUSTOM_APPLICATIONS_MANAGER_CLOSED);
		}
		try {
			replicableEventDispatcher.addListener(listener);
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	@Override
	public void removeOobReplicableListener(final ReplicableListener<CustomApplicationsManagerStateDto, List<CustomApplicationChangeEvent>> listener) {
		ValidationUtils.checkNull(listener);
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException(ERROR_CUSTOM_APPLICATIONS_MANAGER_CLOSED);
		}
		try {
			replicableEventDispatcher.removeListener(listener);
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Each snapshot consumes a sequence number under stateLock, placing it between the batches
	 * fired before and after it.
	 */
	@Override
	public ReplicableState<CustomApplicationsManagerStateDto> getOobReplicableState() {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException(ERROR_CUSTOM_APPLICATIONS_MANAGER_CLOSED);
		}
		try {
			synchronized (stateLock) {
				final CustomApplicationsManagerStateDto stateDto = new CustomApplicationsManagerStateDto(model.getCustomApplications());
				return new ReplicableState<>(nextSequenceNumber++, stateDto);
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * The listener is added and the snapshot numbered under one lock, so every batch it receives
	 * later has a higher sequence number than the returned state and covers a change not already
	 * in it.
	 */
	@Override
	public ReplicableState<CustomApplicationsManagerStateDto> getOobReplicableState(
			final ReplicableListener<CustomApplicationsManagerStateDto, List<CustomApplicationChangeEvent>> listener) {
		ValidationUtils.checkNull(listener);
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException(ERROR_CUSTOM_APPLICATIONS_MANAGER_CLOSED);
		}
		try {
			synchronized (stateLock) {
				replicableEventDispatcher.addListener(listener);
				final CustomApplicationsManagerStateDto stateDto = new CustomApplicationsManagerStateDto(model.getCustomApplications());
				return new ReplicableState<>(nextSequenceNumber++, stateDto);
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

}
