/*
 * Holds a read-only sorted map of IP SLA system tests keyed by string, tagged with a random UUID
 * made at construction so separate instances can be told apart.
 */
package com.melritix.lanet.client.ui.ipsla.system.test;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTest;

import java.util.Collections;
import java.util.SortedMap;
import java.util.UUID;

import net.jcip.annotations.Immutable;

@Immutable
public class IpSlaSystemTestRepository
{
    private final UUID uuid;
    private final SortedMap<String, IpSlaSystemTest> map;

    public IpSlaSystemTestRepository(SortedMap<String, IpSlaSystemTest> repository)
    {
        ValidationUtils.checkNull(repository);
        // Each construction draws a fresh UUID, so two repositories with equal contents still have
        // different ids.
        uuid = UUID.randomUUID();
        map = Collections.unmodifiableSortedMap(repository);
    }

    public SortedMap<String, IpSlaSystemTest> getSortedMap()
    {
        return map;
    }

    public UUID getUuid()
    {
        return uuid;
    }
}
