/*
 * Interface for managing netflow display filters together with protocol application definitions.
 * It maps between filter names and UUIDs, reports whether a filter is editable, hands out
 * unresolved filters and settings entries, and replaces repository contents. Two listener
 * families, one for protocol application definitions and one for display filters, each come with
 * add and remove methods and a getter for the change manager behind them.
 */
package com.melritix.lanet.netflow.filters.display;

import com.melritix.lanet.common.core.netflow.filter.display.listener.NFDisplayFilterChangeListener;
import com.melritix.lanet.common.core.netflow.filter.display.listener.NFDisplayFilterChangeManager;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.FilterDoesNotExistException;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.NFDisplayFilterEntry;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationChangeListener;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationChangeManager;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationDefinition;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationRepository;

import java.util.List;
import java.util.UUID;

public interface NFDisplayFilterClientManager {
  
  /**
   * Receives the definition repository and the filter repository together in a single call.
   */
  void initRepository(ProtocolApplicationRepository definitionRepository, NFDisplayFilterRepository filterRepository);

  /**
   * Return a sorted list of all filter names.
   */
  List<String> getSortedFilterNameList();

  /**
   * Return true if this filter is editable.
   */
  boolean isFilterEditable(UUID filterUuid);

  /**
   * Add and remove pair for definition-change listeners; getDefinitionChangeManager exposes the
   * related change manager.
   */
  void addProtocolApplicationChangeListener(ProtocolApplicationChangeListener listener);
  void removeProtocolApplicationChangeListener(ProtocolApplicationChangeListener listener);
  ProtocolApplicationChangeManager getDefinitionChangeManager();

  /**
   * Add and remove pair for filter-change listeners; getFilterChangeManager exposes the related
   * change manager.
   */
  void addNetflowFilterChangeListener(NFDisplayFilterChangeListener listener);
  void removeNetflowFilterChangeListener(NFDisplayFilterChangeListener listener);
  NFDisplayFilterChangeManager getFilterChangeManager();

  /**
   * Name and UUID lookups run in opposite directions. The contract does not state what is returned
   * for an unknown key.
   */
  String getFilterName(UUID filterUuid);

  UUID getFilterUuid(String filterName);

  /**
   * Unlike the name lookups, this method declares FilterDoesNotExistException in its signature.
   */
  NFDisplayFilter getUnresolvedDisplayFilter(UUID filterUuid) throws FilterDoesNotExistException;

  /**
   * Takes NFDisplayFilterEntry items and returns NFDisplayFilterSettingsEntry items, so the result
   * is a different list from the argument.
   */
  List<NFDisplayFilterSettingsEntry> getUnresolvedFullDisplayFilterSettingsEntryList(final List<NFDisplayFilterEntry> filterEntries);

  /**
   * Return a copy of the repository set.
   */
  NFDisplayFilterRepositorySet getRepositorySetCopy();

  /**
   * Update the protocol application definition and display filter repository.
   */
  void updateFilterRepository(NFViewId netflowViewId, UUID netflowSettingsId, UUID userId,
      final List<ProtocolApplicationDefinition> protocolApplicationDefinitionEntries,
      final List<NFDisplayFilter> newDisplayFilterList);

  /**
   * Update the protocol application definitions and display filters of the repository set.
   */
  void updateRepositorySet(final List<ProtocolApplicationDefinition> protocolApplicationDefinitionEntries, final List<NFDisplayFilter> newDisplayFilterList);
}
