package com.melritix.lanet.server.core.tech.flow.data;

import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;

import java.util.Collection;

import net.jcip.annotations.Immutable;

/**
 * Set here is this package's flow set type, not java.util.Set. Records are decoded only on
 * request, using the template, band path and time passed in.
 */
@Immutable
public interface DataSet extends Set {

    int getTemplateId();

    /**
     * @param template may be null
     * @param bandPath may be null
     * @param errorHandler may be null
     */
    Collection<DataRecord> getDataRecords(Template template,
                                          BandPath<String, ExporterId> bandPath, long time,
                                          PacketErrorHandler errorHandler);

}
