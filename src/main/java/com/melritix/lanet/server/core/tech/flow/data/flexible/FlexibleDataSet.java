package com.melritix.lanet.server.core.tech.flow.data.flexible;

import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.server.core.tech.flow.data.DataSet;

import net.jcip.annotations.Immutable;

/**
 * The record count depends on the template, so the set's bytes alone cannot be split into records.
 */
@Immutable
public interface FlexibleDataSet extends FlexibleSet, DataSet
{
    // number of records in this set when decoded with the given template
    int getRecordCount(Template template);
}
