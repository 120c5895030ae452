/*
 * Keeps named entries that can be found by alternate ID or by case-insensitive name, using two
 * maps that must stay in step. Adding, deleting and renaming update both maps together, and
 * lookups by name resolve the alternate ID first, then the entry. Subclasses supply how an entry
 * is copied and what happens before an entry is deleted.
 */
package com.melritix.lanet.netflow.filters.display;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.DuplicateAlternateIdException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.DuplicateNameException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.EntryDoesNotExistException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Repository of entry objects that are looked up either by alternate ID or by case-insensitive name.
 *
 * @param <T> the alternate ID type
 * @param <U> the managed entry type
 */
public abstract class NameObjectMappingObjectRepository<T, U extends AlternateIdRepositoryEntry<T>> implements Serializable {

    /**
     * Invariant: every key here has exactly one name in nameToAlternateIdMap mapping back to it,
     * and every name there maps to a key here.
     */
    protected volatile Map<T, U> entriesMap = new HashMap<T, U>();
    protected volatile Map<CaseInsensitiveString, T> nameToAlternateIdMap = new HashMap<CaseInsensitiveString, T>();

    public List<U> getEntryList() {
        // The returned list is new, but it holds the same entry objects as the map.
        return new ArrayList<U>(entriesMap.values());
    }

    public abstract U getEntryCopy(U entry);

    /**
     * Unlike getEntryList, each entry is passed through the subclass's getEntryCopy.
     */
    public List<U> getEntryListCopy() {
        List<U> list = new ArrayList<U>();
        for (U entry : entriesMap.values()) {
            list.add(getEntryCopy(entry));
        }
        return list;
    }

    public void addEntry(U entry) throws DuplicateNameException, DuplicateAlternateIdException {
        ValidationUtils.checkNull(entry);

        // The name check runs first, so an entry clashing on both name and ID raises
        // DuplicateNameException; with "Web" under ID 5 stored, adding "WEB" under ID 7 fails on
        // the name.
        if (nameToAlternateIdMap.containsKey(new CaseInsensitiveString(entry.getName()))) {
            throw new DuplicateNameException(entry.getName());
        } else if (entriesMap.containsKey(entry.getAlternateId())) {
            throw new DuplicateAlternateIdException(entry.getAlternateId().toString());

        } else {
            entriesMap.put(entry.getAlternateId(), entry);
            nameToAlternateIdMap.put(new CaseInsensitiveString(entry.getName()), entry.getAlternateId());
        }
    }

    protected abstract void onDeleteEntry(T entryAlternateId);

    public void deleteEntry(T alternateId) throws EntryDoesNotExistException {
        ValidationUtils.checkNull(alternateId);

        if (entriesMap.containsKey(alternateId)) {

            // The hook runs while the entry is still in both maps; if it throws, nothing has been
            // removed yet.
            onDeleteEntry(alternateId);

            U removedItem = entriesMap.remove(alternateId);
            String removedItemName = removedItem.getName();
            T removedAlternateId = nameToAlternateIdMap.remove(new CaseInsensitiveString(removedItemName));
            // After removal, the name map must have held this same ID under the entry's name;
            // otherwise IllegalStateException is thrown.
            if (removedAlternateId != null) {
                if (!alternateId.equals(removedAlternateId)) {
                    throw new IllegalStateException("There was an inconsistency with "
                            + "the alternate IDs specified in the entry and name/alternate ID" + " maps.");
                }
            } else {
                throw new IllegalStateException(getClass().toString() + " contained a matching entry but the "
                        + "name/alternate ID map did not.");
            }
        } else {
            throw new EntryDoesNotExistException();
        }
    }

    public void renameEntry(T alternateId, String newName) throws DuplicateNameException, EntryDoesNotExistException {
        ValidationUtils.checkNull(alternateId);
        ValidationUtils.checkNull(newName);

        U entry = entriesMap.get(alternateId);
        if (entry != null) {
            CaseInsensitiveString ciNewName = new CaseInsensitiveString(newName);
            T matchingAlternateId = nameToAlternateIdMap.get(ciNewName);
            // Only a name held by a different ID is rejected, so renaming entry 5 from "web" to
            // "Web" passes because the name already maps to 5.
            if (matchingAlternateId != null && (matchingAlternateId == null || !matchingAlternateId.equals(alternateId))) {
                throw new DuplicateNameException(newName);
            }

            // The old name mapping is removed before the new one is added, which lets a case-only
            // rename end with a single mapping.
            matchingAlternateId = nameToAlternateIdMap.remove(new CaseInsensitiveString(entry.getName()));
            if (matchingAlternateId != null) {
                entry = entriesMap.remove(alternateId);
                entry.setName(newName);
                entriesMap.put(alternateId, entry);
                nameToAlternateIdMap.put(ciNewName, alternateId);
            } else {
                // Also thrown when the entry exists but its current name is missing from the name
                // map.
                throw new EntryDoesNotExistException();
            }
        } else {
            throw new EntryDoesNotExistException();
        }
    }

    public boolean containsEntry(T alternateId) {
        ValidationUtils.checkNull(alternateId);

        return entriesMap.containsKey(alternateId);
    }

    public boolean containsEntry(String name) {
        ValidationUtils.checkNull(name);

        return nameToAlternateIdMap.containsKey(new CaseInsensitiveString(name));

    }

    public U getEntry(T alternateId) throws EntryDoesNotExistException {
        ValidationUtils.checkNull(alternateId);

        U result = entriesMap.get(alternateId);
        if (result != null) {
            return result;
        } else {
            throw new EntryDoesNotExistException();
        }
    }

    public U getEntry(String name) throws EntryDoesNotExistException {
        ValidationUtils.checkNull(name);

        // Names are matched case-insensitively; the entry itself is then fetched by the ID found.
        T alternateId = nameToAlternateIdMap.get(new CaseInsensitiveString(name));
        if (alternateId != null) {
            U entry = getEntry(alternateId);
            if (entry != null) {
                return entry;
            }
        }
        throw new EntryDoesNotExistException();
    }

    public T getAlternateId(String entryName) {
        // Validated with checkEmptyString rather than checkNull, and an unknown name yields null
        // instead of an exception.
        ValidationUtils.checkEmptyString(entryName);

        return nameToAlternateIdMap.get(new CaseInsensitiveString(entryName));
    }

    public String getEntryName(T alternateId) throws EntryDoesNotExistException {
        ValidationUtils.checkNull(alternateId);

        U entry = getEntry(alternateId);
        if (entry != null) {
            return entry.getName();
        } else {
            throw new EntryDoesNotExistException();
        }
    }

    public List<String> getEntriesNameList() {
        List<String> result = new ArrayList<String>();
        // Names come from the name map's keys, so their order follows HashMap iteration and is not
        // fixed.
        for (CaseInsensitiveString entry : nameToAlternateIdMap.keySet()) {
            result.add(entry.toString());
        }
        return result;
    }

    public List<String> getSortedEntriesNameList() {
        List<String> result = getEntriesNameList();
        // Sorting uses the collator from Utils.getPrimaryCollator rather than natural String
        // order.
        Collections.sort(result, Utils.getPrimaryCollator());
        return result;
    }

    public Set<CaseInsensitiveString> getEntriesNameSet() {
        // This is the map's live key set, not a copy; removing a name through it drops the mapping
        // without touching entriesMap.
        return nameToAlternateIdMap.keySet();
    }

    public int size() {
        // The count comes from entriesMap.
        return entriesMap.size();
    }

}
