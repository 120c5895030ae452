package com.melritix.lanet.commons.core.customapp;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ex.DuplicateObjectException;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.ex.ObjectExistsException;

import java.util.List;
import java.util.UUID;

/**
 * Manager interface for a live list of custom applications.
 * Manager takes care of notifying CustomApplication change listeners about modification
 * applied on custom applications list. Notifications are sent from this manager and are not
 * chainable between listeners.
 */
public interface CustomApplicationsManager {

    /**
     * Add a custom application change listener to the list. This listener will be notify
     * on custom application changes.
     * Added listener will be notify first on custom application changes.
     *
     * @param customApplicationChangeListener the custom application change listener to add
     */
    void addCustomApplicationChangeListener(CustomApplicationChangeListener customApplicationChangeListener);

    /**
     * Remove a custom application change listener from the list.
     *
     * @param customApplicationChangeListener the custom application change listener to remove
     */
    void removeCustomApplicationChangeListener(CustomApplicationChangeListener customApplicationChangeListener);

    /**
     * @return the not null list of existing custom applications
     */
    List<CustomApplication> getCustomApplications();

    /**
     * @param customApplicationChangeListener the custom application change listener to add
     * @return the custom applications list before the listener is added to events later fired, in order to
     * prevent concurrent access problems.
     */
    List<CustomApplication> getCustomApplicationsAndAddCustomApplicationChangeListener(
            CustomApplicationChangeListener customApplicationChangeListener);

    /**
     * @param index the index of the custom application
     * @return the not null custom application at index
     * @throws IndexOutOfBoundsException if index is out of range (index < 0 || index >= size())
     */
    CustomApplication getCustomApplication(int index) throws IndexOutOfBoundsException;

    /**
     * @param id the id of the custom application
     * @return the not null custom application with the given id
     * @throws NoSuchObjectException if no custom application with the id exists
     */
    CustomApplication getCustomApplication(UUID id) throws NoSuchObjectException;

    /**
     * @param id the id of the custom application
     * @return the index associated with the given id
     * @throws NoSuchObjectException if no custom application with the id exists
     */
    int getCustomApplicationIndex(UUID id) throws NoSuchObjectException;

    /**
     * @param id the id of the custom application to look for
     * @return the not null custom application indexed pair for the given id.
     * @throws NoSuchObjectException if no custom application with the id exists
     */
    ImmutablePair<CustomApplication, Integer> getCustomApplicationAndIndex(UUID id) throws NoSuchObjectException;

    /**
     * Set list of custom application immutability. Links previously setup with custom application
     * won't be valid any more.
     * Compared to {@link #performChanges(List)}, performance of such operation may be poor.
     *
     * @param customApplications not null list of custom applications
     * @throws DuplicateObjectException if customApplications contains 2 custom applications with the same id
     */
    void setCustomApplications(List<CustomApplication> customApplications) throws DuplicateObjectException;

    /**
     * Add a custom application to list. If a custom application with the same id already exists it is not added.
     *
     * @param customApplication not null custom application
     */
    void addCustomApplication(CustomApplication customApplication) throws ObjectExistsException;

    /**
     * Add a custom application to list at the given index. If a custom application with the same id already
     * exists or if the index is out of range (index < 0 || index > size()) it is not added.
     *
     * @param customApplication not null custom application
     * @param index             the index at which the custom application should be added
     * @throws IndexOutOfBoundsException if index is out of range (index < 0 || index > size())
     * @throws ObjectExistsException     if custom application already exists
     */
    void addCustomApplication(CustomApplication customApplication, int index) throws ObjectExistsException, IndexOutOfBoundsException;

    /**
     * Remove the custom application that is at the specified position in the list.
     *
     * @param index the index of the custom application to be removed
     * @throws IndexOutOfBoundsException if index is out of range (index < 0 || index >= size())
     */
    void removeCustomApplication(int index) throws IndexOutOfBoundsException;

    /**
     * Remove the custom application matching the given id.
     *
     * @param id the id of the custom application to be removed
     */
    void removeCustomApplication(UUID id) throws NoSuchObjectException;

    /**
     * Update the custom application matching its id.
     *
     * @param customApplication not null custom application
     */
    void updateCustomApplication(CustomApplication customApplication) throws NoSuchObjectException;

    /**
     * Update the custom application matching its id and which is located at index.
     *
     * @param customApplication not null custom application
     * @param index             the index at which the custom application should be updated
     */
    void updateCustomApplication(CustomApplication customApplication, int index) throws NoSuchObjectException, IndexOutOfBoundsException;

    /**
     * Update the custom application matching uuid and which is located at index.
     *
     * @param id    not null custom application id
     * @param index the index at which the custom application should be updated
     */
    void updateCustomApplication(UUID id, int index) throws NoSuchObjectException, IndexOutOfBoundsException;

    /**
     * <p>
     * Perform changes (add, remove and update of custom application)
     * to CustomApplication list and notifies all listeners.
     * </p>
     * <p>
     * Note that all changes are atomics. If change fails, associated listeners are
     * not fired but application changes already done are valid.
     * </p>
     * <p>
     * Removed custom application are immediately not available.
     * </p>
     *
     * @param events the list of changes (provided by {@link CustomApplicationUtils#generateUpdateEvents}) to do
     * @throws IllegalArgumentException thrown if change events application has a dissimilarity with current list
     *                                  i.e. incorrect index for object
     */
    void performChanges(List<CustomApplicationChangeEvent> events) throws IllegalArgumentException;
}
