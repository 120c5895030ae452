/*
 * A read-only view of another manager. Listener registration and every query pass straight to the
 * wrapped manager, while every method that would change the list throws
 * UnsupportedOperationException without touching it.
 */
package com.melritix.lanet.commons.core.customapp;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ex.DuplicateObjectException;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.ex.ObjectExistsException;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;
import java.util.UUID;

public final class UnmodifiableCustomApplicationsManager implements CustomApplicationsManager {

    /**
     * Every forwarded call goes to this manager. The view keeps no state of its own, so what it
     * reports always follows the wrapped manager.
     */
    private final CustomApplicationsManager customApplicationsManager;

    public UnmodifiableCustomApplicationsManager(CustomApplicationsManager customApplicationsManager) {
        // Rejects a missing manager at construction, so forwarded calls never hit a null target
        // later.
        ValidationUtils.checkNull(customApplicationsManager);
        this.customApplicationsManager = customApplicationsManager;
    }


    @Override
    public void addCustomApplicationChangeListener(CustomApplicationChangeListener listener) {
        // Listener registration is allowed and changes the wrapped manager's listener set. Changes
        // made directly on the wrapped manager still reach listeners added through this view.
        customApplicationsManager.addCustomApplicationChangeListener(listener);
    }

    @Override
    public void removeCustomApplicationChangeListener(CustomApplicationChangeListener listener) {
        customApplicationsManager.removeCustomApplicationChangeListener(listener);
    }

    @Override
    public List<CustomApplication> getCustomApplications() {
        // The list is returned exactly as the wrapped manager returns it. Whether that list can
        // itself be modified depends on the wrapped manager, not on this view.
        return customApplicationsManager.getCustomApplications();
    }

    @Override
    public List<CustomApplication> getCustomApplicationsAndAddCustomApplicationChangeListener(CustomApplicationChangeListener listener) {
        // Forwarded whole, so whatever atomicity the wrapped manager gives between registration
        // and snapshot is kept.
        return customApplicationsManager.getCustomApplicationsAndAddCustomApplicationChangeListener(listener);
    }

    @Override
    public CustomApplication getCustomApplication(int index) throws IndexOutOfBoundsException {
        return customApplicationsManager.getCustomApplication(index);
    }

    @Override
    public CustomApplication getCustomApplication(UUID id) throws NoSuchObjectException {
        return customApplicationsManager.getCustomApplication(id);
    }

    @Override
    public int getCustomApplicationIndex(UUID id) throws NoSuchObjectException {
        return customApplicationsManager.getCustomApplicationIndex(id);
    }

    @Override
    public ImmutablePair<CustomApplication, Integer> getCustomApplicationAndIndex(UUID id) throws NoSuchObjectException {
        return customApplicationsManager.getCustomApplicationAndIndex(id);
    }


    @Override
    public void setCustomApplications(List<CustomApplication> customApplications) throws DuplicateObjectException {
        // Throws unconditionally without looking at the argument. A null or duplicate list gives
        // UnsupportedOperationException, never the declared DuplicateObjectException.
        throw new UnsupportedOperationException("custom applications manager is unmodifiable");
    }

    @Override
    public void addCustomApplication(CustomApplication customApplication) throws ObjectExistsException {
        throw new UnsupportedOperationException("custom applications manager is unmodifiable");
    }

    @Override
    public void addCustomApplication(CustomApplication customApplication, int index) throws ObjectExistsException, IndexOutOfBoundsException {
        throw new UnsupportedOperationException("custom applications manager is unmodifiable");
    }

    @Override
    public void removeCustomApplication(int index) throws IndexOutOfBoundsException {
        // Index-based writes likewise throw before any bounds check, so an out-of-range index
        // never produces IndexOutOfBoundsException here.
        throw new UnsupportedOperationException("custom applications manager is unmodifiable");
    }

    @Override
    public void removeCustomApplication(UUID id) throws NoSuchObjectException {
        throw new UnsupportedOperationException("custom applications manager is unmodifiable");
    }

    @Override
    public void updateCustomApplication(CustomApplication customApplication) throws NoSuchObjectException {
        throw new UnsupportedOperationException("custom applications manager is unmodifiable");
    }

    @Override
    public void updateCustomApplication(CustomApplication customApplication, int index) throws NoSuchObjectException, IndexOutOfBoundsException {
        throw new UnsupportedOperationException("custom applications manager is unmodifiable");
    }

    @Override
    public void updateCustomApplication(UUID id, int index) throws NoSuchObjectException, IndexOutOfBoundsException {
        throw new UnsupportedOperationException("custom applications manager is unmodifiable");
    }

    @Override
    public void performChanges(List<CustomApplicationChangeEvent> events) {
        // Batched changes are refused too, so no sequence of events can modify the list through
        // this view.
        throw new UnsupportedOperationException("custom applications manager is unmodifiable");
    }
}
