/*
 * Orders Labeled objects by display name through a shared collator from Utils; a null object is
 * passed on as a null display name.
 */
package com.melritix.lanet.commons.util;

import com.melritix.commons.util.Labeled;
import com.melritix.lanet.commons.core.ip.util.Utils;

import java.util.Comparator;

/**
 * A comparator for Labeled objects.
 */
public class LabeledComparator implements Comparator<Labeled> {
    
    private static final Comparator<Object> PRIMARY_COLLATOR = Utils.getPrimaryCollator();

    @Override
    public int compare(final Labeled o1, final Labeled o2) {
        final String displayName1 = (o1 != null) ? o1.getDisplayName() : null;
        final String displayName2 = (o2 != null) ? o2.getDisplayName() : null;
        // How null display names sort is decided by that collator.
        return PRIMARY_COLLATOR.compare(displayName1, displayName2);
    }

}
