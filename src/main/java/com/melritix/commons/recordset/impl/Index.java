/*
 * Pairs an index definition with the container holding records organized by it. FilterUtils
 * filters through the container and reports the definition alongside the result. Neither field may
 * be null, and neither is reassigned.
 */
package com.melritix.commons.recordset.impl;

import com.melritix.commons.recordset.index.IndexDef;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public final class Index implements Serializable {
    private final IndexDef indexDef;
    private final IndexedContainer container;

    public Index(final IndexDef indexDef, final IndexedContainer container) {
        ValidationUtils.checkNull(indexDef);
        ValidationUtils.checkNull(container);
        this.indexDef = indexDef;
        this.container = container;
    }

    public IndexDef getIndexDef() {
        return indexDef;
    }

    public IndexedContainer getContainer() {
        return container;
    }
}
