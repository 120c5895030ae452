/*
 * Extends JUNG's ObservableCachingLayout so that init and clear, after the superclass work, also
 * reach the wrapped layout when that layout implements Caching.
 */
package com.melritix.commons.jung.layout;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.visualization.layout.ObservableCachingLayout;
import edu.uci.ics.jung.visualization.util.Caching;

public class EnhancedObservableCachingLayout<V, E> extends ObservableCachingLayout<V, E> {

    public EnhancedObservableCachingLayout(Layout<V, E> delegate) {
        super(delegate);
    }

    @Override
    public void init() {
        super.init();
        if (this.delegate instanceof Caching) {
            ((Caching) this.delegate).init();
        }
    }

    @Override
    public void clear() {
        super.clear();
        if (this.delegate instanceof Caching) {
            ((Caching) this.delegate).clear();
        }
    }
}
