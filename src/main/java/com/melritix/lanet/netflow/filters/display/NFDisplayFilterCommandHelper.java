/*
 * Static helpers that turn display-filter commands into changes to a display filter repository
 * set, for the system view and for device views. Two core methods do the work: one builds a new
 * filter under a generated unique name, the other adds entries to the view's selected filter.
 * Either can then push copies of both repositories to the client's display filter manager. Four
 * command wrappers ask the command for entries and call a core method with updateMainCache set to
 * the opposite of shouldDisplayDialog. They post view events through the controller and return
 * either a success result or an error result holding the caught exception.
 * extractNetFlowEntryFromModel looks up one flow by id in the model cache that matches the view
 * type.
 */
package com.melritix.lanet.netflow.filters.display;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.command.system.NFCommandDisplayFilterResult;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.client.core.netflow.model.cache.NFBasicCacheTypeKey;
import com.melritix.lanet.client.core.netflow.model.cache.NFCacheType;
import com.melritix.lanet.client.core.netflow.model.cache.NFCacheTypeKey;
import com.melritix.lanet.client.core.netflow.model.cache.NFDeviceCacheKey;
import com.melritix.lanet.client.core.netflow.model.cache.NFDeviceCacheValue;
import com.melritix.lanet.client.core.netflow.model.cache.NFPlaybackDeviceCacheKey;
import com.melritix.lanet.client.core.netflow.model.cache.NFPlaybackDeviceCacheValue;
import com.melritix.lanet.client.core.netflow.model.cache.NFTopAnalysisDeviceCacheKey;
import com.melritix.lanet.client.core.netflow.model.cache.NFTopAnalysisDeviceCacheValue;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.client.ui.netflow.event.NFNewFilterDialogEvent;
import com.melritix.lanet.client.ui.netflow.event.NFViewEvents;
import com.melritix.lanet.common.core.netflow.filter.display.DisplayFilterUiUtilities;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.DuplicateAlternateIdException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.DuplicateNameException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.EntryDoesNotExistException;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinition;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinitionUtils;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.NFDisplayFilterEntry;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFDisplayFilterCommandHelper {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Mutates both the passed entries and the repository set, and returns the new filter's
     * alternate id. The name is the prefix made unique against every name already in the filter
     * repository. The declared duplicate exceptions propagate to the caller, who decides how to
     * report them.
     */
    public static UUID createNewDisplayFilterFromEntries(ClientServices clientServices, NFViewId viewId,
            String newFilterNamePrefix, List<NFDisplayFilterEntry> newEntries, NFDisplayFilterRepositorySet repositorySet,
            boolean updateMainCache) throws DuplicateNameException, DuplicateAlternateIdException {
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(viewId);
        ValidationUtils.checkEmptyString(newFilterNamePrefix);
        ValidationUtils.checkNull(newEntries);
        ValidationUtils.checkNull(repositorySet);

        //Find a name that is not taken
        String newFilterName = DisplayFilterUiUtilities.generateUniqueName(newFilterNamePrefix, "",
                30, repositorySet.getFilterRepository().getEntriesNameSet());

        //Create the filter
        NFDisplayFilter displayFilter = NFDisplayFilter.newInstance(newFilterName);

        // Color mapping 0 is labelled with the filter's own name. Every new entry below points at
        // it, so the whole new filter uses that one mapping.
        ColorMappingDefinition definition = displayFilter.getColorMappingDefinition((byte) 0);
        definition.setLabel(newFilterName);

        //Set its entries
        for (NFDisplayFilterEntry entry : newEntries) {
            // Any color mapping id the entry carried before is overwritten.
            entry.setColorMappingId((byte) 0);
            displayFilter.addFilterEntry(entry);
        }

        //Add the filter to the repository
        repositorySet.getFilterRepository().addEntry(displayFilter);

        // When false, only the passed repository set holds the new filter and the client manager's
        // cached repository is not touched.
        if (updateMainCache) {
            //Get the view settings
            NFViewSettingsManager viewSettingsManager = clientServices.getNFViewSettingsManager();
            NFViewSettings viewSettings = viewSettingsManager.getViewSettings(viewId);

            //Update the main client's cached filter repository
            NFDisplayFilterClientManager displayFilterManager = clientServices.getNFDisplayFilterManager();
            // Sends the view's currently selected filter uuid, the new filter's alternate id and
            // copies of both entry lists, so later edits to repositorySet do not alter what the
            // manager received.
            displayFilterManager.updateFilterRepository(viewId, viewSettings.getSelectedDisplayFilterUuid(),
                    displayFilter.getAlternateId(), repositorySet.getDefinitionRepository().getEntryListCopy(),
                    repositorySet
                            .getFilterRepository().getEntryListCopy());
        }

        // The same id that was handed to updateFilterRepository, so callers can select or preview
        // the new filter by it.
        return displayFilter.getAlternateId();
    }

    /**
     * Adds the entries to the filter currently selected in the view instead of creating a filter.
     * The returned id is the existing filter's alternate id. A missing selected filter becomes an
     * IllegalStateException.
     */
    public static UUID appendNewDisplayFilterFromEntriesToCurrentFilter(ClientServices clientServices, NFViewId viewId,
            List<NFDisplayFilterEntry> newEntries, NFDisplayFilterRepositorySet repositorySet,
            boolean updateMainCache) throws DuplicateNameException, DuplicateAlternateIdException {
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(viewId);
        ValidationUtils.checkNull(newEntries);
        ValidationUtils.checkNull(repositorySet);

        //Find the view's filter
        NFViewSettingsManager viewSettingsManager = clientServices.getNFViewSettingsManager();
        NFViewSettings viewSettings = viewSettingsManager.getViewSettings(viewId);

        NFDisplayFilterClientManager displayFilterManager = clientServices.getNFDisplayFilterManager();
        NFDisplayFilter displayFilter = null;
        try {
            // The selected filter uuid comes from the view settings. If the repository set has no
            // such entry, getEntry throws before any entry has been added.
            displayFilter = repositorySet.getFilterRepository().getEntry(viewSettings.getSelectedDisplayFilterUuid());

            // Every appended entry gets the same next free mapping index, so the new entries share
            // one color mapping that none of the filter's existing mappings or entries uses.
            byte newColorMappingId = ColorMappingDefinitionUtils.getNextAvailableColorMappingIndex(
                    displayFilter.getColorMappingDefinitions(), displayFilter.getFilterEntries());

            //Set its entries
            for (NFDisplayFilterEntry entry : newEntries) {
                entry.setColorMappingId(newColorMappingId);
                displayFilter.addFilterEntry(entry);
            }

            //Update the main client's cached filter repository
            if (updateMainCache) {
                // Only runs when updateMainCache is true. Otherwise the change lives only in the
                // passed repository set.
                displayFilterManager.updateFilterRepository(viewId, viewSettings.getSelectedDisplayFilterUuid(),
                        displayFilter.getAlternateId(), repositorySet.getDefinitionRepository().getEntryListCopy(),
                        repositorySet
                                .getFilterRepository().getEntryListCopy());
            }

            return displayFilter.getAlternateId();
        } catch (EntryDoesNotExistException ednee) {
            LOGGER.warn("The selected filter " + viewSettings.getSelectedDisplayFilterUuid() + " does not exist.");
            // Turns the checked lookup failure into an unchecked one. The command wrappers catch
            // it as a generic Exception and report it in the error list.
            throw new IllegalStateException("The selected display filter does not exist");
        }
    }

    /**
     * Creates a filter for the system view. For example, with shouldDisplayDialog true the filter
     * is created with updateMainCache false and a preview event is posted. With it false the
     * manager cache is updated and no event is sent.
     */
    public static NFCommandDisplayFilterResult createNewDisplayFilterFromEntryForSystemCommands(
            ClientServices clientServices, NFSystemController controller, Object requestSource,
            NFCreateDisplayFilterCommand command, boolean shouldDisplayDialog,
            String newFilterNamePrefix, NFDisplayFilterRepositorySet repositorySet) {
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(controller);
        ValidationUtils.checkNull(requestSource);
        ValidationUtils.checkNull(command);
        ValidationUtils.checkEmptyString(newFilterNamePrefix);
        ValidationUtils.checkNull(repositorySet);

        // Stays empty on success; on failure it receives exactly one caught exception.
        List<Throwable> errorList = new ArrayList<Throwable>();
        try {
            // Any exception thrown here, checked or unchecked, is caught below and turned into an
            // error result instead of reaching the caller.
            List<NFDisplayFilterEntry> newEntries = command.createDisplayFilterEntries(repositorySet);

            UUID createFilterResult = NFDisplayFilterCommandHelper.createNewDisplayFilterFromEntries(clientServices,
                    NFViewId.getInstance(NFViewId.Type.SYSTEM), newFilterNamePrefix, newEntries,
                    repositorySet, !shouldDisplayDialog);
            // A false first argument marks success; the result carries the new filter's id and the
            // modified repository set.
            NFCommandDisplayFilterResult result = new NFCommandDisplayFilterResult(false, createFilterResult,
                    repositorySet, null);

            if (shouldDisplayDialog) {
                NFNewFilterDialogEvent viewEvent = new NFNewFilterDialogEvent(requestSource,
                        NFViewEvents.DISPLAY_FILTER_DIALOG_NEW_FILTER_PREVIEW, NFViewId.getInstance(
                                NFViewId.Type.SYSTEM), result);
                // The event carries the result, so subscribers get the new filter id and the
                // repository set that holds it.
                controller.updateViewSubscribers(viewEvent);
            }
            return result;
        } catch (DuplicateNameException dne) {
            // The duplicate exceptions get their own log lines naming the clashing value, and each
            // is still returned in the error list.
            LOGGER.error("Generated definition name \"" + dne.getDuplicateName() + "\" already exists");
            errorList.add(dne);
        } catch (DuplicateAlternateIdException daie) {
            LOGGER.error("Definition UUID \"" + daie.getDuplicateAlternateId() + "\" already exists");
            errorList.add(daie);
        } catch (Exception e) {
            //An unexpected error occurred creating the display filter entries
            LOGGER.error("Unexpected error occurred", e);
            errorList.add(e);
        }

        // A true first argument marks failure; it has no id or repository set, only the error
        // list.
        return new NFCommandDisplayFilterResult(true, null, null, errorList);
    }

    /**
     * Appends to the selected filter of the system view. Here a missing selected filter arrives as
     * an IllegalStateException in the generic catch.
     */
    public static NFCommandDisplayFilterResult appendNewDisplayFilterFromEntryToCurrentFilterForSystemCommands(
            ClientServices clientServices,
            NFSystemController controller, Object requestSource,
            NFCreateDisplayFilterCommand command, boolean shouldDisplayDialog,
            NFDisplayFilterRepositorySet repositorySet) {
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(controller);
        ValidationUtils.checkNull(requestSource);
        ValidationUtils.checkNull(command);
        ValidationUtils.checkNull(repositorySet);

        List<Throwable> errorList = new ArrayList<Throwable>();
        try {
            List<NFDisplayFilterEntry> newEntries = command.createDisplayFilterEntries(repositorySet);

            // Unlike the create variants, there is no name prefix here because no new filter is
            // named.
            UUID createFilterResult = NFDisplayFilterCommandHelper.appendNewDisplayFilterFromEntriesToCurrentFilter(
                    clientServices, NFViewId.getInstance(NFViewId.Type.SYSTEM), newEntries,
                    repositorySet, !shouldDisplayDialog);
            NFCommandDisplayFilterResult result = new NFCommandDisplayFilterResult(false, createFilterResult,
                    repositorySet, null);

            if (shouldDisplayDialog) {
                NFNewFilterDialogEvent viewEvent = new NFNewFilterDialogEvent(requestSource,
                        NFViewEvents.DISPLAY_FILTER_DIALOG_NEW_FILTER_PREVIEW, NFViewId.getInstance(
                                NFViewId.Type.SYSTEM), result);
                controller.updateViewSubscribers(viewEvent);
            }
            return result;
        } catch (DuplicateNameException dne) {
            LOGGER.error("Generated definition name \"" + dne.getDuplicateName() + "\" already exists");
            errorList.add(dne);
        } catch (DuplicateAlternateIdException daie) {
            LOGGER.error("Definition UUID \"" + daie.getDuplicateAlternateId() + "\" already exists");
            errorList.add(daie);
        } catch (Exception e) {
            //An unexpected error occurred creating the display filter entries
            LOGGER.error("Unexpected error occurred", e);
            errorList.add(e);
        }

        return new NFCommandDisplayFilterResult(true, null, null, errorList);
    }

    /**
     * Device-view counterpart of the system create path. It also posts a REPORT_UPDATE_DISPLAY
     * event every time, so with a dialog the subscribers see the preview event first and then the
     * update event.
     */
    public static NFCommandDisplayFilterResult createNewDisplayFilterFromEntryForDeviceCommands(
            ClientServices clientServices, NFController controller,
            Object requestSource, NFViewId viewId,
            NFCreateDisplayFilterCommand command, boolean shouldDisplayDialog,
            String newFilterNamePrefix, NFDisplayFilterRepositorySet repositorySet) {
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(controller);
        ValidationUtils.checkNull(requestSource);
        ValidationUtils.checkNull(command);
        ValidationUtils.checkEmptyString(newFilterNamePrefix);
        ValidationUtils.checkNull(repositorySet);

        List<Throwable> errorList = new ArrayList<Throwable>();
        try {
            List<NFDisplayFilterEntry> newEntries = command.createDisplayFilterEntries(repositorySet);

            // The view id given by the caller is used for both the settings lookup and the cache
            // update, instead of the fixed system view id.
            UUID createFilterResult = NFDisplayFilterCommandHelper.createNewDisplayFilterFromEntries(clientServices, viewId,
                    newFilterNamePrefix, newEntries, repositorySet, !shouldDisplayDialog);
            NFCommandDisplayFilterResult result = new NFCommandDisplayFilterResult(false, createFilterResult,
                    repositorySet, null);

            // The variable is reused: it holds the preview event only when a dialog is wanted,
            // then always the update event.
            NFNewFilterDialogEvent viewEvent = null;
            if (shouldDisplayDialog) {
                viewEvent = new NFNewFilterDialogEvent(requestSource,
                        NFViewEvents.DISPLAY_FILTER_DIALOG_NEW_FILTER_PREVIEW, viewId, result);

                //Send event to the view, so that it will pop up the display filter dialog
                controller.updateViewSubscribers(viewEvent);
            }

            //Send event to the view, so that it will apply the newly created display filter
            viewEvent = new NFNewFilterDialogEvent(requestSource, NFViewEvents.REPORT_UPDATE_DISPLAY, viewId, result);
            // Sent even when the dialog was shown, so the view applies the new filter whether or
            // not the preview appears.
            controller.updateViewSubscribers(viewEvent);
            return result;
        } catch (DuplicateNameException dne) {
            LOGGER.error("Generated definition name \"" + dne.getDuplicateName() + "\" already exists");
            errorList.add(dne);
        } catch (DuplicateAlternateIdException daie) {
            LOGGER.error("Definition UUID \"" + daie.getDuplicateAlternateId() + "\" already exists");
            errorList.add(daie);
        } catch (Exception e) {
            //An unexpected error occurred creating the display filter entries
            LOGGER.error("Unexpected error occurred", e);
            errorList.add(e);
        }

        return new NFCommandDisplayFilterResult(true, null, null, errorList);
    }

    /**
     * Device-view append path. Unlike the device create path, it posts only the optional preview
     * event and no REPORT_UPDATE_DISPLAY event.
     */
    public static NFCommandDisplayFilterResult appendNewDisplayFilterFromEntryToCurrentFilterForDeviceCommands(
            ClientServices clientServices, NFController controller,
            Object requestSource, NFViewId viewId,
            NFCreateDisplayFilterCommand command, boolean shouldDisplayDialog,
            NFDisplayFilterRepositorySet repositorySet) {
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(controller);
        ValidationUtils.checkNull(requestSource);
        ValidationUtils.checkNull(command);
        ValidationUtils.checkNull(repositorySet);

        List<Throwable> errorList = new ArrayList<Throwable>();
        try {
            List<NFDisplayFilterEntry> newEntries = command.createDisplayFilterEntries(repositorySet);

            // The view id given by the caller selects the filter to append to, through that view's
            // settings.
            UUID createFilterResult = NFDisplayFilterCommandHelper.appendNewDisplayFilterFromEntriesToCurrentFilter(
                    clientServices, viewId, newEntries, repositorySet, !shouldDisplayDialog);
            NFCommandDisplayFilterResult result = new NFCommandDisplayFilterResult(false, createFilterResult,
                    repositorySet, null);

            if (shouldDisplayDialog) {
                NFNewFilterDialogEvent viewEvent = new NFNewFilterDialogEvent(requestSource,
                        NFViewEvents.DISPLAY_FILTER_DIALOG_NEW_FILTER_PREVIEW, viewId, result);
                controller.updateViewSubscribers(viewEvent);
            }
            return result;
        } catch (DuplicateNameException dne) {
            LOGGER.error("Generated definition name \"" + dne.getDuplicateName() + "\" already exists");
            errorList.add(dne);
        } catch (DuplicateAlternateIdException daie) {
            LOGGER.error("Definition UUID \"" + daie.getDuplicateAlternateId() + "\" already exists");
            errorList.add(daie);
        } catch (Exception e) {
            //An unexpected error occurred creating the display filter entries
            LOGGER.error("Unexpected error occurred", e);
            errorList.add(e);
        }

        return new NFCommandDisplayFilterResult(true, null, null, errorList);
    }

    /**
     * Returns the first flow whose id equals flowId, or null if the chosen cache holds none. A
     * null flowId also gives null, since equals(null) is false. Each branch casts the cache value
     * and uses it directly, so it expects that value to be present.
     */
    public static NetFlowEntry extractNetFlowEntryFromModel(NFViewId viewId, NFModel model, UUID flowId) {
        ValidationUtils.checkNull(viewId);
        ValidationUtils.checkNull(model);

        NetFlowEntry flowCandidate = null;

        //Extract the flows and look for the currently selected traffic flow
        switch (viewId.getType()) {
            // Playback views read the PLAYBACK_DEVICE cache under a freshly built key.
            case HISTORICAL_PLAYBACK:
                //Extract the list of traffic flows from the current cached historical playback model
                NFCacheTypeKey playbackCacheTypeKey = new NFBasicCacheTypeKey(NFCacheType.PLAYBACK_DEVICE);
                NFPlaybackDeviceCacheKey playbackCacheKey = new NFPlaybackDeviceCacheKey();
                NFPlaybackDeviceCacheValue playbackValue =
                        (NFPlaybackDeviceCacheValue) model.getCacheValue(playbackCacheTypeKey,
                                playbackCacheKey);
                for (NetFlowEntry entry : playbackValue.getTaskReturn().getNetFlowEntries()) {
                    // The break keeps the first match, so duplicate ids later in the list are
                    // ignored.
                    if (entry.getId().equals(flowId)) {
                        flowCandidate = entry;
                        break;
                    }
                }
                break;

            // Report views read the TOP_ANALYSIS_DEVICE cache, whose task return lists flows
            // through getEntries rather than getNetFlowEntries.
            case HISTORICAL_REPORT:
                //Extract the report and look for the currently selected traffic flow
                NFCacheTypeKey topAnalysisCacheTypeKey = new NFBasicCacheTypeKey(NFCacheType.TOP_ANALYSIS_DEVICE);
                NFTopAnalysisDeviceCacheKey topAnalysisDeviceCacheKey = new NFTopAnalysisDeviceCacheKey();
                NFTopAnalysisDeviceCacheValue topAnalysisCacheValue =
                        (NFTopAnalysisDeviceCacheValue) model.getCacheValue(topAnalysisCacheTypeKey,
                                topAnalysisDeviceCacheKey);
                for (NetFlowEntry entry : topAnalysisCacheValue.getTaskReturn().getEntries()) {
                    if (entry.getId().equals(flowId)) {
                        flowCandidate = entry;
                        break;
                    }
                }
                break;

            // Every other view type, including the system view, reads the plain DEVICE cache.
            default:

                //Extract the list of traffic flows from the current cached device model
                NFCacheTypeKey cacheTypeKey = new NFBasicCacheTypeKey(NFCacheType.DEVICE);
                NFDeviceCacheKey deviceCacheKey = new NFDeviceCacheKey();
                NFDeviceCacheValue value =
                        (NFDeviceCacheValue) model.getCacheValue(cacheTypeKey, deviceCacheKey);

                for (NetFlowEntry entry : value.getTaskReturn().getNetFlowEntries()) {
                    if (entry.getId().equals(flowId)) {
                        flowCandidate = entry;
                        break;
                    }
                }
                break;
        }

        return flowCandidate;
    }
}
