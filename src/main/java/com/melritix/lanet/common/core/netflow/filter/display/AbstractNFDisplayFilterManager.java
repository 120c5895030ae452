/*
 * Holds one NetFlow display filter repository set and serves a client's filter queries, listener
 * registration and updates by delegating to it. Subclasses supply load and persist. The set is
 * assigned by init, which calls load, or once by setRepositorySet, and most other methods
 * dereference it, so one of those must run first. updateFilterRepository applies changes and then
 * persists the whole set under the object lock. The protected helpers seed a repository with the
 * built-in uneditable "No Display Filtering" filter, the editable "[ad hoc filter]", and four
 * defaults made by separate creator classes.
 */
package com.melritix.lanet.common.core.netflow.filter.display;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.filter.display.listener.NFDisplayFilterChangeListener;
import com.melritix.lanet.common.core.netflow.filter.display.listener.NFDisplayFilterChangeManager;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.DuplicateAlternateIdException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.DuplicateNameException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.EntryDoesNotExistException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.FilterDoesNotExistException;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinitionUtils;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.NFDisplayFilterEntry;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterClientManager;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepository;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepositorySet;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationChangeListener;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationChangeManager;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractNFDisplayFilterManager implements NFDisplayFilterClientManager {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Writes happen in synchronized methods, but most getters read without the lock, so volatile
     * lets them see the value assigned by init or setRepositorySet. The field stays null until one
     * of those runs.
     */
    @GuardedBy("this")
    private volatile NFDisplayFilterRepositorySet filterRepositorySet = null;

    /**
     * load supplies the set that init stores; persist receives the whole set after each
     * updateFilterRepository call.
     */
    protected abstract NFDisplayFilterRepositorySet load();
    protected abstract void persist(NFDisplayFilterRepositorySet repositorySet);

    /**
     * Overwrites the field unconditionally, even if setRepositorySet already assigned it; only
     * setRepositorySet enforces a single assignment.
     */
    protected synchronized void init() {
        this.filterRepositorySet = load();
    }

    protected NFDisplayFilterRepositorySet getRepositorySet() {
        return this.filterRepositorySet;
    }

    /**
     * The check and the assignment share the lock, so two concurrent callers cannot both assign. A
     * second call throws IllegalStateException. Passing null leaves the field unassigned, so a
     * later call still succeeds.
     */
    protected synchronized void setRepositorySet(NFDisplayFilterRepositorySet repositorySet) {
        if (this.filterRepositorySet == null) {
            this.filterRepositorySet = repositorySet;
        } else {
            throw new IllegalStateException("Cannot call setRepositorySet() when a value was already previously assigned.");
        }
    }

    /**
     * Builds a new set through newInstance from the current definition and filter repositories.
     */
    @Override
    public NFDisplayFilterRepositorySet getRepositorySetCopy() {
        return NFDisplayFilterRepositorySet.newInstance(this.filterRepositorySet.getDefinitionRepository(),
                this.filterRepositorySet.getFilterRepository());
    }

    @Override
    public List<String> getSortedFilterNameList() {
        return this.filterRepositorySet.getFilterRepository().getSortedEntriesNameList();
    }

    /**
     * An unknown UUID yields false with a warning instead of an exception, so callers treat
     * missing filters as read-only.
     */
    @Override
    public boolean isFilterEditable(UUID displayFilterUuid) {
        try {
            NFDisplayFilter displayFilter = this.filterRepositorySet.getFilterRepository().getEntry(
                    displayFilterUuid);
            return displayFilter.isEditable();
        } catch (final EntryDoesNotExistException ednee) {
            LOGGER.warn("The display filter " + displayFilterUuid + " does not exist.");
            return false;
        }
    }

    /**
     * Protocol application listeners go to the definition change manager, which is separate from
     * the filter change manager used by the NetFlow filter listener methods below.
     */
    @Override
    public void addProtocolApplicationChangeListener(ProtocolApplicationChangeListener listener) {
        this.filterRepositorySet.getDefinitionChangeManager().addListener(listener);
    }

    @Override
    public void removeProtocolApplicationChangeListener(ProtocolApplicationChangeListener listener) {
        this.filterRepositorySet.getDefinitionChangeManager().removeListener(listener);
    }

    @Override
    public ProtocolApplicationChangeManager getDefinitionChangeManager() {
        return this.filterRepositorySet.getDefinitionChangeManager();
    }

    /**
     * An unknown UUID falls back to the name of the built-in filter that
     * createDefaultUneditableFilters adds. It is logged at error level rather than thrown.
     */
    @Override
    public String getFilterName(UUID displayFilterUuid) {
        try {
            return this.filterRepositorySet.getFilterRepository().getEntryName(displayFilterUuid);
        } catch (EntryDoesNotExistException ex) {
            LOGGER.error("Cannot find " + displayFilterUuid + ". Using default filter name.");
            return "No Display Filtering";
        }
    }

    /**
     * Names are resolved through the filter repository's alternate-id lookup; behaviour for an
     * unknown name is left to that repository.
     */
    @Override
    public UUID getFilterUuid(String displayFilterName) {
        return this.filterRepositorySet.getFilterRepository().getAlternateId(displayFilterName);
    }

    @Override
    public NFDisplayFilter getUnresolvedDisplayFilter(UUID displayFilterUuid) throws
            FilterDoesNotExistException {
        return this.filterRepositorySet.getUnresolvedDisplayFilter(displayFilterUuid);
    }

    @Override
    public List<NFDisplayFilterSettingsEntry> getUnresolvedFullDisplayFilterSettingsEntryList(
            List<NFDisplayFilterEntry> filterEntries) {
        return this.filterRepositorySet.getUnresolvedFullDisplayFilterSettingsEntryList(filterEntries);
    }

    @Override
    public void addNetflowFilterChangeListener(NFDisplayFilterChangeListener listener) {
        this.filterRepositorySet.getFilterChangeManager().addListener(listener);
    }

    @Override
    public void removeNetflowFilterChangeListener(NFDisplayFilterChangeListener listener) {
        this.filterRepositorySet.getFilterChangeManager().removeListener(listener);
    }

    @Override
    public NFDisplayFilterChangeManager getFilterChangeManager() {
        return this.filterRepositorySet.getFilterChangeManager();
    }

    /**
     * Synchronized so that the update and the persist form one step relative to the other
     * synchronized methods, and persist always writes the state just produced. If the update
     * throws, persist is skipped.
     */
    @Override
    public synchronized void updateFilterRepository(
            NFViewId viewId,
            UUID oldSelectedDisplayFilterUuid,
            UUID newSelectedDisplayFilterUuid,
            List<ProtocolApplicationDefinition> definitionList,
            List<NFDisplayFilter> displayFilterList) {
        this.filterRepositorySet.updateFilterRepository(viewId,
                oldSelectedDisplayFilterUuid,
                newSelectedDisplayFilterUuid,
                definitionList,
                displayFilterList);
        persist(this.filterRepositorySet);
    }

    protected void createDefaultUneditableFilters(NFDisplayFilterRepository filterRepository) {

        // The repository must not be null.
        ValidationUtils.checkNull(filterRepository);

        // The existing entry is looked up by name but deleted by the fixed UUID. A failed delete
        // is only logged, and the add below still runs. Removing first means the built-in filter
        // is re-created each time with an empty entry list and default colours.
        if (filterRepository.containsEntry("No Display Filtering")) {
            LOGGER.debug("Unexpectedly found existing \"No Display Filtering\" filter. Attempting to delete.");
            try {
                filterRepository.deleteEntry(NFDisplayFilterRepository.NO_DISPLAY_FILTERING_UUID);
            } catch (EntryDoesNotExistException ednee) {
                LOGGER.error("There was an unexpected problem deleting the \"No Display Filtering\" filter.");
            }
        }

        List<NFDisplayFilterEntry> entriesList = new ArrayList<>();
        // Empty entry list, default colour mapping, and editable set to false, which is what
        // isFilterEditable later reports.
        final NFDisplayFilter displayFilter = NFDisplayFilter.newInstance("No Display Filtering",
                NFDisplayFilterRepository.NO_DISPLAY_FILTERING_UUID,
                entriesList,
                ColorMappingDefinitionUtils.getDefaultSettings(),
                false);

        // Duplicate name or UUID is logged and swallowed. The method then returns normally without
        // the filter being added.
        try {
            filterRepository.addEntry(displayFilter);
        } catch (final DuplicateNameException dne) {
            LOGGER.error("Unexpectedly encountered a duplicate NetFlow display filter named \""
                    + dne.getDuplicateName() + "\".");
        } catch (final DuplicateAlternateIdException daie) {
            LOGGER.error("Unexpectedly encountered a duplicate UUID for the \"No Display Filtering\" filter. Unable to add this filter.");
        }
    }

    /**
     * Takes the whole set rather than one repository, because the default filter creators below
     * need it too.
     */
    protected void createDefaultEditableFilters(NFDisplayFilterRepositorySet userRepositorySet) {

        ValidationUtils.checkNull(userRepositorySet);

        final NFDisplayFilterRepository userFilterRepositorySet = userRepositorySet.getFilterRepository();

        // Unlike the uneditable filter, the ad hoc filter is added only when no entry of that name
        // exists, so an existing one and any user changes to it are kept.
        if (!userFilterRepositorySet.containsEntry("[ad hoc filter]")) {
            List<NFDisplayFilterEntry> entriesList = new ArrayList<>();
            // Same shape as the built-in filter except editable is true.
            final NFDisplayFilter displayFilter = NFDisplayFilter.newInstance("[ad hoc filter]",
                    NFDisplayFilterRepository.AD_HOC_FILTER_UUID,
                    entriesList,
                    ColorMappingDefinitionUtils.getDefaultSettings(),
                    true);

            try{
                userFilterRepositorySet.addEntry(displayFilter);
            } catch (final DuplicateNameException dne) {
                LOGGER.error("Unexpectedly encountered a duplicate NetFlow display filter named \""
                        + dne.getDuplicateName() + "\".");
            } catch (final DuplicateAlternateIdException daie) {
                LOGGER.error("Unexpectedly encountered a duplicate UUID for the \"[ad hoc filter]\" filter. Unable to add this filter.");
            }
        }
        
        // The creators run in a fixed order: hide SD-WAN control, Cisco voice, Skype for Business
        // Online video, then voice. Each gets the full set, and how it treats an existing filter
        // is decided inside that creator.
        final DefaultHideSdWanControlFilterCreator defaultHideFilter = new DefaultHideSdWanControlFilterCreator();
        defaultHideFilter.createAndSaveFilter(userRepositorySet);

        final DefaultCiscoVoiceFilterCreator defaultCiscoVoice = new DefaultCiscoVoiceFilterCreator();
        defaultCiscoVoice.createAndSaveFilter(userRepositorySet);

        final DefaultSkypeForBusinessOnlineVideoFilterCreator defaultSkypeVideo = new DefaultSkypeForBusinessOnlineVideoFilterCreator();
        defaultSkypeVideo.createAndSaveFilter(userRepositorySet);

        final DefaultSkypeForBusinessOnlineVoiceFilterCreator defaultSkypeAudio = new DefaultSkypeForBusinessOnlineVoiceFilterCreator();
        defaultSkypeAudio.createAndSaveFilter(userRepositorySet);

    }

    /**
     * Unlike updateFilterRepository, this is not synchronized and does not call persist. It goes
     * through getRepositorySet, so a subclass override of that getter applies here.
     */
    @Override
    public void updateRepositorySet(List<ProtocolApplicationDefinition> definitionList, List<NFDisplayFilter> displayFilterList) {
        getRepositorySet().updateRepositorySet(definitionList, displayFilterList);
    }
}
