/*
 * Checks that updateRepositorySet, given an empty list of protocol/application definitions, clears
 * a filter entry's reference to the definition that is no longer listed. The test builds one SHOW
 * entry that filters on the "Web" definition, puts it in a filter, and wraps the definition and
 * the filter in one repository set. It then applies the update and reads the entry back from the
 * set's filter repository.
 */
package com.melritix.lanet.netflow.filters.display;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationDefinition;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationRepository;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class NFDisplayFilterRepositorySetTest {

    /** A filter that used a deleted protocol/application definition no longer refers to it. */
    @Test
    void deletingADefinitionClearsItFromTheFiltersThatUseIt() throws Exception {
        ProtocolApplicationDefinition web = ProtocolApplicationDefinition.newInstance("Web");
        NFDisplayFilterSettingsEntry entry = NFDisplayFilterSettingsEntry.newInstance();
        entry.setFilterEntryAction(FilterEntryAction.SHOW);
        entry.getFilterOnSet().add(FilterOn.PROTOCOL_APPLICATION);
        // The entry refers to the definition by its alternate id, and that reference is the value
        // the update must clear.
        entry.setProtocolApplicationFilter(web.getAlternateId());
        NFDisplayFilter filter = NFDisplayFilter.newInstance("Web only");
        filter.addFilterEntry(entry);
        NFDisplayFilterRepositorySet set = NFDisplayFilterRepositorySet.newInstance(
                ProtocolApplicationRepository.newInstance(Collections.singletonList(web)),
                NFDisplayFilterRepository.newInstance(Collections.singletonList(filter)));

        // The empty first list is the new set of definitions, so "Web" is no longer among them;
        // the filter goes in through getCopy, and the result is read from the set rather than from
        // the local filter object.
        set.updateRepositorySet(new ArrayList<>(), Collections.singletonList(filter.getCopy()));

        // The filter holds the one entry added above, so index 0 is that entry, looked up by the
        // filter's alternate id.
        NFDisplayFilterSettingsEntry updated = (NFDisplayFilterSettingsEntry) set.getFilterRepository()
                .getEntry(filter.getAlternateId()).getFilterEntries().get(0);
        assertNull(updated.getProtocolApplicationFilter());
    }
}
