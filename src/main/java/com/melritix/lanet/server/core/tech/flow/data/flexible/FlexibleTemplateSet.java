/*
 * Joins the flexible set view with the template set role and adds access to the template records
 * this set holds.
 */
package com.melritix.lanet.server.core.tech.flow.data.flexible;

import com.melritix.lanet.commons.core.tech.flow.data.flexible.TemplateRecord;
import com.melritix.lanet.server.core.tech.flow.data.PacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.data.TemplateSet;

import java.util.Collection;

import net.jcip.annotations.Immutable;

/**
 * Template set that support the flexible data format.
 * 
 */
@Immutable
public interface FlexibleTemplateSet extends FlexibleSet, TemplateSet
{
    /**
     * The wildcard lets implementations return their own TemplateRecord subtype.
     */
    Collection<? extends TemplateRecord> getTemplateRecords(PacketErrorHandler errorHandler);
}
