package com.melritix.lanet.client.ui.util;

import com.melritix.lanet.commons.ui.BoundedPlainDocument;

/**
 * A text field document holding at most the given number of characters; typed or pasted text
 * beyond the limit is cut off.
 */
public class LimitDocument extends BoundedPlainDocument {

    private static final long serialVersionUID = 1L;

    public LimitDocument(int limit) {
        super(limit);
    }
}
