/*
 * Returns the shared transformed value for a source; annotated ThreadSafe.
 */
package com.melritix.commons.collection;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public interface TransformerCanon<S, T> {

    T get(S source);

}
