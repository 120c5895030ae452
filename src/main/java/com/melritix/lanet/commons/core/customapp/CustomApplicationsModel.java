/*
 * Immutable ordered list of custom applications, kept together with a set of their UUIDs so
 * duplicate checks do not scan the list. Each change returns a new model built from pcollections
 * persistent structures, leaving the old one usable. performChanges applies a batch of ADDED,
 * REMOVED and UPDATED events in order to working copies, fills in indexes given as -1, drops
 * updates that change nothing, and returns the new model with the adjusted event list. Any
 * inconsistent event turns the whole batch into an IllegalArgumentException, with no partial
 * result.
 */
package com.melritix.lanet.commons.core.customapp;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.ex.ObjectExistsException;
import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.jcip.annotations.Immutable;

import org.pcollections.HashTreePSet;
import org.pcollections.PSet;
import org.pcollections.PVector;
import org.pcollections.TreePVector;

@Immutable
public final class CustomApplicationsModel {
    /**
     * One shared empty instance is enough because no method changes a model in place.
     */
    private static final CustomApplicationsModel EMPTY = new CustomApplicationsModel(
            TreePVector.<CustomApplication>empty(), HashTreePSet.<UUID>empty());

    public static CustomApplicationsModel empty() {
        return EMPTY;
    }

    private final PVector<CustomApplication> customApplications;
    /**
     * Holds exactly the ids of the entries in customApplications; every method that adds or
     * removes an entry updates both together.
     */
    private final PSet<UUID> ids;

    private CustomApplicationsModel(PVector<CustomApplication> customApplications, PSet<UUID> ids) {
        ValidationUtils.checkNull(customApplications);
        ValidationUtils.checkNull(ids);

        this.customApplications = customApplications;
        this.ids = ids;
    }

    public List<CustomApplication> getCustomApplications() {
        // Returns the persistent vector itself rather than a copy.
        return this.customApplications;
    }

    public int size() {
        return this.customApplications.size();
    }

    public CustomApplication getCustomApplication(int index) throws IndexOutOfBoundsException {
        return this.customApplications.get(index);
    }

    /**
     * Linear scan by id, so the cost grows with the list size; the first match wins.
     */
    public int getCustomApplicationIndex(UUID id) throws NoSuchObjectException {
        ValidationUtils.checkNull(id);

        int size = this.customApplications.size();
        for (int i = 0; i < size; ++i) {
            if (this.customApplications.get(i).getId().equals(id)) {
                return i;
            }
        }

        throw new NoSuchObjectException("custom application does not exist: " + id);
    }

    public CustomApplicationsModel addCustomApplication(CustomApplication customApplication)
            throws ObjectExistsException {
        ValidationUtils.checkNull(customApplication);

        // Appends by inserting at the current size.
        return addCustomApplication(customApplication, this.customApplications.size());
    }

    public CustomApplicationsModel addCustomApplication(CustomApplication customApplication, int index)
            throws ObjectExistsException, IndexOutOfBoundsException {
        ValidationUtils.checkNull(customApplication);

        UUID id = customApplication.getId();
        if (this.ids.contains(id)) {
            throw new ObjectExistsException("custom application already exists: " + id);
        }

        // plus shifts later entries right: for [A, B], adding C at index 1 gives [A, C, B]. An
        // index equal to the size appends, and an index past it throws IndexOutOfBoundsException.
        return new CustomApplicationsModel(this.customApplications.plus(index, customApplication),
                this.ids.plus(id));
    }

    public CustomApplicationsModel addCustomApplications(CustomApplication... customApplications)
            throws ObjectExistsException {
        // Varargs form; the array is wrapped as a list and added in array order.
        return addCustomApplications(Arrays.asList(customApplications));
    }

    public CustomApplicationsModel addCustomApplications(List<CustomApplication> customApplications)
            throws ObjectExistsException {
        ValidationUtils.checkNull(customApplications);

        // Each step works on the model returned by the previous one, so duplicates within the
        // argument list are caught as well. If any add throws, no partially built model is
        // returned.
        CustomApplicationsModel model = this;
        for (CustomApplication customApplication : customApplications) {
            model = model.addCustomApplication(customApplication);
        }

        return model;
    }

    /**
     * get both bounds-checks the index and supplies the id to drop from the id set.
     */
    public CustomApplicationsModel removeCustomApplication(int index) throws IndexOutOfBoundsException {
        UUID id = this.customApplications.get(index).getId();

        return new CustomApplicationsModel(this.customApplications.minus(index), this.ids.minus(id));
    }

    public CustomApplicationsModel updateCustomApplication(CustomApplication customApplication, int oldIndex,
            int newIndex) throws IndexOutOfBoundsException, IllegalArgumentException {
        ValidationUtils.checkNull(customApplication);

        // The id must match the entry at oldIndex, so the id set never needs to change during an
        // update.
        if (!this.customApplications.get(oldIndex).getId().equals(customApplication.getId())) {
            throw new IllegalArgumentException(
                    "custom application with index doesn't match id: " + customApplication.getId());
        }

        // Otherwise newIndex counts positions after removal: for [A, B, C], moving A from 0 to 2
        // gives [B, C] and then [B, C, A].
        if (oldIndex == newIndex) {
            return new CustomApplicationsModel(this.customApplications.with(oldIndex, customApplication),
                    this.ids);
        }

        // remove then re-insert
        return new CustomApplicationsModel(
                this.customApplications.minus(oldIndex).plus(newIndex, customApplication), this.ids);
    }

    public ImmutablePair<CustomApplicationsModel, List<CustomApplicationChangeEvent>> performChanges(
            CustomApplicationChangeEvent... events) throws IllegalArgumentException {
        return performChanges(Arrays.asList(events));
    }

    /**
     * Events are applied strictly in list order, and each index refers to the list as left by the
     * events before it.
     */
    public ImmutablePair<CustomApplicationsModel, List<CustomApplicationChangeEvent>> performChanges(
            List<CustomApplicationChangeEvent> events) throws IllegalArgumentException {
        ValidationUtils.checkNull(events);

        try {

            // Works on local copies, so this model is unchanged whether the batch succeeds or
            // fails.
            PVector<CustomApplication> customApplications = this.customApplications;
            PSet<UUID> ids = this.ids;

            // may update list due to autofill
            events = new ArrayList<>(events);

            // events.size() is reread on each pass because no-op updates are removed from the list
            // during the loop.
            for (int eventIndex = 0; eventIndex < events.size(); ++eventIndex) {

                CustomApplicationChangeEvent changeEvent = events.get(eventIndex);

                UUID id = changeEvent.getId();
                int oldIndex = changeEvent.getOldIndex();
                int newIndex = changeEvent.getNewIndex();
                CustomApplication customApplication = changeEvent.getCustomApplication();

                switch (changeEvent.getChangeType()) {
                case ADDED:
                    if (ids.contains(id)) {
                        throw new ObjectExistsException("custom application already exists with id: " + id);
                    }

                    // -1 means append; the stored event is replaced by a copy with the concrete
                    // index, so replaying the returned events gives the same result.
                    if (newIndex == -1) {
                        // autofill new index
                        newIndex = customApplications.size();

                        // mutate the update
                        events.set(eventIndex, changeEvent.withNewIndex(newIndex));
                    }

                    // An out-of-range newIndex throws IndexOutOfBoundsException here, which the
                    // catch below converts.
                    customApplications = customApplications.plus(newIndex, customApplication);
                    ids = ids.plus(id);
                    break;

                case REMOVED:
                    // Searches the working list, so an entry added earlier in the same batch can
                    // be found; oldIndex stays -1 if no entry matches.
                    if (oldIndex == -1) {
                        // autofill old index
                        for (int i = 0; i < customApplications.size(); ++i) {
                            if (customApplications.get(i).getId().equals(id)) {
                                oldIndex = i;
                                break;
                            }
                        }

                        // Reached only when the search found nothing.
                        if (oldIndex < 0) {
                            throw new IllegalArgumentException("no custom application with id: " + id);
                        }

                        // mutate the update
                        events.set(eventIndex, changeEvent.withOldIndex(oldIndex));

                    } else if (!customApplications.get(oldIndex).getId().equals(id)) {
                        // Given an explicit index, the entry there must carry the event's id; a
                        // wrong index is rejected rather than removing a different application.
                        throw new IllegalArgumentException(
                                "custom application with index doesn't match id: " + id);
                    }

                    // Both structures shrink together, keeping the id set in step with the list.
                    customApplications = customApplications.minus(oldIndex);
                    ids = ids.minus(id);
                    break;

                case UPDATED:
                    // Same index autofill as for REMOVED.
                    if (oldIndex == -1) {
                        // autofill old index
                        for (int i = 0; i < customApplications.size(); ++i) {
                            if (customApplications.get(i).getId().equals(id)) {
                                oldIndex = i;
                                break;
                            }
                        }

                        if (oldIndex < 0) {
                            throw new IllegalArgumentException("no custom application with id: " + id);
                        }

                        // mutate the update
                        events.set(eventIndex, changeEvent.withOldIndex(oldIndex));

                    } else if (!customApplications.get(oldIndex).getId().equals(id)) {
                        throw new IllegalArgumentException(
                                "custom application with index doesn't match id: " + id);
                    }

                    // Same position: the entry is replaced only if the new value differs by
                    // equals.
                    if (oldIndex == newIndex) { // just replacing with a new custom application
                        if (!customApplications.get(oldIndex).equals(customApplication)) {
                            customApplications = customApplications.with(oldIndex, customApplication);
                        } else {
                            // Removes the no-op event and steps the index back, so the loop's
                            // increment lands on the slot now holding the next event: with [U0,
                            // U1] and U0 unchanged, U0 is removed, eventIndex goes to -1, then
                            // back to 0 and U1.
                            events.remove(eventIndex--);
                        }
                    } else { // remove then re-insert
                        // The id is unchanged, so ids stays as it is.
                        customApplications = customApplications.minus(oldIndex).plus(newIndex, customApplication);
                    }
                    break;

                default:
                    // This RuntimeException is not among the caught types, so it propagates
                    // without wrapping.
                    throw new RuntimeException("unhandled change type: " + changeEvent.getChangeType());
                }
            }

            // The returned list is the copy with autofilled indexes and no-op updates removed, not
            // the caller's list.
            return new ImmutablePair<CustomApplicationsModel, List<CustomApplicationChangeEvent>>(
                    new CustomApplicationsModel(customApplications, ids), events);

        } catch (IllegalArgumentException | IndexOutOfBoundsException | ObjectExistsException
                | NoSuchObjectException e) {
            // The four listed failures all become one IllegalArgumentException, with the original
            // kept as the cause.
            throw new IllegalArgumentException("incompatible change events", e);
        }
    }
}
